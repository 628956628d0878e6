/*
 * Starts the game: the constructor creates the GameView canvas, runs it on its own thread as the
 * game loop and makes it the current display, while destroyApp only asks that loop to stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * 主MIDlet类 - 游戏入口
 */
public class XMessage extends MIDlet {
    public static GameView view;
    public static Thread gameThread;

    public XMessage() {
        // 创建游戏画面
        view = new GameView(this);

        // 启动游戏线程
        gameThread = new Thread(view);
        gameThread.start();

        Display lcdui = Display.getDisplay(this);
        lcdui.setCurrent(view);
    }

    public void startApp() {}
    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        // 停止游戏循环
        GameLoopCanvas.stopLoop();
    }
}
