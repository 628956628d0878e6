/*
 * Drives the running game through the shared emulator. Each test feeds key or pointer events to
 * the view and waits with Emulator.nextFrame for the game thread's next frame. It then checks
 * GameLoopCanvas's static key, touch and frame state, or pixels of the painted screen. All tests
 * share one MIDlet and its static state, so tests restore soft-key, frame-rate and drawing
 * settings in finally blocks and release keys they hold down.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

/*
 * XMessage, GameView and GameLoopCanvas as the program joins them, in MicroEmulator's headless
 * host. The right soft key ends the game, so the tests that press it are in ExitTest.
 */
public class GameViewTest {
    /**
     * The same GameView in every test: Emulator.start boots the MIDlet only while XMessage.view is
     * null, and otherwise returns the view that is already running.
     */
    private GameView view;

    @Before
    public void startMidlet() {
        view = Emulator.start();
    }

    /** True when this frame's new presses are exactly the bits of flag. */
    private static boolean isCurrent(int flag) {
        // Walks all 32 bits, since the shift carries 1 past bit 31 to 0 and that ends the loop, so
        // a stray extra flag anywhere fails the check.
        for (int bit = 1; bit != 0; bit <<= 1) {
            if (GameLoopCanvas.isKeyCurrent(bit) != ((flag & bit) != 0)) {
                return false;
            }
        }
        return true;
    }

    /** Presses and releases a key between two frames; true when the next frame saw just flag. */
    private boolean givesFlag(int keyCode, int flag) {
        // Press and release both happen before the frame, so the flag is seen only if the press is
        // kept until the frame runs.
        view.keyPressed(keyCode);
        view.keyReleased(keyCode);
        Emulator.nextFrame();
        return isCurrent(flag);
    }

    @Test
    public void startRunsFramesAndPaintsMessageBoxAndPad() {
        assertTrue(XMessage.gameThread.isAlive());
        // The counter is read before waiting, so the check shows the thread is still producing
        // frames and not just one left over from start.
        int frame = GameLoopCanvas.frameCount;
        Emulator.nextFrame();
        assertTrue(GameLoopCanvas.frameCount > frame);
        assertEquals(0x907048, Emulator.pixel(Emulator.screen, 1, 1));
        assertEquals(0xd8c8a0, Emulator.pixel(Emulator.screen, 120, 160));
        // Just below screenHeight 320, where the touch pad is drawn.
        assertEquals(0x7a838a, Emulator.pixel(Emulator.screen, 27, 321));
        // the cursor's white outline at the bottom right
        assertTrue(Emulator.hasColor(Emulator.screen, 228, 310, 12, 10, 0xffffff));
    }

    @Test
    public void hideAndShowSetPausedAndClearKeys() {
        // Key 50 gives flags 65, the up flag 1 plus 64, as keyCodesGiveFlags also checks.
        view.keyPressed(50);
        Emulator.nextFrame();
        assertTrue(GameLoopCanvas.isKeyLatched(65));
        Display display = Display.getDisplay(GameLoopCanvas.midlet);
        // Showing another Displayable hides the canvas. The next frame must find the game paused
        // and the latch cleared, even though key 50 is still down.
        display.setCurrent(new Form("other"));
        Emulator.nextFrame();
        assertTrue(GameLoopCanvas.paused);
        assertFalse(GameLoopCanvas.isKeyLatched(65));
        display.setCurrent(view);
        Emulator.nextFrame();
        assertFalse(GameLoopCanvas.paused);
        // Releases the key so no held key carries into later tests.
        view.keyReleased(50);
    }

    @Test
    public void keyCodesGiveFlags() {
        // Pairs of key code and expected flags. Keys 2, 4, 5, 6 and 8 add a direction or fire flag
        // to their own bit: 53 gives 1049088 = 1048576 (FIRE) + 512, and 52 gives 260 = 4 (LEFT) +
        // 256.
        int[][] codes = {{48, 16}, {49, 32}, {50, 65}, {51, 128}, {52, 260}, {53, 1049088},
            {54, 1032}, {55, 2048}, {56, 4098}, {57, 8192}, {42, 16384}, {35, 32768}, {-6, 65536},
            {view.getKeyCode(Canvas.UP), 1}, {view.getKeyCode(Canvas.DOWN), 2},
            {view.getKeyCode(Canvas.LEFT), 4}, {view.getKeyCode(Canvas.RIGHT), 8},
            {view.getKeyCode(Canvas.FIRE), 1048576}};
        for (int i = 0; i < codes.length; i++) {
            assertTrue("key " + codes[i][0], givesFlag(codes[i][0], codes[i][1]));
        }
        // With the left soft key set to -21, the test expects the positive code 21 to match it as
        // well.
        ScreenConfig.leftSoftKey = -21;
        try {
            assertTrue(givesFlag(21, 65536));
        } finally {
            // Restores -6 so later tests keep the default left soft key.
            ScreenConfig.leftSoftKey = -6;
        }
    }

