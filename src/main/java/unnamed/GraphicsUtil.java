package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class GraphicsUtil {
   /**
    * Edges that only touch count as overlapping because of <=. For example, (0,0,10,10) and
    * (10,0,5,5) give true. Any zero width or height returns false.
    */
   public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      if (w1 != 0 && h1 != 0 && w2 != 0 && h2 != 0) {
         return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
      } else {
         return false;
      }
   }

   // Splits text into lines; the first line may be firstWidth wide, every later one nextWidth.
   public static void wrapText(String text, Font font, int firstWidth, int nextWidth, Vector outLines) {
      char[] chars = text.toCharArray();
      int lineStart = 0;
      int lastSpaceIndex = -1;
      int lastSpaceWidth = 0;
      int currentWidth = 0;

      for (int i = 0; i < chars.length; i++) {
         char ch = chars[i];
         currentWidth += font.charWidth(ch);
         // The newline's width was added but is dropped by the reset. Every line after it is
         // limited to nextWidth.
         if (ch == '\n') {
            outLines.addElement(new String(chars, lineStart, i - lineStart));
            lineStart = i + 1;
            lastSpaceIndex = -1;
            currentWidth = 0;
            firstWidth = nextWidth;
         } else if (currentWidth >= firstWidth && i > lineStart) {
            if (lastSpaceIndex == -1) {
               // There is no space to break at, so the line ends before the overflowing char,
               // which is revisited to start the next line and has its width re-added then. A
               // line always keeps at least one char.
               outLines.addElement(new String(chars, lineStart, i - lineStart));
               lineStart = i;
               currentWidth = 0;
               i--;
            } else {
               // Break at the last space and drop the space itself. Removing the width up to and
               // including it leaves only the carried-over text's width.
               currentWidth -= lastSpaceWidth;
               outLines.addElement(new String(chars, lineStart, lastSpaceIndex - lineStart));
               lineStart = lastSpaceIndex + 1;
               lastSpaceIndex = -1;
            }

            firstWidth = nextWidth;
         } else if (ch == ' ' || ch == '\t') {
            lastSpaceIndex = i;
            lastSpaceWidth = currentWidth;
         }
      }

      // The remainder is always added, so empty text gives one empty line and a trailing newline
      // gives a trailing empty line.
      outLines.addElement(new String(chars, lineStart, chars.length - lineStart));
   }
}
