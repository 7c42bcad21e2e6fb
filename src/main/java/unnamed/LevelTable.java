/*
 * Shows the upgrade screen and handles buying upgrades. paintContent draws the two balances, a
 * framed list of the six items with each one's level and next price, and two buttons. canHandle
 * moves the selection, buys an item or switches screens. A purchase takes the price from
 * ArkanoidGame.score or ArkanoidGame.coins, raises ArkanoidGame.bonusCounts, completes the
 * matching missions and saves the "ARKANOID" store. When the balance is too low, dialogs 22 and 23
 * lead to the paid offers 24 and 25, and onVisibilityChanged adds whatever was paid for.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.calmetix.arkanoid.ArkanoidGame;

/**
 * The upgrade screen: six items bought level by level with coins (ArkanoidGame.score) or
 * diamonds (ArkanoidGame.coins). The soft keys lead to the shop and on to the map.
 */
public final class LevelTable extends Displayable {

    /** Per item (ArkanoidGame.bonusCounts[i]) the value each level gives; level 0 is not bought. */
    public static int[][] rows = {
        {0, 1, 2, 3, 4, 5},
        {0, 1, 2, 3, 4, 5},
        {0, 5000, 10000, 15000, 20000, 30000},
        {0, 1, 2, 3, 4, 5},
        {0, 5, 10, 15, 20, 30},
        {0, 3000, 6000, 9000, 12000, 15000}};

    /**
     * Index i matches ArkanoidGame.bonusCounts[i] and rows[i]; NAMES.length sets the row count and
     * the wrap-around of the selection.
     */
    private static final String[] NAMES = {"Hull", "Extra balls", "Shield", "Engine", "Bonus drops", "Guns"};

    /** Price of levels 1 to 5: the first three in coins, the last two in diamonds. */
    private static final int[] PRICES = {1000, 3000, 6000, 5, 10};
    /**
     * A purchase that brings an item to level 4 or 5 is paid in diamonds. For example, an item at
     * level 3 costs PRICES[3] = 5 diamonds.
     */
    private static final int DIAMOND_LEVEL = 4;
    /**
     * An item at this level shows MAX and cannot be bought, so PRICES is only indexed from 0 to 4.
     */
    private static final int TOP_LEVEL = 5;

    private final ArkanoidGame game;
    private final BitmapFont font;
    private Image background;
    private Image topBar;
    private Image selector;
    private final Image[] coinImages;
    private int selected;
    private final int buttonWidth;
    private final int listX;
    private final int listWidth;
    private final int rowSpacing;

    public LevelTable(GameHost display, ArkanoidGame game) {
        super(display, 240, 320);
        this.game = game;
        font = game.font;
        background = ArkanoidGame.loadImage("shopBck");
        topBar = ArkanoidGame.loadImage("shopTop");
        selector = ArkanoidGame.loadImage("menuSel");
        coinImages = ArkanoidGame.loadImageStrip("shopCoins", 2);
        ArkanoidGame.loadBanner("db");
        ArkanoidGame.loadFrames("chrome");
        // Both bottom buttons share this width: the wider of the two labels plus 20 px of padding.
        buttonWidth = Math.max(font.stringWidth("Shop"), font.stringWidth("Next")) + 20;
        listWidth = width - 30;
        listX = (width - listWidth) / 2;
        // The banner count is NAMES.length + 1 so the bottom button row is included. With 20 px
        // banners this gives (320 - 100 - 140) / 6 = 13 px between rows.
        rowSpacing = (height - 40 - 60 - ArkanoidGame.bannerHeights[0] * (NAMES.length + 1)) / NAMES.length;
    }

    /**
     * setState calls this on the screen it leaves, which frees the banner, the frames and the
     * images the constructor loaded.
     */
    public final void reset() {
        ArkanoidGame.releaseBanner();
        ArkanoidGame.releaseFrames();
        background = null;
        topBar = null;
        selector = null;
    }

    /** The first visit shows the shop intro. */
    public final boolean activate(Object token) {
        boolean result = super.activate(token);
        // setState queues ACTIVATE with WAKE_TOKEN, so the intro opens on entering this screen.
        // Answering dialog 14 clears vibrationOn, so the intro only appears until it has been
        // answered once.
        if (token == WAKE_TOKEN && ArkanoidGame.vibrationOn) {
            game.showDialog(14, null);
        }
        return result;
    }