    @Test
    public void softKeysNormalFalseSwapsSoftKeys() {
        // With the soft keys swapped, the right key code -7 is expected to give flag 131072 and to
        // read as the left soft key.
        GameLoopCanvas.softKeysNormal = false;
        try {
            assertTrue(givesFlag(-7, 131072));
            assertTrue(GameLoopCanvas.isLeftSoftPressed());
            assertFalse(GameLoopCanvas.isRightSoftPressed());
            // rightSoftKey is set positive here, yet -22 is pressed, so the match is expected to
            // ignore the sign this way round too.
            ScreenConfig.rightSoftKey = 22;
            assertTrue(givesFlag(-22, 131072));
        } finally {
            ScreenConfig.rightSoftKey = -7;
            GameLoopCanvas.softKeysNormal = true;
        }
    }

    @Test
    public void pressIsNewForOneFrameAndRepeatWithinFiveFramesIsHeld() {
        // Another key is pressed first, so the 49 press that follows cannot count as a repeat.
        givesFlag(48, 16);
        assertTrue(givesFlag(49, 32));
        assertTrue(GameLoopCanvas.isAnyKeyPressed());
        assertFalse(GameLoopCanvas.wasKeyHeld(32));
        Emulator.nextFrame();
        assertFalse(GameLoopCanvas.isAnyKeyPressed());
        // Pressing 49 again two frames after its first press counts as held, and one more frame
        // clears that.
        assertTrue(givesFlag(49, 32));
        assertTrue(GameLoopCanvas.wasKeyHeld(32));
        Emulator.nextFrame();
        assertFalse(GameLoopCanvas.wasKeyHeld(32));
    }

    @Test
    public void keyDownBetweenFramesIsLatched() {
        // A key released before the frame still latches 128 for exactly that frame.
        view.keyPressed(51);
        view.keyReleased(51);
        Emulator.nextFrame();
        assertTrue(GameLoopCanvas.isKeyLatched(128));
        Emulator.nextFrame();
        assertFalse(GameLoopCanvas.isKeyLatched(128));
        // A key held down across two frames stays latched.
        view.keyPressed(51);
        Emulator.nextFrame();
        Emulator.nextFrame();
        assertTrue(GameLoopCanvas.isKeyLatched(128));
        view.keyReleased(51);
    }

    @Test
    public void tapIsSeenForOneFrameAndTouchFollowsPointer() {
        // A tap counts for the next frame only. Rectangles include x, y and exclude x + w, so
        // (11,20,5,5) and (0,0,10,30) both miss x = 10.
        Emulator.tap(10, 20);
        Emulator.nextFrame();
        assertTrue(GameLoopCanvas.isTapInRect(10, 20, 1, 1));
        assertFalse(GameLoopCanvas.isTapInRect(11, 20, 5, 5));
        assertFalse(GameLoopCanvas.isTapInRect(0, 0, 10, 30));
        Emulator.nextFrame();
        assertFalse(GameLoopCanvas.isTapInRect(0, 0, 240, 320));

        // Touch state follows pointer events at once, without waiting for a frame; dragging moves
        // it, and release sets getTouchX to -1.
        view.pointerPressed(5, 6);
        assertTrue(GameLoopCanvas.isTouchInRect(0, 0, 10, 10));
        assertFalse(GameLoopCanvas.isTouchInRect(-1, 0, 10, 10));
        assertFalse(GameLoopCanvas.isTouchInRect(0, 0, -10, 10));
        view.pointerDragged(50, 60);
        assertEquals(50, GameLoopCanvas.getTouchX());
        assertEquals(60, GameLoopCanvas.getTouchY());
        assertFalse(GameLoopCanvas.isTouchInRect(0, 0, 10, 10));
        assertTrue(GameLoopCanvas.isTouchInRect(50, 60, 1, 1));
        view.pointerReleased(50, 60);
        assertEquals(-1, GameLoopCanvas.getTouchX());
        assertFalse(GameLoopCanvas.isTouchInRect(0, 0, 240, 400));
    }

    @Test
    public void touchPadTapGivesKeyAndHeldTouchLatchesIt() {
        // the 5 key: dPadX 28 + 106, screenHeight 320 + 28
        Emulator.tap(146, 360);
        // The frame after the tap paints the 5 key's pixel in the asserted colour, and its flags
        // 1049088 are new only on the frame after that.
        Emulator.nextFrame();
        assertEquals(0xde3a93, Emulator.pixel(Emulator.screen, 146, 360));
        Emulator.nextFrame();
        assertTrue(isCurrent(1049088));

        // the up arrow at dPadX + 24, screenHeight + 2
        view.pointerPressed(60, 330);
        Emulator.nextFrame();
        Emulator.nextFrame();
        Emulator.nextFrame();
        assertTrue(GameLoopCanvas.isKeyLatched(1));
        view.pointerReleased(60, 330);

        // A tap near the pad's left edge gives the left soft flag 65536, again two frames later.
        Emulator.tap(10, 360);
        Emulator.nextFrame();
        Emulator.nextFrame();
        assertTrue(isCurrent(65536) && GameLoopCanvas.isLeftSoftPressed());
    }

