import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * 界面绘制 - 字体与箭头
 */
public class UiRenderer {
    public static final int MODE_DEFAULT = 0;

    public static Font font = Font.getDefaultFont(); //字体
    public static int fontHeight = font.getHeight(); //字高
    public static int lineGap = 2; //行距

    public static int getMode() {
        return MODE_DEFAULT;
    }

    /**
     * direction 0 up, 2 right, 4 down, 6 left. The tip lies one pixel past x, y and the base four
     * pixels behind, 11 pixels wide, so the cursor at screenHeight - 3 stays above the pad.
     */
    public static void drawArrow(Graphics g, int x, int y, int direction, int color, int outlineColor) {
        int dx = direction == 2 ? 1 : (direction == 6 ? -1 : 0);
        int dy = direction == 4 ? 1 : (direction == 0 ? -1 : 0);
        int tipX = x + dx, tipY = y + dy;
        int leftX = x - 4 * dx + 5 * dy, leftY = y - 4 * dy - 5 * dx;
        int rightX = x - 4 * dx - 5 * dy, rightY = y - 4 * dy + 5 * dx;
        g.setColor(color);
        g.fillTriangle(tipX, tipY, leftX, leftY, rightX, rightY);
        g.setColor(outlineColor);
        g.drawLine(tipX, tipY, leftX, leftY);
        g.drawLine(leftX, leftY, rightX, rightY);
        g.drawLine(rightX, rightY, tipX, tipY);
    }
}
