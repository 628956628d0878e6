/*
 * 屏幕配置
 */
public class ScreenConfig {
    public static int screenWidth = 240; //游戏画面宽度
    public static int screenHeight = 320; //游戏画面高度（其下另有80像素触摸键盘）
    public static int leftSoftKey = -6; //左软键键码
    public static int rightSoftKey = -7; //右软键键码
    public static boolean useDirectGraphics = false; //是否用Nokia DirectGraphics绘制图像区域
}
