/*
 * Draws a centred row with a coin icon and amount, then, when the second amount is positive, a
 * second icon and that amount. The constructor measures the row once so paintContent only draws at
 * fixed offsets, and paintContent always returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.arkanoid.ArkanoidGame;

// row showing a coin amount and an optional second amount, each with its icon
public final class Navigator extends Displayable {

    public Navigator(ArkanoidGame midlet, GameHost host, int coins, int diamonds) {
        super(host, AlertDialog.defaultWidth(), -1);
        this.game = midlet;
        font = this.game.font;
        coinIcons = ArkanoidGame.loadImageStrip("shopCoins", 2);
        coinsText = coins + "";
        // A zero or negative diamond amount shows no second amount.
        diamondsText = (diamonds > 0 ? diamonds + "" : null);
        iconWidth = coinIcons[0].getWidth();
        countWidth = midlet.font.stringWidth(coinsText);
        int coinsWidth = iconWidth + 1 + countWidth;
        // The second group is a 5-pixel gap, the icon, 1 pixel, and its text pulled back 3 pixels
        // toward the icon.
        int diamondsWidth = (diamondsText != null ? 5 + iconWidth + 1 - 3 + midlet.font.stringWidth(diamondsText) : 0);
        // Centres the whole row: width 192 and a row of 100 give x 46.
        textX = (width - (coinsWidth + diamondsWidth)) >> 1;
        height = Math.max(coinIcons[0].getHeight(), font.lineHeight) + 6;
    }

    private String diamondsText;

    private String coinsText;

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
        font.drawText(graphics, coinsText, x, 3, 0);
        x += countWidth;
        if (diamondsText != null) {
            x += 5;
            graphics.drawImage(coinIcons[1], x, 3, Graphics.TOP | Graphics.LEFT);
            x += (iconWidth + 1 - 3);
            font.drawText(graphics, diamondsText, x, 3, 0);
        }

        return true;
    }
}
