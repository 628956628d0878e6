import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/*
 * Starts XMessage in MicroEmulator's headless host as org.microemu.app.Headless does, and steps
 * its game loop a frame at a time.
 */
public class Emulator {
    public static Image screen;

    public static synchronized GameView start() {
        if (XMessage.view == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "240", "400", "--appclassloader", "system", "XMessage"});
            GameLoopCanvas.setTargetFps(5);
            screen = Image.createImage(240, 400);
            nextFrame();
        }
        return XMessage.view;
    }

    /**
     * Waits until the game thread has run its next frame, then paints the view as the host's
     * display does after repaint (the headless display paints nothing itself).
     */
    public static void nextFrame() {
        int frame = GameLoopCanvas.frameCount;
        long end = System.currentTimeMillis() + 5000;
        while (GameLoopCanvas.frameCount == frame && System.currentTimeMillis() < end) {
            sleep(1);
        }
        sleep(60);
        XMessage.view.paint(screen.getGraphics());
    }

    public static void tap(int x, int y) {
        XMessage.view.pointerPressed(x, y);
        XMessage.view.pointerReleased(x, y);
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** True when some pixel of the rectangle has exactly this colour. */
    public static boolean hasColor(Image image, int x, int y, int w, int h, int color) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == color) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