    /** Completes the active upgrade missions that hold. */
    public static void completeUpgradeMissions() {
        // Starting at TOP_LEVEL makes lowest the smallest item level, capped at 5. For counts
        // {1,2,5,0,3,4}, lowest is 0 and anyTop is true.
        int lowest = TOP_LEVEL;
        boolean anyTop = false;
        for (int i = 0; i < ArkanoidGame.bonusCounts.length; i++) {
            lowest = Math.min(lowest, ArkanoidGame.bonusCounts[i]);
            anyTop |= ArkanoidGame.bonusCounts[i] >= TOP_LEVEL;
        }
        complete(11, lowest >= 1);
        complete(25, lowest >= 2);
        complete(46, lowest >= 4);
        complete(36, anyTop);
        complete(58, ArkanoidGame.bonusCounts[1] >= TOP_LEVEL);
    }

    private static void complete(int mission, boolean holds) {
        // A mission is only marked while it is active, so calling this again for a mission that
        // already holds does nothing more.
        if (holds && TaskScreen.isActiveMission(mission)) {
            TaskScreen.markCompleted(mission);
        }
    }

    public final boolean canHandle(int action, int keyCode) {
        // Only presses (action 0) count; releases (1) and repeats (2) are ignored.
        if (action != 0) {
            return false;
        }
        switch (keyCode) {
            case -1:
                // Adding NAMES.length - 1 keeps the remainder non-negative, so Up from row 0 wraps
                // to row 5.
                selected = (selected + NAMES.length - 1) % NAMES.length;
                break;
            case -2:
                selected = (selected + 1) % NAMES.length;
                break;
            case -5:
                buy();
                break;
            case -6:
                // This is set before setState, because setState copies display.screenMode into the
                // next screen's effectData.
                host.screenMode = 0;
                game.setState(105);
                break;
            case -7:
                host.screenMode = 3;
                game.setState(104);
                break;
            default:
                break;
        }
        return false;
    }

    /** Buys the next level of the selected item, or offers more coins or diamonds. */
    private void buy() {
        int level = ArkanoidGame.bonusCounts[selected];
        if (level >= TOP_LEVEL) {
            return;
        }
        int price = PRICES[level];
        boolean diamonds = level + 1 >= DIAMOND_LEVEL;
        // A short balance opens dialog 22 for coins or 23 for diamonds, and nothing is charged.
        if ((diamonds ? ArkanoidGame.coins : ArkanoidGame.score) < price) {
            game.showDialog(diamonds ? 23 : 22, null);
            return;
        }
        if (diamonds) {
            ArkanoidGame.coins -= price;
        } else {
            ArkanoidGame.score -= price;
        }
        // Worked case: the item is at level 2 and score is 7000. The price is 6000 coins because
        // level 3 is below DIAMOND_LEVEL, so score drops to 1000 and the item reaches level 3.
        ArkanoidGame.bonusCounts[selected]++;
        if (TaskScreen.isActiveMission(3)) {
            TaskScreen.markCompleted(3);
        }
        completeUpgradeMissions();
        // The new balance and level are only kept once this write succeeds.
        game.tryWriteRecords("ARKANOID");
    }

    public final void onMessage(Object message) {
        // A message that arrives when no dialog is open is ignored.
        if (game.dialog == null) {
            return;
        }
        int choice = game.dialog.getSelected();
        switch (game.dialog.kind) {
            case 14:
                ArkanoidGame.vibrationOn = false;
                game.tryWriteRecords("ARKANOID");
                game.dismissDialog();
                break;
            case 22:
            case 23: {
                int more = game.dialog.kind == 22 ? 24 : 25;
                game.dismissDialog();
                // Choice 0 accepts, and opens dialog 24 (coin packs) after 22 or dialog 25
                // (diamond packs) after 23.
                if (choice == 0) {
                    game.showDialog(more, null);
                }
                break;
            }
            case 24:
            case 25:
                // the options run from the largest amount down: codes 5, 4, 3 or 8, 7, 6
                if (choice < 3) {
                    game.requestAction((game.dialog.kind == 24 ? 5 : 8) - choice);
                } else {
                    game.dismissDialog();
                }
                break;
            default:
                game.dismissDialog();
                break;
        }
    }

