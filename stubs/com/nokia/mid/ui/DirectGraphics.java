/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * only the members that GameLoopCanvas.drawImageRegion calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    // Rotations turn counter-clockwise.
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    public void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
