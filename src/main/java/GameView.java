/*
 * Draws the game screen and ends the game: update stops the loop when the right soft key is
 * pressed, and render draws the message box, status text and cursor, plus the on-screen keypad on
 * touch screens. The lifecycle hooks do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/*
 * 游戏画面
 */
public class GameView extends GameLoopCanvas {
    public GameView(MIDlet midlet) {
        super(midlet);
        //全屏，软键也送到keyPressed
        setFullScreenMode(true);
    }

    public void update() {
        //右软键退出游戏
        if (isRightSoftPressed()) {
            stopLoop();
        }
    }

    public void render(Graphics g) {
        //消息框
        drawBackground(g, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        drawShadowText(g, statusText, 3, 5, Graphics.TOP | Graphics.LEFT);
        drawCursor(g);
        //触摸屏显示触摸键盘
        if (hasPointerEvents()) {
            drawSoftKeyPad(g);
        }
    }

    public void cleanup() {}
    public void onShow() {}
    public void onHide() {}
    public void onStateChanged(boolean loading) {}
}
