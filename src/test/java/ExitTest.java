import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/*
 * The right soft key, here the touch pad's R bar, ends the game loop; the game thread then calls
 * cleanup and notifyDestroyed, and the host returns to its launcher.
 */
public class ExitTest {
    @Test
    public void rightBarEndsLoopAndDestroysMidlet() throws InterruptedException {
        Emulator.start();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof XMessage);
        Emulator.tap(226, 360);
        Emulator.nextFrame();
        XMessage.gameThread.join(3000);
        assertFalse(XMessage.gameThread.isAlive());
        Thread.sleep(300);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof XMessage);
    }
}
