/*
 * Provides an abstract MIDP canvas that runs a fixed-rate game loop on its own thread and gathers
 * key and touch input into static bit flags that subclasses poll. Input events arrive on the UI
 * thread and are merged into shared static fields. Each frame, run() calls updateKeys, the
 * subclass update(), processKeys, and then a blocking repaint whose paint() calls render(). An
 * optional on-screen keypad drawn below the game area feeds taps and touches into the same flags.
 * Helpers draw transformed image regions, text with inline color tags, simple frames and a loading
 * screen, and keep one byte record per named record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All input and timing state is static and shared by every instance; subclasses supply update,
 * render, cleanup and the show, hide and state hooks.
 */
public abstract class GameLoopCanvas extends Canvas implements Runnable {
    public static MIDlet midlet = null; //游戏对象
    /**
     * When false, isLeftSoftPressed and isRightSoftPressed swap the left (65536) and right
     * (131072) soft key bits.
     */
    public static boolean softKeysNormal = true; //软按键是否正常的(true正常)
    public static String statusText = "";

    /**
     * Reassigned from the current Graphics on every DirectGraphics draw in drawImageRegion.
     */
    public static DirectGraphics directGraphics;

    //Game Loop
    public static boolean paused = false; //暂停标志
    private static int[] lastPointer = new int[2];
    private static int lastKeyCode;
    /**
     * Holds only the latest press since the last frame; updateKeys moves it into currentKeys and
     * clears it.
     */
    private static int pendingKeys; //新按键
    /**
     * Accumulates every press since the last latch, plus whatever was still down when that latch
     * was taken.
     */
    private static int heldKeys; //已按键(1)
    /**
     * Bits of the keys physically down now: set on press, cleared on release.
     */
    private static int keyState; //已按键(2)
    /**
     * Reset every frame by updateKeys, so latchKeyState takes one snapshot per frame.
     */
    private static boolean keysLatched; //数据锁存
    private static int latchedKeys; //已按键
    private static int currentKeys; //当前按键
    /**
     * Set for a single frame when the same press repeats quickly; see updateKeys.
     */
    private static int stableKeys; //稳定按键

    /**
     * The first press of a possible repeat, and the number of frames since it, both used by
     * updateKeys.
     */
    private static int lastKeys;
    private static int holdFrames;

    /**
     * Tap position for the current frame, copied from pointerX/Y by saveTapPosition; -1 means no
     * tap.
     */
    private static int lastTapX = -1; //点击位置
    private static int lastTapY = -1;
    /**
     * Position of the latest press that no frame has consumed yet.
     */
    private static int pointerX = -1; //点击位置
    private static int pointerY = -1;
    /**
     * Where the pointer is down now, following drags; -1 after release.
     */
    private static int touchX = -1; //触摸位置
    private static int touchY = -1;
    public static int targetFps = 10; //目标帧数
    /**
     * Integer division: the default of 10 fps gives 100 ms, and 30 fps would give 33 ms.
     */
    private static long frameDelayMs = 1000 / targetFps; //每帧间隔（毫秒）
    private static boolean running = true;
    private static long frameStartMs = 0; //开始时间
    /**
     * Wall-clock second number (milliseconds / 1000) of the last frame, used to restart the fps
     * count.
     */
    private static long lastSecond = 0; //最后一秒
    /**
     * Frames counted so far in the current wall-clock second, not a rate measured over the
     * previous second.
     */
    public static int fps = 1; //当前帧数
    /**
     * Total frames since start; drawCursor uses its lowest bit.
     */
    public static int frameCount = 0; //当前帧数

    private static int savedColor = 0; //色彩
    private static int fontColor = 0; //颜色

    public static int dataIndex = 0; //数据索引
    /**
     * Rows of key/value byte pairs; lookupData searches row dataIndex.
     */
    public static byte[][] dataTable = null; //数据集

    public GameLoopCanvas(MIDlet gameMidlet) {
        midlet = gameMidlet; //初始化游戏对象
    }

    //在显示时回调
    public void showNotify() {
        // Clearing keys on both show and hide means no key bit set before the change survives it.
        paused = false;
        clearKeys();
    }

    //在隐藏时回调
    public void hideNotify() {
        paused = true;
        clearKeys();
    }