    @Test
    public void colourTagsColourTheirTextAndRestoreAfter() {
        // Blue is set first, so red may appear only within the tagged text's width and blue only
        // after it, and the colour must be blue again afterwards.
        Image image = Image.createImage(120, 40);
        Graphics g = image.getGraphics();
        g.setColor(0x0000ff);
        GameLoopCanvas.drawColoredText(g, "[C:FF0000]AB[/C]CD", 0, 0, Graphics.TOP | Graphics.LEFT, true);
        // Width of the tagged text plus one pixel, where the untagged text begins.
        int tagged = g.getFont().stringWidth("AB") + 1;
        assertTrue(Emulator.hasColor(image, 0, 0, tagged, 20, 0xff0000));
        assertFalse(Emulator.hasColor(image, tagged, 0, 60, 20, 0xff0000));
        assertTrue(Emulator.hasColor(image, tagged, 0, 60, 20, 0x0000ff));
        assertEquals(0x0000ff, g.getColor());

        // drawShadowText is expected to draw two colours of its own as well as the tag's green.
        view.drawShadowText(g, "[C:00FF00]E[/C]F", 0, 20, Graphics.TOP | Graphics.LEFT);
        assertTrue(Emulator.hasColor(image, 0, 20, 120, 20, 0xb89868));
        assertTrue(Emulator.hasColor(image, 0, 20, 120, 20, 0x00ff00));
        assertTrue(Emulator.hasColor(image, 0, 20, 120, 20, 0x583808));
    }

    @Test
    public void imageRegionsDrawAlikeThroughDrawRegionAndNokiaApi() {
        int[] rgb = new int[7 * 5];
        for (int i = 0; i < rgb.length; i++) {
            // Each channel grows by its own step and stays below 256 (at most 34 * 7 = 238), so
            // every source pixel has its own colour and any misplaced pixel shows.
            rgb[i] = 0xff000000 | (i * 0x070503);
        }
        Image source = Image.createRGBImage(rgb, 7, 5, false);
        int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
        try {
            for (int t = 0; t < transforms.length; t++) {
                int[][] drawn = new int[2][10 * 10];
                for (int path = 0; path < 2; path++) {
                    // Draws the same 4 x 2 region at (3, 2) once through drawRegion and once
                    // through the Nokia API, then compares the two 10 x 10 results.
                    ScreenConfig.useDirectGraphics = path == 1;
                    Image target = Image.createImage(10, 10);
                    GameLoopCanvas.drawImageRegion(target.getGraphics(), source, 1, 2, 4, 2,
                        transforms[t], 3, 2, Graphics.TOP | Graphics.LEFT);
                    target.getRGB(drawn[path], 0, 10, 0, 0, 10, 10);
                }
                assertArrayEquals("transform " + transforms[t], drawn[0], drawn[1]);
            }
        } finally {
            // Back to drawRegion for later tests.
            ScreenConfig.useDirectGraphics = false;
        }
    }

    @Test
    public void recordsSaveOverwriteAndLoad() {
        // A missing record gives null and null data is refused. Saving {4} over {1, 2, 3} must
        // leave only {4}, so a save replaces the whole record.
        assertNull(GameLoopCanvas.loadRecord("missing"));
        assertFalse(GameLoopCanvas.saveRecord(null, "save"));
        assertTrue(GameLoopCanvas.saveRecord(new byte[] {1, 2, 3}, "save"));
        assertArrayEquals(new byte[] {1, 2, 3}, GameLoopCanvas.loadRecord("save"));
        assertTrue(GameLoopCanvas.saveRecord(new byte[] {4}, "save"));
        assertArrayEquals(new byte[] {4}, GameLoopCanvas.loadRecord("save"));
    }

    @Test
    public void lookupDataReadsTheCurrentRow() {
        // Rows hold key, value pairs. With dataIndex 1 only {2, 30, -5, 40} is searched, so key 2
        // gives 30 and -5 gives 40, while key 1, found only in row 0, gives -1.
        GameLoopCanvas.dataTable = new byte[][] {{1, 10, 2, 20}, {2, 30, -5, 40}};
        GameLoopCanvas.dataIndex = 1;
        assertEquals(30, GameLoopCanvas.lookupData(2));
        assertEquals(40, GameLoopCanvas.lookupData(-5));
        assertEquals(-1, GameLoopCanvas.lookupData(1));
    }

    @Test
    public void targetFpsSetsFrameDelayAndLoadingScreenDrawsText() {
        GameLoopCanvas.setTargetFps(2);
        try {
            // At 2 fps frames are 500 ms apart. The first wait lines up with a frame, and 450
            // leaves slack for timing.
            Emulator.nextFrame();
            long start = System.currentTimeMillis();
            Emulator.nextFrame();
            assertTrue(System.currentTimeMillis() - start >= 450);
        } finally {
            // Back to the 5 fps that Emulator.start sets.
            GameLoopCanvas.setTargetFps(5);
        }

        Image image = Image.createImage(240, 320);
        view.drawLoading(image.getGraphics());
        // The loading screen is drawn on its own image: black at the corner and white text in the
        // middle band.
        assertEquals(0, Emulator.pixel(image, 5, 5));
        assertTrue(Emulator.hasColor(image, 60, 120, 120, 40, 0xffffff));
    }
}
