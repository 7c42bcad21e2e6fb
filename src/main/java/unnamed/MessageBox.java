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
    public final int x;
    public final int y;
    public final WrappedTextBox content;
    public final BitmapFont font;
    public final String label;
    public final int textX;
    public final int textY;
    public final int textWidth;

    public MessageBox(GameHost host, String text, int x, int y, int width, BitmapFont textFont, String label,
            BitmapFont labelFont) {
        this.offsetX = x;
        this.offsetY = y;
        this.content = new WrappedTextBox(host, PADDING, PADDING, width - 2 * PADDING, text, textFont);
        this.font = labelFont;
        this.label = label;
        this.textWidth = labelFont.stringWidth(label) + 20;
        this.textX = (width - textWidth) / 2;
        this.textY = PADDING + content.height + PADDING;
        this.x = width;
        this.y = textY + ArkanoidGame.bannerHeights[0] + PADDING;
    }
}