    /**
     * Maps a raw key code to this class's key bits and returns 0 for an unmapped key. Several
     * digits set two bits so they also act as a direction or OK: 2 gives 64|1 (up), 4 gives 256|4
     * (left), 5 gives 512|1048576 (OK), 6 gives 1024|8 (right) and 8 gives 4096|2 (down).
     */
    private int keyToFlag(int keycode) {
        int keyFlags = 0;
        boolean foundMapping = true;
        switch (keycode) {
            case 48 : //数字0
                keyFlags |= 16;
                break;
            case 49 : //数字1
                keyFlags |= 32;
                break;
            case 50 : //数字2
                keyFlags |= 65;
                break;
            case 51 : //数字3
                keyFlags |= 128;
                break;
            case 52 : //数字4
                keyFlags |= 260;
                break;
            case 53 : //数字5
                keyFlags |= 1049088;
                break;
            case 54 : //数字6
                keyFlags |= 1032;
                break;
            case 55 : //数字7
                keyFlags |= 2048;
                break;
            case 56 : //数字8
                keyFlags |= 4098;
                break;
            case 57 : //数字9
                keyFlags |= 8192;
                break;
            case 42 : //星号（*）
                keyFlags |= 16384;
                break;
            case 35 : //井号（#）
                keyFlags |= 32768;
                break;
            // -11 always maps to the extra right bit 2097152, which isRightSoftPressed accepts
            // whatever softKeysNormal is.
            case -11 : //右软键
                keyFlags |= 2097152;
                break;
            default :
                // Matches the configured soft key codes; a configured 21 or -21 (22 or -22 on the
                // right) also matches the opposite sign, so both 21 and -21 map to 65536.
                if (keycode == ScreenConfig.leftSoftKey
                		|| ((ScreenConfig.leftSoftKey == 21 || ScreenConfig.leftSoftKey == -21) && keycode == -ScreenConfig.leftSoftKey)) {
                    keyFlags |= 65536;
                } else if (keycode == ScreenConfig.rightSoftKey
                		|| ((ScreenConfig.rightSoftKey == 22 || ScreenConfig.rightSoftKey == -22) && keycode == -ScreenConfig.rightSoftKey)) {
                    keyFlags |= 131072;
                } else {
                    foundMapping = false;
                }
                break;
        }
        //没有特殊角色映射到已经处理，使用标准游戏动作
        //小心，软键经常错误地映射到游戏行动
        if (!foundMapping) {
            // Reached only when the default branch matched nothing, so digits, star, hash and -11
            // never consult game actions.
            switch (getGameAction(keycode)) {
                case UP :
                    keyFlags |= 1; //上
                    break;
                case DOWN :
                    keyFlags |= 2; //下
                    break;
                case LEFT :
                    keyFlags |= 4; //左
                    break;
                case RIGHT :
                    keyFlags |= 8; //右
                    break;
                case FIRE :
                    // Code -10 is kept out of the OK bit even when the device reports it as FIRE,
                    // so it maps to 0.
                    if (keycode != -10) {
                        keyFlags |= 1048576; //确定(左软键)
                    }
                    break;
            }
        }
        return keyFlags;
    }

    /**
     * Runs on the UI thread; the lock is the class object that the static synchronized updateKeys
     * and latchKeyState also use. pendingKeys is replaced rather than ORed, so when two keys are
     * pressed within one frame only the later one reaches currentKeys, while heldKeys keeps both.
     */
    protected void keyPressed(int keycode) {
        lastKeyCode = keycode;
        int keyFlags = keyToFlag(keycode);
        synchronized (GameLoopCanvas.class) {
            keyState |= keyFlags;
            pendingKeys = keyFlags;
            heldKeys |= keyState;
        }
    }

    /**
     * Repeats are ignored; a held key stays visible through keyState and heldKeys.
     */
    protected void keyRepeated(int keycode) {
    }

    /**
     * Clears the released bits from keyState only; heldKeys keeps them until the next latch, so a
     * press released within one frame is still seen by isKeyLatched.
     */
    protected void keyReleased(int keycode) {
        int keyFlags = keyToFlag(keycode);
        keyState &= ~keyFlags;
    }

    /**
     * Called once at the start of every frame. It makes the latest press visible in currentKeys
     * for exactly this frame and detects a quick repeat. Example: pressing 5 on frame 10 resets
     * holdFrames to 0 and stores the bit in lastKeys. Pressing it again on frame 13 (holdFrames 3)
     * sets stableKeys for frame 13. Pressing it again on frame 16 instead (holdFrames 6) would
     * start a new pair.
     */
    private static synchronized void updateKeys() {
        lastKeyCode = 0;
        currentKeys = pendingKeys;
        pendingKeys = 0;
        keysLatched = false;
        holdFrames++;
        if (currentKeys != 0) {
            if (lastKeys != 0 && holdFrames < 6 && lastKeys == currentKeys) {
                stableKeys = currentKeys;
                // Clearing lastKeys makes a third quick press start a new pair instead of firing
                // again.
                lastKeys = 0;
            } else {
                holdFrames = 0;
                stableKeys = 0;
                lastKeys = currentKeys;
            }
        } else {
            // Any frame without a new press drops stableKeys, so it lasts one frame.
            if (stableKeys != 0) {
                stableKeys = 0;
            }
        }
        // Also consumes the pending tap, so isTapInRect sees it for this frame only.
        saveTapPosition();
    }

    /**
     * Runs after update() and takes the frame's latch snapshot if update() did not already, so
     * heldKeys is rolled over once per frame.
     */
    private static void processKeys() {
        latchKeyState();
    }

    /**
     * Drops all key and latch state; stableKeys, lastKeys and the pointer positions are left as
     * they are.
     */
    public static final void clearKeys() {
        currentKeys = 0;
        heldKeys = 0;
        lastKeyCode = 0;
        pendingKeys = 0;
        keyState = 0;
        keysLatched = false;
        latchedKeys = 0;
        lastPointer[0] = 0;
        lastPointer[1] = 0;
    }

    /**
     * The first call in a frame swaps state: latchedKeys becomes everything pressed since the
     * previous latch, and heldKeys restarts from the keys still down. Later calls in the same
     * frame return the same snapshot. Example: if key 1 is pressed and released between frames,
     * keyState is 0 but heldKeys has 32, so isKeyLatched(32) is true this frame and false the
     * next.
     */
    private static final synchronized int latchKeyState() {
        if (!keysLatched) {
            latchedKeys = heldKeys;
            heldKeys = keyState;
            keysLatched = true;
        }
        return latchedKeys;
    }

