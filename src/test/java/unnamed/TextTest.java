/*
 * Boots the game, then lays out text through the screen and util calls and checks either the
 * resulting line list or which pixels of a white off-screen image got ink.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Text as the screens lay it out: the dialog box's colour codes, the info box's line wrapping
 * (GraphicsUtil.wrapText), the panels' wrapped text with its "/n" and "/m" breaks
 * (GfxUtil.drawWrappedText) and the scrolling banner (GfxUtil.drawScrollText).
 */
@RunWith(EmuRunner.class)
public class TextTest {

    /**
     * Fills the whole 240x320 image white so that inked can treat any non-white pixel as drawn
     * text.
     */
    static Image blank() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        return image;
    }

    /** Whether any pixel in the rectangle is not white. */
    static boolean inked(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        // A scanlength of w packs the rectangle row after row into rgb.
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Masking off the alpha byte makes an opaque white pixel count as blank.
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDialogLineMayEndInAColourCode() {
        Play.boot();
        // The text ends in "/1" with nothing after it; the check is only that the dialog box still
        // becomes the top screen.
        GameCanvas.showSpeech("Hello/1", null, 0);
        assertSame(GameCanvas.dialogBox, Play.top());
    }

    @Test
    public void aWordWiderThanTheLineBreaksBeforeTheCharThatOverflows() {
        Play.boot();
        Font font = GameCanvas.smallFont;
        int w = font.charWidth('a');
        Vector lines = new Vector();
        // Both widths are 3w+1, room for three 'a's but not four, so seven 'a's split 3, 3, 1.
        GraphicsUtil.wrapText("aaaaaaa", font, 3 * w + 1, 3 * w + 1, lines);
        assertEquals(3, lines.size());
        assertEquals("aaa", lines.elementAt(0));
        assertEquals("aaa", lines.elementAt(1));
        assertEquals("a", lines.elementAt(2));
    }

    @Test
    public void wrappedTextStartsEachForcedLineEmptyAndCentresLinesAfterTheMarker() {
        Play.boot();
        int w = GameCanvas.smallFont.charWidth('a');
        Image image = blank();
        // With width 5w+1, five 'a's fit a line; the ten after "/n" are expected from index 2 in
        // groups of five.
        GfxUtil.drawWrappedText(image.getGraphics(), "aa/naaaaaaaaaa", 0, 0, 5 * w + 1, 300, 20, 0);
        assertEquals("aaaaa", GfxUtil.textLines.elementAt(2));    // the line after "/n"

        image = blank();
        GfxUtil.drawWrappedText(image.getGraphics(), "ab/mcd", 0, 0, 240, 300, 20, 0);
        // The second line starts one pixel below the first line's font height.
        int line = GameCanvas.fontHeight + 1;                      // the second line, "cd"
        // Centred in the 240-wide area, "cd" lands around x 100 to 140 and leaves x 0 to 40 blank.
        assertTrue(inked(image, 100, line, 40, GameCanvas.fontHeight));
        assertFalse(inked(image, 0, line, 40, GameCanvas.fontHeight));
    }

    @Test
    public void theBannerScrollsOnlyTextThatRunsPastTheAreasRightEdge() {
        Play.boot();
        Image image = blank();
        // The call runs twice so the banner gets a chance to step; "ab" starting at x 200 ends
        // before 240.
        GfxUtil.drawScrollText(image.getGraphics(), "ab", 200, 0, 0, 0, 240, 20, -3, 0);
        GfxUtil.drawScrollText(image.getGraphics(), "ab", 200, 0, 0, 0, 240, 20, -3, 0);
        assertTrue(inked(image, 200, 0, 40, 20));
        assertFalse(inked(image, 180, 0, 20, 20));                 // it stays at x 200

        image = blank();
        // Sixteen letters from x 200 run past 240, so the second call shifts them into x 180 to
        // 200.
        GfxUtil.drawScrollText(image.getGraphics(), "abcdefghijklmnop", 200, 0, 0, 0, 240, 20, -3, 0);
        GfxUtil.drawScrollText(image.getGraphics(), "abcdefghijklmnop", 200, 0, 0, 0, 240, 20, -3, 0);
        assertTrue(inked(image, 180, 0, 20, 20));                  // it moved left
    }
}
