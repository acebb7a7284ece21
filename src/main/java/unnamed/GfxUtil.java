/*
 * Static helpers for a MIDP lcdui game: random numbers, image loading with a path-keyed cache,
 * alpha fades on pixel arrays, digit-strip numbers, scrolling and wrapped text, and clip save and
 * restore. Scrolling text keeps its state in textOffset and lastText, and wrapped text keeps its
 * state in currentText, textY, textLines and lineTimer. Each of these resets when a different
 * string is passed, so two callers drawing different strings in turn reset each other every frame.
 * The clip fields form one saved slot: saveClip or setClipAndSave must run before restoreClip, and
 * a second save overwrites the first, as drawPanel shows.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GfxUtil {
    public static int textColor = 0x9faa53;
    //脚本从pak读取 / 碰撞检测开关
    public static boolean scriptsFromPak = true, collisionOn = true;
    //图片缓存
    public static Hashtable imageCache = new Hashtable();

    /**
     * One generator shared by randomInt and randomRange.
     */
    private static Random random = new Random();

    private static short textOffset = 0;// 滚动字幕滚动用的变量
    private static String lastText = "";//(上一次滑动显示的字符串)
    /**
     * Y of the first wrapped line; drawWrappedText lowers it one pixel at a time to scroll text
     * upward and resets it to the area top.
     */
    public static short textY = 0;
    public static String currentText = "";
    /**
     * Built by drawWrappedText in pairs: a line's text, then its anchor as a decimal string, so
     * the line count is size / 2.
     */
    public static Vector textLines;
    /**
     * Counts drawWrappedText calls since the last scroll step or reset.
     */
    public static short lineTimer = 0;
    /**
     * Number of lines drawn by the most recent drawWrappedText call.
     */
    public static byte lineCount = 0;
    //剪切区域
    private static short clipX = 0, clipY = 0, clipW = 0, clipH = 0;

    //随机
    public static int randomInt(int range) {
        // A range of 0 makes the modulo throw ArithmeticException.
        return Math.abs(random.nextInt()) % range;
    }
    //区间随机
    public static int randomRange(int min, int max) {
        // Adding one makes both ends inclusive, and the order of min and max does not matter:
        // randomRange(5, 2) is randomInt(4) + 2, giving 2 to 5.
        return randomInt(Math.abs(max - min) + 1) + Math.min(min, max);
    }
    //加载图片并预计缓存
    public static Image loadImageCached(String name) {
        Image image = null;
        // Keys are normalised to a leading slash, so "a.png" and "/a.png" share one cache entry.
        name = name.startsWith("/") ? name : "/" + name;
        if (imageCache.containsKey(name)) {
            image = (Image) imageCache.get(name);
        } else
            try {
                // A null load is not cached, so a missing image is tried again on every call.
                if ((image = loadImage(name)) != null)
                    imageCache.put(name, image);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        return image;
    }
    public static Image loadImage(String name) {
        Image image = null;
        name = name.startsWith("/") ? name : "/" + name;
        try {
            // The path names a resource in the application jar; a missing resource raises an
            // exception, which is printed before null is returned.
            image = Image.createImage(name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return image;
    }

    /**
     * Color should be a 24-bit RGB value. Transparent gives alpha 0, otherwise alpha is 255.
     */
    public static int[] createPixels(int w, int h, int color, boolean transparent) {
        int i = 0;
        int[] pixels = new int[w * h];
        for (i = 0; i < pixels.length; i++) {
            if (transparent) {
                pixels[i] = 0x00000000 + color;
            } else
                pixels[i] = 0xff000000 + color;
        }
        return pixels;
    }

    /**
     * Steps every pixel's alpha by dt toward 255 when out is true, or toward 0 otherwise, clamped
     * at the end. It then draws the array as a half-screen tile four times in a 2x2 grid from (x,
     * y), covering the whole screen. The return value is true while any pixel still changed, so a
     * caller can repeat until false. For example, alpha 250 with dt 10 fading out becomes 255 and
     * stops. pixels must hold at least (screenWidth / 2) * (screenHeight / 2) values. A null array
     * draws nothing and returns false.
     */
    public static boolean fadePixels(Graphics g, int[] pixels, int x, int y, int dt, boolean out) {
        //四片
        int w = GameController.screenWidth / 2;
        int h = GameController.screenHeight / 2;
        boolean changed = false;
        if (pixels != null) {
            int al = 0;
            int i;
            for (i = 0; i < pixels.length; i++) {
                al = pixels[i] & 0xff000000;
                // An unsigned shift keeps the top alpha bit from sign-extending, so opaque pixels
                // give 255 rather than -1.
                al >>>= 24;
                if (out) {
                    if (al < 255) {
                        al = al + dt > 255 ? 255 : al + dt;
                        // The old alpha byte is cleared before the new one is ORed in; ORing alone
                        // would mix the two values.
                        pixels[i] &= 0x00ffffff;
                        pixels[i] |= al << 24;
                        changed = true;
                    }
                } else {
                    if (al > 0) {
                        al = al - dt < 0 ? 0 : al - dt;
                        pixels[i] &= 0x00ffffff;
                        pixels[i] |= al << 24;
                        changed = true;
                    }
                }
            }

            for (i = 0; i < 2; i++) {
                g.drawRGB(pixels, 0, w, x + i * w, y, w, h, true);
                g.drawRGB(pixels, 0, w, x + i * w, y + h, w, h, true);
            }
        }
        return changed;
    }

    public static Image createAlphaImage(int width, int height, int color, int level) {
        int[] data = new int[width * height];
        int count = 0;
        for (count = 0; count < data.length; count++) {
            // level fills the alpha byte and color the low 24 bits. Level 128 with 0x000000 gives
            // 0x80000000, half-transparent black. Any bits above 24 in color would add into the
            // alpha.
            data[count] = (level << 24) + color;
        }
        return Image.createRGBImage(data, width, height, true);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int transform, int anchor) {
        // Goes through drawRegion so that a transform can be applied to the full image.
        drawImageRegion(g, image, x, y, 0, 0, image.getWidth(), image.getHeight(), transform, anchor);
    }

    public static void drawImageRegion(Graphics g, Image image, int x, int y, int rx, int ry, int w, int h, int transform, int anchor) {
        g.drawRegion(image, rx, ry, w, h, transform, x, y, anchor);
    }

    public static Sprite createSprite(String sheetName, String filename) {
        // Extensions are appended only when missing, so "hero" and "hero.sprite" name the same
        // sheet.
        if (!sheetName.endsWith(".sprite"))
            sheetName = sheetName + ".sprite";
        if (!filename.endsWith(".png"))
            filename = filename + ".png";
        return new Sprite(sheetName, filename);
    }

    /**
     * Num_width is half the total width. For example, 3 digits with w 8 and
     * spacing 2 give 15, so the first digit starts at x - 15.
     */
    public static void drawNumber(Graphics g, Image num, String text, int x, int y, int w, int h, int spacing, int anchor) {
        // Each character picks a cell of width w from a horizontal strip image, at offset (char -
        // '0') * w.
        char[] cs = text.toCharArray();
        int count = cs.length;
        int num_width = count * (w + spacing) / 2;
        int draw = 0;
        // Bottom-centred numbers are raised by one digit height and then laid out like top-centred
        // ones.
        if (anchor == (Graphics.BOTTOM | Graphics.HCENTER))
            y -= h;
        int digitX = 0;
        int idx = 0;
        for (int i = 0; i < count; i++) {
            digitX = 0;
            idx = 0;
            if (anchor == (Graphics.TOP | Graphics.LEFT)) {
                digitX = x + draw++ * (w + spacing);
                idx = i;
            } else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
                // Right-anchored numbers are laid out from the last character leftward, so the
                // right edge of the final digit sits at x. For "12" with x 100, w 8 and spacing 2,
                // '2' is drawn at 92 and '1' at 82.
                digitX = x - draw++ * (w + spacing) - w;
                idx = count - 1 - i;
            } else if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
                digitX = x + draw++ * (w + spacing) - num_width;
                idx = i;
            } else if (anchor == (Graphics.BOTTOM | Graphics.HCENTER)) {
                digitX = x + draw++ * (w + spacing) - num_width;
                idx = i;
            }
            drawDigit(g, num, cs[idx] - '0', digitX, y, w, h);
        }
    }

    private static void drawDigit(Graphics g, Image image, int digit, int x, int y, int w, int h) {
        // The callers pass char - '0', so '/', '-' and '+' (-1, -3, -5) all use strip cell 10 and
        // '%' (-11) uses cell 11.
        if (digit == -1 || digit == -3 || digit == -5)
            digit = 10;
        else if (digit == -11)
            digit = 11;
        g.drawRegion(image, digit * w, 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawScrollText(Graphics g, String text, int x, int y, int posx, int posy, int width, int height, int step, int color) {
        if (text == null || text.equals(""))
            return;
        if (!lastText.equals(text)) {
            textOffset = 0;
            lastText = text;
        }

        int textWidth = GameCanvas.smallFont.stringWidth(text);
        // Scrolling only advances when the text runs past the area's right edge.
        if (x + textWidth >= posx + width) {
            // With a negative step the text moves left by |step| per call.
            textOffset += step;
        }
        g.setColor(color);
        int drawX = x + textOffset;
        g.drawString(text, drawX, y, Graphics.TOP | Graphics.LEFT);

        // Once the text lies entirely left of posx, the offset jumps to posx + width, so the text
        // enters again from the right; it enters exactly at the right edge when x is 0.
        if (drawX < posx - textWidth)
            textOffset = (short) (posx + width);
    }

    public static void drawPanel(Graphics g, String text, int textPosx, int textPosy, int textAreaWidth, int textAreaHeight, int color) {
        saveClip(g);
        setClipAndSave(g, textPosx, textPosy, textAreaWidth, textAreaHeight);
        drawWrappedText(g, text, textPosx + 5, textPosy, textAreaWidth, textAreaHeight, Graphics.TOP | Graphics.LEFT, color);
        restoreClip(g);
    }

    public static final void drawWrappedText(Graphics g, String text, int limitX, int limitY, int limitWidth, int limitHeight, int anchor, int color) {
        int sx = 0, sy = 0, baseAnchor = anchor;
        if (text == null)
            return;
        if (limitWidth < 0)
            limitWidth = 100;
        if (limitHeight < 0)
            limitHeight = 50;

        // The line layout is built only when the string changes. Calling again with the same text
        // but a different limitWidth keeps the old lines.
        if (!currentText.equals(text)) {
            textY = (short) (limitY);
            currentText = text;
            lineTimer = 0;
            textLines = null;
        }
        sx = limitX;
        sy = limitY;
        // Lines anchored at the horizontal centre are drawn at the middle of the area.
        int centerX = limitX + limitWidth / 2;
        int textLen = text.length();
        int sHeight = GameCanvas.fontHeight + 1;
        int letter = 0;
        int start = 0;
        int lineY = 0;
        int lastLineFits = 0;
        int h = 0;
        lineY = textY;
        int lineWidth = 0;
        lineCount = 0;
        if (textLines == null) {
            textLines = new Vector();
            for (letter = 0; letter < textLen; letter++) {
                boolean newLine = false;
                String word = "";
                // A two-character marker is recognised only when it starts before the last two
                // characters. "/n" forces a line break, and "/m" forces a break and centres the
                // lines after it. A marker at the very end is drawn literally.
                if (letter < textLen - 2) {
                    word = text.substring(letter, letter + 2);
                    if (word.equals("/n")) {
                        textLines.addElement(text.substring(start, letter));
                        textLines.addElement(anchor + "");
                        newLine = true;
                    }
                    if (word.equals("/m")) {
                        textLines.addElement(text.substring(start, letter));
                        textLines.addElement(anchor + "");
                        newLine = true;
                        anchor = Graphics.TOP | Graphics.HCENTER;
                    }
                    if (newLine) {
                        // Skips the marker so that it is never drawn.
                        letter += 2;
                        start = letter;
                        // The new line starts empty; its first character is added below.
                        lineWidth = 0;
                    }
                }
                lineWidth += GameCanvas.smallFont.stringWidth(text.substring(letter, letter + 1));
                // The character that brings the running width to limitWidth begins the next line.
                // With 6-pixel characters and limitWidth 30, the fifth character reaches 30, so
                // the first four are emitted and the next line starts at width 6.
                if (lineWidth >= limitWidth) {
                    textLines.addElement(text.substring(start, letter));
                    textLines.addElement(anchor + "");
                    start = letter;
                    lineWidth = GameCanvas.smallFont.stringWidth(text.substring(letter, letter + 1));
                    // The centring started by "/m" lasts only until the next wrap caused by width.
                    anchor = baseAnchor;
                }
                // The last character closes the final line. Empty text adds no lines and draws
                // nothing.
                if (letter == textLen - 1) {
                    textLines.addElement(text.substring(start, textLen));
                    textLines.addElement(anchor + "");
                }
            }
        }
        if (textLines != null) {
            int size = textLines.size();
            for (int line = 0; line < size; line += 2) {
                g.setColor(color);
                int lineAnchor = Integer.parseInt((String) textLines.elementAt(line + 1));
                g.drawString((String) textLines.elementAt(line), (lineAnchor & Graphics.HCENTER) != 0 ? centerX : sx, lineY, lineAnchor);
                lineCount++;
                // h counts only lines at or below the area top, so it shrinks as the text scrolls
                // up.
                if (lineY >= sy) {
                    h += sHeight;
                }
                if (line == size - 2)
                    if (lineY + sHeight <= sy + limitHeight - 2) {
                        lastLineFits = 1;
                    }
                lineY += sHeight;
            }
        }
        // When content is taller than the area and the last line is not yet visible, textY moves
        // up one pixel per call after 20 calls. Content no taller than the area returns to the top
        // after 40.
        lineTimer++;
        if ((h + sHeight * 2) > limitHeight && lastLineFits == 0
                && lineTimer > 20) {

            textY--;
            // Holding the timer at 20 keeps scrolling at one pixel per call. Once the last line
            // fits, h is no more than the area height, so about 21 more calls pass the 40 limit
            // and jump back to the top, and long text loops.
            lineTimer = 20;
        } else if (!(h > limitHeight)
                && lineTimer > 40) {
            textY = (short) (sy);
            lineTimer = 0;
        }
    }

    public static void setClipSize(int clipW, int clipH) {
        // Changes only the saved size; the next restoreClip uses it with the saved x and y.
        GfxUtil.clipW = (short) clipW;
        GfxUtil.clipH = (short) clipH;
    }

    public static void saveClip(Graphics g) {
        // One saved slot, stored as short; a later save replaces it.
        clipX = (short) g.getClipX();
        clipY = (short) g.getClipY();
        clipW = (short) g.getClipWidth();
        clipH = (short) g.getClipHeight();
    }

    public static void setClipAndSave(Graphics g, int x, int y, int w, int h) {
        clipX = (short) g.getClipX();
        clipY = (short) g.getClipY();
        clipW = (short) g.getClipWidth();
        clipH = (short) g.getClipHeight();
        g.setClip(x, y, w, h);
    }

    public static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawShadowText(Graphics g, String str, int x, int y, int anchor, int fontColor, int shadowColor) {
        g.setColor(shadowColor);
        // The shadow is drawn first and one pixel lower, so the main text covers all of it except
        // its bottom edge.
        g.drawString(str, x, y + 1, anchor);
        g.setColor(fontColor);
        g.drawString(str, x, y, anchor);
    }

    public static void fillCircle(Graphics g, int x, int y, int r, int start, int arcAngle) {
        // The arc's bounding square is centred on (x, y). Angles are in degrees, so 0 and 360 fill
        // a whole disc.
        g.fillArc(x - r, y - r, r * 2, r * 2, start, arcAngle);
    }

    /**
     * Separators are dropped and empty pieces are skipped. "a,,b," split on ',' gives {"a", "b"}.
     * Null input, or input with no pieces such as "" or ",,", returns null.
     */
    public static String[] splitString(String input, char c) {
        if (input == null)
            return null;
        Vector slices = new Vector();
        int start = 0;
        int len = input.length();
        String text = null;
        for (int i = 0; i < len; ++i) {
            if (input.charAt(i) == c) {
                if (i - start >= 1) {
                    text = input.substring(start, i);
                    slices.addElement(text);
                }
                start = i + 1;
            } else if (i == len - 1) {
                text = input.substring(start, len);
                slices.addElement(text);
            }
        }
        int size = slices.size();
        if (size == 0)
            return null;
        String[] ret = new String[size];
        for (int i = 0; i < size; ++i) {
            ret[i] = (String) slices.elementAt(i);
        }
        return ret;
    }

    /**
     * Widths are measured in GameCanvas.smallFont; an empty array gives 0.
     */
    public static int maxStringWidth(String[] texts) {
        int count = 0;
        int max = 0;
        int current = 0;
        for (count = 0; count < texts.length; count++) {
            current = GameCanvas.smallFont.stringWidth(texts[count]);
            if (current > max)
                max = current;
        }
        return max;
    }

    /**
     * Appends the lines to list. The two characters "/n" force a break and are removed, and the
     * character that brings the width to maxWidth starts a new line. Null text or a null list adds
     * nothing.
     */
    public static void wrapText(String text, int maxWidth, Vector list) {
        if (list == null)
            return;
        if (text == null)
            return;
        char[] data = text.toCharArray();
        int len = 0;
        int end = 0;
        int start = 0;
        for (end = 0; end < data.length; end++) {
            //强制换行
            if (end > 0 && data[end - 1] == '/' && data[end] == 'n') {
                list.addElement(new String(data, start, end - 1 - start));
                start = end + 1;
                len = 0;
            } else {
                len += GameCanvas.smallFont.charWidth(data[end]);
                if (len >= maxWidth) {
                    list.addElement(new String(data, start, end - start));
                    start = end;
                    len = 0;
                }
            }
        }
        // Adds any text left after the last break. Text that ends exactly at a break adds no empty
        // line.
        if (start <= data.length - 1) {
            list.addElement(new String(data, start, data.length - start));
        }
    }


    public static InputStream getResourceStream(String filename) {
        // Loads through the String class, so a name with a leading slash is looked up from the jar
        // root, as loadImage does; a missing resource gives null.
        return "".getClass().getResourceAsStream(filename);
    }



    static short maxSize = 1024;


}