    /**
     * True only on a frame that received a new press, not while a key is merely held down.
     */
    public static boolean isAnyKeyPressed() {
        if (currentKeys != 0) {
            return true;
        }
        return false;
    }

    /**
     * Matches when any of the given bits is set, so isKeyLatched(1) is also true for digit 2,
     * whose flag includes 1.
     */
    public static boolean isKeyLatched(int keyFlags) {
        return (latchKeyState() & keyFlags) != 0;
    }

    /**
     * True only on the frame of a quick repeated press, as detected in updateKeys.
     */
    public static boolean wasKeyHeld(int keyFlags) {
        return (stableKeys & keyFlags) != 0;
    }

    /**
     * True only on the frame in which a press arrives.
     */
    public static boolean isKeyCurrent(int keyFlags) {
        return (currentKeys & keyFlags) != 0;
    }

    /**
     * The OK bit 1048576 (sent by FIRE, digit 5 and the keypad OK button) always counts as left,
     * whatever softKeysNormal is.
     */
    public static boolean isLeftSoftPressed() {
        if ((softKeysNormal && isKeyCurrent(65536)) ||
            (!softKeysNormal && isKeyCurrent(131072)) ||
            isKeyCurrent(1048576))
        {
            return true;
        }
        return false;
    }

    /**
     * Mirror of isLeftSoftPressed; the extra bit 2097152 comes only from key code -11.
     */
    public static boolean isRightSoftPressed() {
        if ((softKeysNormal && isKeyCurrent(131072)) ||
            (!softKeysNormal && isKeyCurrent(65536)) ||
            isKeyCurrent(2097152))
        {
            return true;
        }
        return false;
    }

    /**
     * Queues a synthetic press for the next frame unless a press is already waiting, in which case
     * that press takes precedence. It does not touch keyState or heldKeys, so isKeyLatched does
     * not see it.
     */
    public static final void setPendingKey(int keyFlags) {
        if (pendingKeys == 0) {
            pendingKeys = keyFlags;
        }
    }

    /**
     * ORs bits into the current latch snapshot, which isKeyLatched returns until latchKeyState
     * next replaces it.
     */
    public static final void latchKey(int keyFlags) {
        latchedKeys |= keyFlags;
    }

    /**
     * A press sets both the one-shot tap position, consumed by the next frame, and the live touch
     * position.
     */
    protected void pointerPressed(int x, int y) {
        System.out.println("Pressed" + "x = " + x + ", y = " + y);
        synchronized (GameLoopCanvas.class) {
            pointerX = x;
            pointerY = y;
        }
        touchX = x;
        touchY = y;
    }

    /**
     * Only the live touch is cleared; a tap not yet consumed still registers.
     */
    protected void pointerReleased(int x, int y) {
        System.out.println("Released" + "x = " + x + ", y = " + y);
        touchX = -1;
        touchY = -1;
    }

    protected void pointerDragged(int x, int y) {
        System.out.println("Dragged" + "x = " + x + ", y = " + y);
        touchX = x;
        touchY = y;
    }

    private static final void saveTapPosition() {
        lastTapX = pointerX;
        pointerX = -1;
        lastTapY = pointerY;
        pointerY = -1;
    }

