/*
 * Two helpers over MIDP images: a drawRegion that takes the destination before the source, and a
 * loader that prints any error and returns null instead of throwing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtil {

    /**
     * Destination comes before source here, unlike Graphics.drawRegion.
     */
    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }
}
