/*
 * Wraps text to a pixel width. findLineBreak returns the index after a newline, the index of the
 * first character that would overflow, or 0 when the rest fits. drawWrappedText keeps cutting that
 * many characters off the front, and draws a line only from startLine on while y stays above maxY.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout {

    public static int findLineBreak(String text, Font font, int maxWidth) {
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == '\n') {
                return i + 1;
            }

            width += font.charWidth(c);
            if (width > maxWidth) {
                return i;
            }
        }

        // 0 also comes back when even the first character is wider than maxWidth, and
        // drawWrappedText then treats the whole rest as its last line.
        return 0;
    }

    public static int measureWidth(String text, Font font) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i));
        }

        return width;
    }

    public static int[] drawWrappedText(Graphics g, String text, Font font, int width, int maxY, int startLine, int x, int y, int lineSpacing) {
        int lineCount = 0;
        int overflow = 0;

        while (true) {
            int breakIndex = findLineBreak(text, font, width);

            if (breakIndex == 0) {
                // The last line keeps to the same rule as the others.
                if (lineCount >= startLine && y < maxY) {
                    g.drawString(text, x, y, 0);
                }
                lineCount++;
                return new int[]{
                    y, overflow
                };
            }

            String line;
            if (text.charAt(breakIndex - 1) == '\n') {
                line = text.substring(0, breakIndex - 1);
            } else {
                line = text.substring(0, breakIndex);
            }

            if (lineCount >= startLine && y < maxY) {
                g.drawString(line, x, y, 0);
                // y moves only for drawn lines, so lines before startLine take no space. overflow
                // counts each line handled once y has reached maxY.
                y = y + font.getHeight() + lineSpacing;
            }

            if (y >= maxY) {
                overflow++;
            }

            lineCount++;
            text = text.substring(breakIndex, text.length());
        }
    }
}