    /**
     * A hit means rx <= x < rx + rw and ry <= y < ry + rh. A negative size or a negative origin
     * never hits, and because the origin is then non-negative, the -1 used for no tap or touch
     * never hits either. Example: rx 10 with rw 30 accepts x from 10 to 39 and rejects x 40. The
     * endX >= rx test stops an end that overflowed to a negative value from rejecting a point.
     */
    private static boolean rectHit(int x, int y, int rx, int ry, int rw, int rh) {
        if ((rw | rh) < 0) {
            return false;
        }
        if ((rx | ry) < 0) {
            return false;
        }
        if (x >= rx && y >= ry) {
            int endX = rx + rw;
            int endY = ry + rh;
            if ((endX >= rx && endX <= x) || (endY >= ry && endY <= y)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the tap saved for this frame.
     */
    public static boolean isTapInRect(int x, int y, int w, int h) {
        return rectHit(lastTapX, lastTapY, x, y, w, h);
    }

    /**
     * Uses the live pointer, so it stays true while a finger rests on the rectangle.
     */
    public static boolean isTouchInRect(int x, int y, int w, int h) {
        return rectHit(touchX, touchY, x, y, w, h);
    }

    public static int getTouchX() {
        return touchX;
    }

    public static int getTouchY() {
        return touchY;
    }

    /**
     * Draws an 80-pixel keypad strip below screenHeight and turns keypad input into key bits while
     * painting, not in the event handlers. For each button, a tap this frame queues a one-frame
     * press through setPendingKey, and a resting touch latches the bit through latchKey. Either
     * one draws the button pressed. The bits match keyToFlag, so digit 2 sends 1|64 just as the
     * phone key would.
     */
    public static void drawSoftKeyPad(Graphics g) {
        g.setColor(0x7a838a);
        // The clip extends past screenHeight because the keypad lies below the game area.
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight + 80);
        g.fillRect(0, ScreenConfig.screenHeight, ScreenConfig.screenWidth, 80);

        int padding = 4;
        // Centers a block 184 pixels wide: the cross spans offsets 2 to 76 and the number grid
        // spans 80 to 182. On a 240-pixel screen dPadX is 28.
        int dPadX = (ScreenConfig.screenWidth - 184) >> 1;
        int dPadY = ScreenConfig.screenHeight;

        int BUTTON_PADDING = 2;

        int OkSize = 30;
        // OK sits at offset 24 on both axes, inside the cross; up and down are 30 wide, and left
        // and right are 30 tall, around it.
        int OkX = dPadX + 20 + padding;
        int OkY = dPadY + 20 + padding;
        boolean OkTapped = false;
        if (isTapInRect(OkX, OkY, OkSize, OkSize)) {
            setPendingKey(1048576);
            OkTapped = true;
        } else if (isTouchInRect(OkX, OkY, OkSize, OkSize)) {
            latchKey(1048576);
            OkTapped = true;
        }
        drawKeyButton(g, OkX, OkY, OkSize, OkSize, OkTapped);
        g.setColor(0x000000);
        String okStr = "OK";
        int okStrH = UiRenderer.fontHeight;
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, and the y offset of (size - fontHeight) /
        // 2 centers the label vertically.
        g.drawString(okStr, OkX + (OkSize >> 1), OkY + ((OkSize - okStrH) >> 1), 17);

        int UpDwSize = 20;
        int UpDwX = dPadX + 20 + padding;
        int UpX = UpDwX, UpY = dPadY + BUTTON_PADDING;
        boolean UpTapped = false;
        if (isTapInRect(UpX, UpY, OkSize, UpDwSize)) {
            setPendingKey(1);
            UpTapped = true;
        } else if (isTouchInRect(UpX, UpY, OkSize, UpDwSize))
        {
            latchKey(1);
            UpTapped = true;
        }
        drawKeyButton(g, UpX, UpY, OkSize, UpDwSize, UpTapped);
        UiRenderer.drawArrow(g, UpX + (OkSize >> 1), UpY + (UpDwSize >> 1) , 0, 0, 0);

        // Down starts at 56, two pixels below OK's bottom edge at 54; the right button uses the
        // same 56 horizontally.
        int DwX = UpX, DwY = dPadY + 20 + OkSize + 6;
        boolean DwTapped = false;
        if (isTapInRect(DwX, DwY, OkSize, UpDwSize)) {
            setPendingKey(2);
            DwTapped = true;
        } else if (isTouchInRect(DwX, DwY, OkSize, UpDwSize))
        {
            latchKey(2);
            DwTapped = true;
        }
        drawKeyButton(g, DwX, DwY, OkSize, UpDwSize, DwTapped);
        UiRenderer.drawArrow(g, DwX + (OkSize >> 1), DwY + (UpDwSize >> 1 ) , 4, 0, 0);

        int LrSize = 20;
        int LrX = dPadX + BUTTON_PADDING, LrY = dPadY + 20 + padding;
        boolean LTapped = false;
        if (isTapInRect(LrX, LrY, LrSize, OkSize)) {
            setPendingKey(4);
            LTapped = true;
        } else if (isTouchInRect(LrX, LrY, LrSize, OkSize))
        {
            latchKey(4);
            LTapped = true;
        }
        drawKeyButton(g, LrX, LrY, LrSize, OkSize, LTapped);
        UiRenderer.drawArrow(g, LrX + (LrSize >> 1), LrY + (OkSize >> 1), 6, 0, 0);

        int RX = dPadX + 20 + OkSize + 6, RY = LrY;
        boolean RTapped = false;
        if (isTapInRect(RX, RY, LrSize, OkSize)) {
            setPendingKey(8);
            RTapped = true;
        } else if (isTouchInRect(RX, RY, LrSize, OkSize))
        {
            latchKey(8);
            RTapped = true;
        }
        drawKeyButton(g, RX, RY, LrSize, OkSize, RTapped);
        UiRenderer.drawArrow(g, RX + (LrSize >> 1), RY + (OkSize >> 1), 2, 0, 0);

        int xPad = 2;
        int yPad = 2;
        int keySize = 24;

        // Four 24-pixel columns with 2-pixel gaps sit at offsets 80, 106, 132 and 158. Three rows
        // sit at dPadY+2, +28 and +54, so the last row ends at +78, inside the 80-pixel strip.
        int startX = dPadX + 80;
        int startY = dPadY + BUTTON_PADDING ;

        int col1X = startX;
        boolean col1Tapped = false;
        int key1X = col1X, key1Y = startY;
        if (isTapInRect(key1X, key1Y, keySize, keySize)) {
            setPendingKey(32);
            col1Tapped = true;
        } else if (isTouchInRect(key1X, key1Y, keySize, keySize)) {
            latchKey(32);
            col1Tapped = true;
        }
        drawKeyButton(g, key1X, key1Y, keySize, keySize, col1Tapped);
        g.setColor(0x000000);
        String str1 = "1";
        int str1H = UiRenderer.fontHeight;
        g.drawString(str1, key1X + (keySize >> 1), key1Y + ((keySize - str1H) >> 1), 17);

        int key4X = col1X, key4Y = startY + keySize + yPad;
        boolean col4Tapped = false;
        if (isTapInRect(key4X, key4Y, keySize, keySize)) {
            setPendingKey(260);
            col4Tapped = true;
        } else if (isTouchInRect(key4X, key4Y, keySize, keySize)) {
            latchKey(260);
            col4Tapped = true;
        }
        drawKeyButton(g, key4X, key4Y, keySize, keySize, col4Tapped);
        g.setColor(0x000000);
        String str4 = "4";
        int str4H = UiRenderer.fontHeight;
        g.drawString(str4, key4X + (keySize >> 1), key4Y + ((keySize - str4H) >> 1), 17);

        int key7Y = startY + keySize + yPad + keySize + yPad;
        boolean col7Tapped = false;
        if (isTapInRect(col1X, key7Y, keySize, keySize)) {
            setPendingKey(2048);
            col7Tapped = true;
        } else if (isTouchInRect(col1X, key7Y, keySize, keySize)) {
            latchKey(2048);
            col7Tapped = true;
        }
        drawKeyButton(g, col1X, key7Y, keySize, keySize, col7Tapped);
        g.setColor(0x000000);
        String str7 = "7";
        int str7H = UiRenderer.fontHeight;
        g.drawString(str7, col1X + (keySize >> 1), key7Y + ((keySize - str7H) >> 1), 17);

        int col2X = startX + keySize + xPad;
        boolean col2Tapped = false;
        int key2X = col2X, key2Y = startY;
        if (isTapInRect(key2X, key2Y, keySize, keySize)) {
            setPendingKey(1 | 64);
            col2Tapped = true;
        } else if (isTouchInRect(key2X, key2Y, keySize, keySize)) {
            latchKey(1 | 64);
            col2Tapped = true;
        }
        drawKeyButton(g, key2X, key2Y, keySize, keySize, col2Tapped);
        g.setColor(0x000000);
        String str2 = "2";
        int str2H = UiRenderer.fontHeight;
        g.drawString(str2, key2X + (keySize >> 1), key2Y + ((keySize - str2H) >> 1), 17);

        int key5X = col2X, key5Y = startY + keySize + yPad;
        boolean col5Tapped = false;
        if (isTapInRect(key5X, key5Y, keySize, keySize)) {
            // Digit 5 also sends the OK bit, as in keyToFlag, so a tap on it also makes
            // isLeftSoftPressed true.
            setPendingKey(1049088);
            col5Tapped = true;
        } else if (isTouchInRect(key5X, key5Y, keySize, keySize)) {
            latchKey(1049088);
            col5Tapped = true;
        }
        drawKeyButton(g, key5X, key5Y, keySize, keySize, col5Tapped);
        g.setColor(0x000000);
        String str5 = "5";
        int str5H = UiRenderer.fontHeight;
        g.drawString(str5, key5X + (keySize >> 1), key5Y + ((keySize - str5H) >> 1), 17);

        int key8X = col2X, key8Y = startY + keySize + yPad + keySize + yPad;
        boolean col8Tapped = false;
        if (isTapInRect(key8X, key8Y, keySize, keySize)) {
            setPendingKey(4098);
            col8Tapped = true;
        } else if (isTouchInRect(key8X, key8Y, keySize, keySize)) {
            latchKey(4098);
            col8Tapped = true;
        }
        drawKeyButton(g, key8X, key8Y, keySize, keySize, col8Tapped);
        g.setColor(0x000000);
        String str8 = "8";
        int str8H = UiRenderer.fontHeight;
        g.drawString(str8, key8X + (keySize >> 1), key8Y + ((keySize - str8H) >> 1), 17);

        int col3X = col2X + keySize + xPad;
        boolean col3Tapped = false;
        int key3X = col3X, key3Y = startY;
        if (isTapInRect(key3X, key3Y, keySize, keySize)) {
            setPendingKey(128);
            col3Tapped = true;
        } else if (isTouchInRect(key3X, key3Y, keySize, keySize)) {
            latchKey(128);
            col3Tapped = true;
        }
        drawKeyButton(g, key3X, key3Y, keySize, keySize, col3Tapped);
        g.setColor(0x000000);
        String str3 = "3";
        int str3H = UiRenderer.fontHeight;
        g.drawString(str3, key3X + (keySize >> 1), key3Y + ((keySize - str3H) >> 1), 17);

        int key6X = col3X, key6Y = startY + keySize + yPad;
        boolean col6Tapped = false;
        if (isTapInRect(key6X, key6Y, keySize, keySize)) {
            setPendingKey(8 | 1<< 10);
            col6Tapped = true;
        } else if (isTouchInRect(key6X, key6Y, keySize, keySize)) {
            latchKey(8 | 1<< 10);
            col6Tapped = true;
        }
        drawKeyButton(g, key6X, key6Y, keySize, keySize, col6Tapped);
        g.setColor(0x000000);
        String str6 = "6";
        int str6H = UiRenderer.fontHeight;
        g.drawString(str6, key6X + (keySize >> 1), key6Y + ((keySize - str6H) >> 1), 17);

        int col9X = col3X, col9Y = key7Y;
        boolean col9Tapped = false;
        if (isTapInRect(col9X, col9Y, keySize, keySize)) {
            setPendingKey(1 << 13);
            col9Tapped = true;
        } else if (isTouchInRect(col9X, col9Y, keySize, keySize)) {
            latchKey(1 << 13);
            col9Tapped = true;
        }
        drawKeyButton(g, col9X, col9Y, keySize, keySize, col9Tapped);
        g.setColor(0x000000);
        String str9 = "9";
        int str9H = UiRenderer.fontHeight;
        g.drawString(str9, col9X + (keySize >> 1), col9Y + ((keySize - str9H) >> 1), 17);

        // The fourth column holds 0, * and #.
        int col4X = col3X + keySize + xPad;
        boolean col0Tapped = false;
        int key0Y = startY;
        if (isTapInRect(col4X, key0Y, keySize, keySize)) {
            setPendingKey(16);
            col0Tapped = true;
        } else if (isTouchInRect(col4X, key0Y, keySize, keySize)) {
            latchKey(16);
            col0Tapped = true;
        }
        drawKeyButton(g, col4X, key0Y, keySize, keySize, col0Tapped);
        g.setColor(0x000000);
        String str0 = "0";
        int str0H = UiRenderer.fontHeight;
        g.drawString(str0, col4X + (keySize >> 1), key0Y + ((keySize - str0H) >> 1), 17);

        int key10X = col4X, key10Y = key0Y + keySize + yPad;
        boolean col10Tapped = false;
        if (isTapInRect(key10X, key10Y, keySize, keySize)) {
            setPendingKey(1 << 14) ;
            col10Tapped = true;
        } else if (isTouchInRect(key10X, key10Y, keySize, keySize)) {
            latchKey(1 << 14);
            col10Tapped = true;
        }
        drawKeyButton(g, key10X, key10Y, keySize, keySize, col10Tapped);
        g.setColor(0x000000);
        String str10 = "*";
        int str10H = UiRenderer.fontHeight;
        g.drawString(str10, key10X + (keySize >> 1), key10Y + ((keySize - str10H) >> 1), 17);

        int key11X = key10X, key11Y = key10Y + keySize + yPad;
        boolean col11Tapped = false;
        if (isTapInRect(key11X, key11Y, keySize, keySize)) {
            setPendingKey(1 << 15) ;
            col11Tapped = true;
        } else if (isTouchInRect(key11X, key11Y, keySize, keySize)) {
            latchKey(1 << 15);
            col11Tapped = true;
        }
        drawKeyButton(g, key11X, key11Y, keySize, keySize, col11Tapped);
        g.setColor(0x000000);
        String str11 = "#";
        int str11H = UiRenderer.fontHeight;
        g.drawString(str11, key11X + (keySize >> 1), key11Y + ((keySize - str11H) >> 1), 17);

        // The L and R bars span all three rows (24*3 + 2*2 = 76 pixels) at the left and right
        // screen edges, and they respond to taps only, not to resting touches.
        int BarX = BUTTON_PADDING;
        int BarY = dPadY + BUTTON_PADDING;
        boolean BarTapped = false;
        if (isTapInRect(BarX, BarY, keySize, keySize * 3 + yPad * 2)) {
            // 1 << 16 is the left soft bit 65536, so isLeftSoftPressed reports it when
            // softKeysNormal is true.
            setPendingKey(1 << 16) ;
            BarTapped = true;
        }
        drawKeyButton(g, BarX, BarY, keySize, keySize * 3 + yPad * 2, BarTapped);
        g.setColor(0x000000);
        String strL = "L";
        int strLH = UiRenderer.fontHeight;
        g.drawString(strL, BarX + (keySize >> 1), BarY + ((keySize * 3 + yPad * 2 - strLH) >> 1), 17);

        BarX = ScreenConfig.screenWidth - BUTTON_PADDING - keySize;
        boolean RBarTapped = false;
        if (isTapInRect(BarX, BarY, keySize, keySize * 3 + yPad * 2)) {
            setPendingKey(1 << 17) ;
            RBarTapped = true;
        }
        drawKeyButton(g, BarX, BarY, keySize, keySize * 3 + yPad * 2, RBarTapped);
        g.setColor(0x000000);
        String strR = "R";
        int strRH = UiRenderer.fontHeight;
        g.drawString(strR, BarX + (keySize >> 1), BarY + ((keySize * 3 + yPad * 2 - strRH) >> 1), 17);
    }

    /**
     * A released button is a dark shadow offset by 2 with the face drawn on top; a pressed one is
     * drawn 1 pixel down and right in the highlight color, so the face appears to sink. The clip
     * is reset each time to cover the keypad strip.
     */
    private static void drawKeyButton(Graphics g, int x, int y, int w, int h, boolean isPressed) {
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight + 80);
        if (isPressed) {
            g.setColor(222, 58, 147);
            g.fillRoundRect(x + 1, y + 1, w, h, 3, 3);
        } else {
            g.setColor(97, 104, 110);
            g.fillRoundRect(x + 2, y + 2, w, h, 3, 3);
            g.setColor(0xb0c3c7);
            g.fillRoundRect(x, y, w, h, 3, 3);
        }
    }

    //停止游戏循环
    public static void stopLoop() {
        // The current frame still finishes; then run() calls cleanup() and destroys the MIDlet
        // from the loop thread.
        running = false;
    }

    //设置目标帧数
    public static void setTargetFps(int fps) {
        // fps must be positive, because 0 makes the division throw; values above 1000 give a 0 ms
        // delay, so frames are paced only by the 1 ms sleep.
        targetFps = fps;
        frameDelayMs = 1000 / targetFps;
    }

    //游戏主循环
    public void run() {
        // Order per frame: input edge update, game logic, latch rollover, then a blocking repaint,
        // so render draws the state that update() just produced.
        while (running) {
            //追踪帧速率的时间
            frameStartMs = System.currentTimeMillis();
            frameCount++;

            //更新输入状态
            updateKeys();

            //调用子类更新逻辑
            update();

            //处理多个按键事件
            processKeys();

            //触发重绘
            repaint();
            // serviceRepaints waits for paint to finish, which keeps render within this frame and
            // out of the next update.
            serviceRepaints();

            // fps restarts at 1 whenever the wall-clock second changes; at 10 fps it climbs to
            // about 10 by the end of each second.
            if (lastSecond < frameStartMs / 1000) {
                lastSecond = frameStartMs / 1000;
                fps = 1;
            } else {
                fps++;
            }

            //防止浪费CPU避免绘制后太快
            do {
                // Sleeps in 1 ms steps until frameDelayMs has passed since frameStartMs; update
                // and render time count against the delay, and a frame that already overran still
                // sleeps once.
                try {
                    Thread.sleep(1);
                } catch(Exception e) {
                }
            } while ((System.currentTimeMillis() - frameStartMs) < frameDelayMs);
        }

        //清理资源停止绘制
        cleanup();

        //通知MIDlet退出
        midlet.notifyDestroyed();
    }

    public abstract void cleanup();
    public abstract void update();
    public abstract void render(Graphics g);

    public boolean acceptsByte(byte b) {
        return true; //默认接受所有字节
    }

    /**
     * Sets the shared font before every render, so text drawn and measured during render uses
     * UiRenderer.font.
     */
    public void paint(Graphics g) {
        g.setFont(UiRenderer.font);
        render(g);
    }

    /**
     * 按Sprite变换绘制图像区域；ScreenConfig.useDirectGraphics为真时改用Nokia DirectGraphics
     */
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height,
                                       int transform, int dstX, int dstY, int anchor) {
        // On the standard path, drawRegion applies the transform and anchor itself.
        if (!ScreenConfig.useDirectGraphics) {
            g.drawRegion(image, x, y, width, height, transform, dstX, dstY, anchor);
        } else {
            // On the Nokia path, the whole image is drawn with a flip or rotate flag and the clip
            // shows only the region. x and y are rewritten to the region's top-left corner inside
            // the transformed image, and width and height are swapped for quarter turns, so
            // drawing at (dstX - x, dstY - y) puts the region at dstX, dstY.
            directGraphics = DirectUtils.getDirectGraphics(g);
            //计算原始宽度高度
            int origW = image.getWidth();
            // offsetX and offsetY, computed next, are the region's distances from the right and
            // bottom edges of the source; after a flip or half turn these become its left and top.
            int origH = image.getHeight();
            //变换标记
            int transMark = 0;
            //镜像后的偏移
            int offsetX = origW - (x + width), offsetY = origH - (y + height);
            //判断变换类型
            switch (transform) {
                case Sprite.TRANS_NONE : {
                    transMark = 0;
                }break;
                case Sprite.TRANS_ROT90 : {
                    // Each Sprite rotation is paired with the opposite DirectGraphics rotation
                    // constant: ROT90 with ROTATE_270, and ROT270 with ROTATE_90.
                    transMark = DirectGraphics.ROTATE_270;
                    y = x;
                    x = offsetY;
                    int tmpW = width;
                    width = height;
                    height = tmpW;
                }break;
                // Example: a 64-pixel-wide image with x 16 and width 16 gives offsetX 64 - 32 =
                // 32, so after the half turn the region starts at x 32.
                case Sprite.TRANS_ROT180 : {
                    transMark = DirectGraphics.ROTATE_180;
                    x = offsetX;
                    y = offsetY;
                }break;
                case Sprite.TRANS_ROT270 : {
                    transMark = DirectGraphics.ROTATE_90;
                    x = y;
                    y = offsetX;
                    int tmpW = width;
                    width = height;
                    height = tmpW;
                }break;
                case Sprite.TRANS_MIRROR : {
                    transMark = DirectGraphics.FLIP_HORIZONTAL;
                    x = offsetX;
                }break;
                case Sprite.TRANS_MIRROR_ROT90 : {
                    transMark = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                    x = offsetY;
                    y = offsetX;
                    int tmpW = width;
                    width = height;
                    height = tmpW;
                }break;
                case Sprite.TRANS_MIRROR_ROT180 : {
                    transMark = DirectGraphics.FLIP_VERTICAL;
                    y = offsetY;
                }break;
                case Sprite.TRANS_MIRROR_ROT270 : {
                    transMark = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
                    int tmpX = x;
                    x = y;
                    y = tmpX;
                    int tmpW = width;
                    width = height;
                    height = tmpW;
                }
            }
            // The clip starts at dstX, dstY with the possibly swapped size, so it treats the
            // destination as the region's top-left corner; any clip the caller set is replaced.
            g.setClip(dstX, dstY, width, height);
            directGraphics.drawImage(image, dstX - x, dstY - y, anchor, transMark);
        }
    }

