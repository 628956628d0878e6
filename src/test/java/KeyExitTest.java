import static org.junit.Assert.*;

import org.junit.Test;

/*
 * Key code -11 is always the right soft key, whatever softKeysNormal says, and ends the game.
 */
public class KeyExitTest {
    @Test
    public void keyMinus11EndsLoop() throws InterruptedException {
        GameView view = Emulator.start();
        GameLoopCanvas.softKeysNormal = false;
        view.keyPressed(-11);
        XMessage.gameThread.join(3000);
        assertFalse(XMessage.gameThread.isAlive());
    }
}
