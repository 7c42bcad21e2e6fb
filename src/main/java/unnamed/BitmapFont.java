package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font drawn from a glyph sheet: one row of equal cells, one per character of CHARS.
 */
public final class BitmapFont {

    /** Printable ASCII, then the Polish letters the texts use. */
    private static final String CHARS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`"
            + "abcdefghijklmnopqrstuvwxyz{|}~\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c"
            + "\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b";

    public final Image image;
    public final int charGap;
    public final int lineGap;
    /** Glyph height. */
    public final int height;
    public final int lineHeight;
    private final int cellWidth;

    public BitmapFont(Image glyphs, int charGap, int lineGap) {
        this.image = glyphs;
        this.charGap = charGap;
        this.lineGap = lineGap;
        // Integer division over the 113 characters of CHARS: a 1130-px sheet gives 10-px cells,
        // and any pixels left over at the right are never drawn.
        this.cellWidth = glyphs.getWidth() / CHARS.length();
        this.height = glyphs.getHeight();
        this.lineHeight = height + lineGap;
    }

    /**
     * Every character has the same advance, so c is not used.
     */
    public int charWidth(char c) {
        return cellWidth + charGap;
    }

    public int stringWidth(String s) {
        // Monospaced. With 10-px cells and a gap of 1, "abc" is 33 px wide.
        return s.length() * (cellWidth + charGap);
    }

    /** Anchor 0 left, 1 right (x is the right edge), 2 centred. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (anchor == 1) {
            x -= stringWidth(s);
        } else if (anchor == 2) {
            // Halving rounds down, so an odd width puts the text half a pixel left of centre.
            x -= stringWidth(s) / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cell = CHARS.indexOf(c);
            if (cell < 0) {
                // Characters missing from CHARS are drawn as '?' but still take one cell's width.
                cell = CHARS.indexOf('?');
            }
            // the space cell is blank
            if (c != ' ') {
                g.drawRegion(image, cell * cellWidth, 0, cellWidth, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(c);
        }
    }
}