    /**
     * Draws the outer rectangle in the darker color, then an inner fill inset 3 pixels left and
     * right, 5 at the top and 3 at the bottom; a 100x40 box gets a 94x32 inner area.
     */
    public void drawBackground(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.setColor(144, 112, 72);
        g.fillRect(x, y, width, height);
        g.setColor(216, 200, 160);
        g.fillRect(x + 3, y + 5, width - 6, height - 8);
    }

    /**
     * The shadow pass runs first at +1,+1 with tags ignored, so the whole shadow keeps one color;
     * the main pass then draws on top with the tag colors applied.
     */
    public void drawShadowText(Graphics g, String str, int x, int y, int anchor) {
        int shadowColor = 0xb89868;
        int fontColors = 0x583808;
        g.setColor(shadowColor);
        drawColoredText(g, str, x + 1, y + 1, anchor, false);
        g.setColor(fontColors);
        drawColoredText(g, str, x, y, anchor, true);
    }

    /**
     * frameCount & 1 moves the arrow down one pixel on odd frames, so it bobs every other frame.
     */
    public void drawCursor(Graphics g) {
        UiRenderer.drawArrow(g, ScreenConfig.screenWidth - 6, ScreenConfig.screenHeight - 3 + (frameCount & 1), 4, 0x0, 0xffffff);
    }

