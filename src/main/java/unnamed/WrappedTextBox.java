/*
 * Splits a text into lines that fit a pixel width with a bitmap font and draws one per row, each
 * row 130% of the font height with the glyphs centred vertically. Wrapping happens once in the
 * constructor; painting redraws only rows inside the clip area and can align them to the right
 * edge.
 */
package unnamed;

import java.util.Vector;

public final class WrappedTextBox extends Displayable {
   private BitmapFont activeFont;
   private BitmapFont font;
   private final int lineHeight;
   private final int lineOffset;
   private final String[] lines;
   /**
    * Background fill colour; negative means no fill.
    */
   private int highlightColor = -1;
   /**
    * 1 draws from the right edge; the value is also passed on to drawText.
    */
   public int alignment = 0;

   private WrappedTextBox(GameHost display, int x, int y, int width, String[] lines, BitmapFont font) {
      // One row height per line: a 10-pixel font gives 13-pixel rows, so 4 lines are 52 pixels
      // tall.
      super(display, x, y, width, font.height * 130 / 100 * lines.length);
      this.font = font;
      this.activeFont = font;
      this.lineHeight = this.activeFont.height * 130 / 100;
      // The shift applies to the difference, giving half the spare row space: (13-10)>>1 = 1.
      this.lineOffset = this.lineHeight - this.activeFont.height >> 1;
      this.lines = lines;
   }

   public WrappedTextBox(GameHost display, int x, int y, int width, String text, BitmapFont font) {
      this(display, x, y, width, wrapText(width, text, font), font);
   }

   public final boolean paintContent() {
      // Switching fonts forces a full redraw.
      if(this.activeFont != this.font) {
         this.activeFont = this.font;
         this.needsRedraw = true;
      }

      if(this.needsRedraw) {
         if(this.highlightColor >= 0) {
            this.graphics.setColor(this.highlightColor);
            this.graphics.fillRect(0, 0, this.width, this.height);
         }

         int clipY = this.graphics.getClipY();
         int clipHeight = this.graphics.getClipHeight();
         int x = this.alignment == 1?this.width:0;
         int line = 0;
         int y = 0;

         while(line < this.lines.length) {
            // Rows above the clip and empty rows are skipped but still advance y.
            if(y + this.lineHeight >= clipY && this.lines[line].length() != 0) {
               // lines below the clip area need no drawing
               if(y > clipY + clipHeight) {
                  return false;
               }

               this.activeFont.drawText(this.graphics, this.lines[line], x, y + this.lineOffset, this.alignment);
            }

            ++line;
            y += this.lineHeight;
         }
      }

      return false;
   }

   /**
    * Greedy wrap: a line is cut once the next character would make its width reach or exceed the
    * limit, at its last space if it has one, else before that character. Carriage returns are
    * dropped, newlines always cut, and the space at a cut is discarded.
    */
   private static String[] wrapText(int width, String text, BitmapFont font) {
      StringBuffer current = new StringBuffer("");
      Vector result = new Vector();
      int lineWidth = 0;
      int lastSpace = -1;

      int i;
      for(i = 0; i < text.length(); ++i) {
         boolean append = true;
         char ch;
         if((ch = text.charAt(i)) == ' ') {
            lastSpace = i;
         } else if(ch == '\r') {
            continue;
         }

         if(ch == '\n' || lineWidth + font.charWidth(ch) >= width) {
            // break at the last space of the line when there is one
            if(lastSpace != -1 && ch != '\n') {
               // Drops the characters after the space and rescans from it: for "ab cd" overflowing
               // at 'd' (i=4, lastSpace=2), "ab c" loses 2 characters to "ab", and the scan
               // resumes at 'c'.
               current.delete(current.length() - (i - lastSpace), current.length());
               i = lastSpace;
               ch = text.charAt(i);
            }

            result.addElement(current.toString());
            current.delete(0, current.length());
            lineWidth = 0;
            if(ch == '\n' || ch == ' ') {
               append = false;
            }

            lastSpace = -1;
         }

         if(append) {
            lineWidth += font.charWidth(ch);
            current.append(ch);
         }
      }

      // Keeps the last partial line; an empty text gives no lines.
      if(current.length() > 0) {
         result.addElement(current.toString());
      }

      String[] wrapped = new String[result.size()];

      for(i = 0; i < result.size(); ++i) {
         wrapped[i] = (String)result.elementAt(i);
      }

      return wrapped;
   }
}