    /** The result of a payment asked in dialog 24 or 25. */
    public final void onVisibilityChanged(boolean paid) {
        game.dismissDialog();
        // Codes 3 to 5 add to score and codes 6 to 8 add to coins, both with
        // ShopScreen.bonusValues[code - 3]. For example, code 7 adds bonusValues[4] diamonds. An
        // unpaid request only closes the dialog.
        int code = ArkanoidGame.requestCode;
        if (paid && code >= 3 && code <= 8) {
            if (code < 6) {
                ArkanoidGame.addScore(ShopScreen.bonusValues[code - 3]);
            } else {
                ArkanoidGame.addCoins(ShopScreen.bonusValues[code - 3]);
            }
            game.tryWriteRecords("ARKANOID");
        }
    }

    public final boolean paintContent() {
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
        // This centres the text and the coin icons vertically in the 20 px top bar, which starts 4
        // px down.
        int textY = 4 + (20 - font.height) / 2;
        int coinY = 4 + (20 - coinImages[0].getHeight()) / 2;
        graphics.drawImage(coinImages[0], 8, coinY, Graphics.TOP | Graphics.LEFT);
        font.drawText(graphics, Integer.toString(ArkanoidGame.score), 9 + coinImages[0].getWidth(), textY, 0);
        graphics.drawImage(coinImages[1], 130, coinY, Graphics.TOP | Graphics.LEFT);
        font.drawText(graphics, Integer.toString(ArkanoidGame.coins), 131 + coinImages[1].getWidth(), textY, 0);

        saveClip();
        graphics.translate(7, 40);
        // The frame starts at (7, 40) and stops 10 + 28 px short of the bottom, which is 242 px
        // tall on a 320 px screen.
        ArkanoidGame.drawFrame(graphics, 2, width - 14, height - 40 - 10 - 28);
        restoreClip();

        int y = 60;
        int bannerHeight = ArkanoidGame.bannerHeights[0];
        for (int i = 0; i < NAMES.length; i++) {
            int level = ArkanoidGame.bonusCounts[i];
            ArkanoidGame.drawBanner(graphics, font, listX, y, null, listWidth);
            int rowTextY = y + ((bannerHeight - font.height) >> 1);
            font.drawText(graphics, NAMES[i] + " " + level, listX + 10, rowTextY, 0);
            if (level < TOP_LEVEL) {
                // The icon follows the same diamond rule as buy, so the price shown is in the
                // currency that will be charged.
                Image coin = coinImages[level + 1 >= DIAMOND_LEVEL ? 1 : 0];
                graphics.drawImage(coin, listX + listWidth - 10, y + bannerHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
                // Right-anchored (anchor 1), so the number ends 2 px to the left of the icon.
                font.drawText(graphics, Integer.toString(PRICES[level]), listX + listWidth - 12 - coin.getWidth(),
                        rowTextY, 1);
            } else {
                font.drawText(graphics, "MAX", listX + listWidth - 10, rowTextY, 1);
            }
            if (selected == i) {
                graphics.drawImage(selector, listX - 6, y + 2, Graphics.TOP | Graphics.LEFT);
                // The mirrored copy frames the selected row from the right side.
                graphics.drawRegion(selector, 0, 0, selector.getWidth(), selector.getHeight(), Sprite.TRANS_MIRROR, listX + listWidth + 6,
                        y + 2, Graphics.TOP | Graphics.RIGHT);
            }
            y += bannerHeight + rowSpacing;
        }

        // The left button, Shop, matches key -6 (state 105), and the right button, Next, matches
        // key -7 (state 104) in canHandle.
        ArkanoidGame.drawBanner(graphics, font, 3, height - 1 - bannerHeight, "Shop", buttonWidth);
        ArkanoidGame.drawBanner(graphics, font, width - buttonWidth - 3, height - 1 - bannerHeight, "Next", buttonWidth);
        return true;
    }
}
