/*
 * Holds shared fonts, two place marker images and an hourglass sprite for the screens. The static
 * initializer loads the images once, and a failure on any one is printed and leaves that field
 * null. Images resolve under a folder named by Config's nominal screen height. The class also maps
 * a configured font size to a font, and prints debug output only when a config flag read on first
 * use is "true".
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class Assets {

    public static final Font boldLargeFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font boldMediumFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font mediumFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font smallFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static Boolean debugOn = null;
    public static Image poiImage;
    public static Image poiInactiveImage;
    public static Sprite hourglassSprite;

 
    static {
        Assets.boldMediumFont.getHeight();
        Assets.mediumFont.getHeight();
        Assets.smallFont.getHeight();
        try {
            poiInactiveImage = loadImage("/poi_inactive.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            poiImage = loadImage("/poi.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Image hourglassImage =loadImage("/hourglass.png");
            // The hourglass image is cut into 50x50 frames.
            hourglassSprite = new Sprite(hourglassImage,50,50);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static Image loadImage(String name) throws IOException {
        // The name must start with '/'. For a nominal height of 320, "/poi.png" resolves to
        // "/resources/images/320/poi.png".
        return Image.createImage("/resources/images/" + Config.getNominalScreenHeight() + name);
    }

    /**
     * SMALL maps to plain small, MEDIUM to bold medium and LARGE to bold large. Any other value
     * gets the plain medium font.
     */
    public static Font getFontForSize(String element) {
        String size = Config.getProperty(element);
        if (size.equalsIgnoreCase("SMALL")) return smallFont;
        if (size.equalsIgnoreCase("MEDIUM")) return boldMediumFont;
        if (size.equalsIgnoreCase("LARGE")) return boldLargeFont;
        return mediumFont;
    }

    public static void debugLog(String message) {
        // Null means the flag has not been read yet, so only the first call consults Config.
        if (debugOn == null) initDebugFlag();
        if (debugOn.booleanValue()) {
            System.out.println("Debug: " + message);
        }
    }

    private static void initDebugFlag() {
        String text = Config.getProperty("isDebugOn");
        // Only the exact string "true" enables debug output.
        if (text.equals("true")) {
            debugOn = Boolean.TRUE;
            System.out.println("Debug is On");
        }
        else {
            debugOn = Boolean.FALSE;
        }
    }

    /**
     * Makes up to three attempts. After each failed attempt, whether an exception or
     * OutOfMemoryError, it runs the garbage collector and sleeps 2 s, so the calling thread can
     * block for about 6 s. Returns null if all attempts fail.
     */
    public static Image loadImageRetry(String resource) {
        debugLog("Loading image:" + resource);
        Image image = null;
        Runtime runtime = Runtime.getRuntime();
        debugLog("About to load resource memory free =" + runtime.freeMemory());
        for (int i = 0; i < 3; i++) {
            try {
                image = loadImage(resource);
                debugLog("loaded resource memory free =" + runtime.freeMemory());
                break;
            }
            catch (Exception ex) {
                debugLog("Error in Load");
                ex.printStackTrace();
                try {
                    // Wait a while for resource to be released
                    System.gc();
                    Thread.sleep(2000);
                }
                catch (InterruptedException ex1) {
                }
            }
            catch (OutOfMemoryError ex) {
                try {
                    // Wait a while for resource to be released
                    System.gc();
                    Thread.sleep(2000);
                }
                catch (InterruptedException ex1) {
                }
            }
        }

        return image;
    }

    public static void showHourglass() {
        hourglassSprite.setVisible(true);
        // Setting the last frame means the next nextFrame() in paintHourglass wraps to frame 0.
        hourglassSprite.setFrame(hourglassSprite.getFrameSequenceLength()-1);
    }

    public static void paintHourglass(Graphics g) {
        // Each paint while visible advances one frame. Nothing in this class hides the sprite
        // again.
        if (hourglassSprite.isVisible()) {
            hourglassSprite.nextFrame();
            hourglassSprite.paint(g);
        }
    }
}
