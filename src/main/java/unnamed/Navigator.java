package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.arkanoid.ArkanoidGame;

// row showing a coin amount and an optional second amount, each with its icon
public final class Navigator extends Displayable {

    /**
     * Widths here must match the steps in paintContent: icon, 1 px gap, count, then a 5 px gap,
     * second icon and a 1 - 3 = -2 px gap before the second text.
     */
    public Navigator(ArkanoidGame midlet, GameHost host, int coins, int price) {
        super(host, AlertDialog.defaultWidth(), -1);
        this.game = midlet;
        font = this.game.font;
        coinIcons = ArkanoidGame.loadImageStrip("shopCoins", 2);
        countText = coins + "";
        // A zero or negative price shows no second amount.
        bonusText = (price > 0 ? price + "" : null);
        iconWidth = coinIcons[0].getWidth();
        countWidth = midlet.font.stringWidth(countText);
        int w2 = iconWidth + 1 + countWidth;
        int w3 = (bonusText != null ? 5 + iconWidth + 1 - 3 + midlet.font.stringWidth(bonusText) : 0);
        textX = (width - (w2 + w3)) >> 1;
        // Three pixels of padding above and below, matching the y of 3 used when drawing.
        height = Math.max(coinIcons[0].getHeight(), font.lineHeight) + 6;
    }

    private String bonusText;

    private String countText;

    private Image[] coinIcons;

    private BitmapFont font;

    private int textX;

    private int iconWidth;

    private int countWidth;


    private final ArkanoidGame game;

    public final boolean paintContent() {
        int x = textX;
        graphics.drawImage(coinIcons[0], x, 3, Graphics.TOP | Graphics.LEFT);
        x += (iconWidth + 1);
        font.drawText(graphics, countText, x, 3, 0);
        x += countWidth;
        if (bonusText != null) {
            x += 5;
            graphics.drawImage(coinIcons[1], x, 3, Graphics.TOP | Graphics.LEFT);
            x += (iconWidth + 1 - 3);
            font.drawText(graphics, bonusText, x, 3, 0);
        }

        return true;
    }
}
