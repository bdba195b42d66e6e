package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing, image and key helpers shared by the game's screens.
 */
public final class UiUtil {

    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static Hashtable images = new Hashtable();

    /**
     * Loads /name.png once and keeps it until clearImageCache. A missing image is an error.
     */
    public static Image getImage(String name) {
        Image img = (Image) images.get(name);
        if (img == null) {
            try {
                img = Image.createImage("/" + name + ".png");
            } catch (java.io.IOException ex) {
                throw new RuntimeException("image " + name + ": " + ex);
            }
            images.put(name, img);
        }
        return img;
    }

    public static void clearImageCache() {
        images.clear();
    }

    /**
     * Draws the w x h region of img at (sx, sy) with its top-left corner at x, y.
     */
    public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws frame number frame of a strip of equal frames laid side by side.
     */
    public static void drawFrame(Graphics g, Image img, int frameW, int frameH, int transform, int frame, int x, int y) {
        drawImageRegion(g, img, frame * frameW, 0, frameW, frameH, transform, x, y);
    }

    public static void logException(Throwable ex) {
        ex.printStackTrace();
    }

    /**
     * The bit a key sets in the canvas's key masks: up 1, down 2, left 4, right 8, fire 16, '0'..'9'
     * 1<<8 .. 1<<17, '*' 1<<18, '#' 1<<19, left soft 1<<20, right soft 1<<21, any other 0.
     */
    public static int keyToMask(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0' + 8);
        }
        switch (keyCode) {
            case -1: return 1;
            case -2: return 2;
            case -3: return 4;
            case -4: return 8;
            case -5: return 16;
            case '*': return 1 << 18;
            case '#': return 1 << 19;
            case -6: return 1 << 20;
            case -7: return 1 << 21;
            default: return 0;
        }
    }
}