    public void drawPlaceholder(Graphics g, byte d, int c, byte t) {}

    /**
     * Tags: "[C:RRGGBB]" sets a hex color and "[/C]" restores the color held on entry; the
     * character after each tag is skipped whatever it is. Each segment advances x by its width
     * plus 1. With applyColors false the tags are dropped but the color is kept, as the shadow pass
     * needs.
     */
    public static void drawColoredText(Graphics g, String str, int x, int y, int anchor, boolean applyColors) {
        char ch;
        // Start of the text not yet drawn; each tag moves it past the tag's trailing character.
        int sp = 0;
        // save color
        savedColor = g.getColor();
        for (int i = 0; i < str.length(); i++) {
            // Example: for "A[C:FF0000]B", "A" is drawn, FF0000 is read from index 4, i is left on
            // the ']' at 10, and sp becomes 11, so "B" is drawn in red after the loop.
            if ((ch = str.charAt(i)) == '[') {
                //pick text
                String segment = str.substring(sp, i);
                g.drawString(segment, x, y, anchor);
                sp = i + 1;
                x += g.getFont().stringWidth(segment) + 1;
                //check tag
                if ((ch = str.charAt(++i)) == 'C' && str.charAt(i+1) == ':') {
                    //進入色彩
                    i += 2;
                    //去tag
                    int color = 0;
                    // On a bad hex value the color stays 0 (black) and i is not advanced past the
                    // six characters, so the first of them is skipped and the rest are drawn as
                    // text.
                    try {
                        color = Integer.valueOf(str.substring(i, i + 6), 16).intValue();
                        i += 6;
                    } catch (Exception e) {}
                    if (applyColors) {
                        fontColor = color;
                        g.setColor(fontColor);
                    }
                } else if (ch == '/' && str.charAt(i+1) == 'C') {
                    //離開色彩
                    i += 2;
                    if (applyColors) {
                        g.setColor(savedColor);
                    }
                } else {
                    // A '[' that starts no tag is dropped; sp already points past it, so the next
                    // character is drawn as ordinary text.
                    continue;
                }
                sp = i + 1;
            }
        }
        if (sp < str.length()) {
            g.drawString(str.substring(sp), x, y, anchor);
        }
    }

