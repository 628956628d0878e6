/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * draws through MIDP's Graphics.drawRegion with the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case ROTATE_270 : transform = Sprite.TRANS_ROT90; break;
                    case ROTATE_180 : transform = Sprite.TRANS_ROT180; break;
                    case ROTATE_90 : transform = Sprite.TRANS_ROT270; break;
                    case FLIP_HORIZONTAL : transform = Sprite.TRANS_MIRROR; break;
                    case FLIP_HORIZONTAL | ROTATE_90 : transform = Sprite.TRANS_MIRROR_ROT90; break;
                    case FLIP_VERTICAL : transform = Sprite.TRANS_MIRROR_ROT180; break;
                    case FLIP_VERTICAL | ROTATE_90 : transform = Sprite.TRANS_MIRROR_ROT270; break;
                    // Other combinations, such as FLIP_HORIZONTAL | ROTATE_180, draw unturned
                    // here, whereas Nokia's DirectGraphics applies any flip and rotation
                    // combination.
                    default : transform = Sprite.TRANS_NONE;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
