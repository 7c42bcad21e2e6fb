package unnamed;

import pl.calmetix.arkanoid.ArkanoidGame;

/**
 * The framed tutorial box of the game screen: wrapped text above a banner button.
 */
public final class MessageBox {
    private static final int PADDING = 8;

    /** Where the box is. */
    public final int offsetX;
    public final int offsetY;
    /** Width and height of the frame. */
    public final int width;
    public final int height;
    public final WrappedTextBox content;
    public final BitmapFont labelFont;
    public final String label;
    public final int labelX;
    public final int labelY;
    public final int labelWidth;

    public MessageBox(GameHost host, String text, int x, int y, int width, BitmapFont textFont, String label,
            BitmapFont labelFont) {
        this.offsetX = x;
        this.offsetY = y;
        // The text sits PADDING in from the frame's left and top, so a 200 px frame leaves 184 px
        // for it.
        this.content = new WrappedTextBox(host, PADDING, PADDING, width - 2 * PADDING, text, textFont);
        this.labelFont = labelFont;
        this.label = label;
        this.labelWidth = labelFont.stringWidth(label) + 20;
        // Centres the label inside the frame; a label wider than the frame gives a negative
        // labelX.
        this.labelX = (width - labelWidth) / 2;
        this.labelY = PADDING + content.height + PADDING;
        this.width = width;
        // The label's place must be known first: the frame ends one PADDING below a banner of
        // bannerHeights[0].
        this.height = labelY + ArkanoidGame.bannerHeights[0] + PADDING;
    }
}