    /**
     * Scans row dataIndex as key/value pairs at even and odd indices and returns the value after
     * the first matching key, or -1 when none matches. The int key is compared with a
     * sign-extended byte, so only codes from -128 to 127 can match.
     */
    public static byte lookupData(int keyCode) {
        byte[] tmp = dataTable[dataIndex];
        for (int i = 0; i < tmp.length; i += 2) {
            if (keyCode == tmp[i])
                return tmp[i + 1];
        }
        return -1;
    }

    public abstract void onShow();
    public abstract void onHide();
    public abstract void onStateChanged(boolean loading);
    public int mapAction(int gameAction) {return -1;}

    //载入中画面
    public void drawLoading(Graphics g) {
        // Clears the screen to black; the text appears only in UiRenderer.MODE_DEFAULT, centered
        // horizontally one text line above the vertical middle.
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (UiRenderer.getMode() == UiRenderer.MODE_DEFAULT) {
            g.setColor(0xffffff);
            g.drawString("载入中...", ScreenConfig.screenWidth >> 1, (ScreenConfig.screenHeight >> 1) - (UiRenderer.lineGap + UiRenderer.fontHeight), 17);
        }
    }

    //持久化
    public static boolean saveRecord(byte[] record, String recordName) {
        // Keeps one record per store: the first save adds it, and later saves overwrite record ID
        // 1. Returns false for null input or any RecordStore failure, printing the stack trace
        // instead of throwing.
        if (record == null) return false;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    //读取存档
    public static byte[] loadRecord(String recordName) {
        // Opens the store without creating it, so a missing store ends in the catch and returns
        // null; otherwise record 1 is returned.
        byte[] result = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            result = recordStore.getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
