package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.calmetix.arkanoid.ArkanoidGame;

public final class ShopScreen extends Displayable {
 /**
  * The first three entries are score amounts and the last three are coin amounts. Row i maps to
  * request code 3+i and uses coin icon 0 for i<3 and icon 1 otherwise.
  */
 public static final int[] bonusValues = {15000, 40000, 100000, 15, 40, 100};
 private final String[] bonusLabels;

 private Image background;
 private Image selector;
 private Image topBar;

 // currently selected row
 private int selected = 2;

 // coin icons for the two currencies
 private final Image[] coinImages;

 // UI parameters
 private final BitmapFont smallFont;
 private final BitmapFont font;
 private final BitmapFont listFont;
 private int buttonWidth; // Back/Add button width
 private final int coinY; // y-position for all coin icons
 private final int textY; // y-position for all coin amount texts
 private final int leftTextX, rightCoinX, rightTextX;
 private String coinsText, diamondsText;
 private final int panelWidth, panelHeight;
 private ArkanoidGame game;
 private final int listX;

 private int listWidth;

 private final int rowSpacing;

 public ShopScreen(GameHost display, ArkanoidGame arkanoidGame) {
  super(display, 240, 320);
  game = arkanoidGame;
  font = this.smallFont = arkanoidGame.font;
  listFont = arkanoidGame.font;
  ArkanoidGame.loadBanner("db");

  // button width fits the wider of "Back" and "Add"
  if (smallFont.stringWidth("Back") > smallFont.stringWidth("Add")) {
   buttonWidth = smallFont.stringWidth("Back") + 20;
  } else {
   buttonWidth = smallFont.stringWidth("Add") + 20;
  }

  // load coin icons
  coinImages = ArkanoidGame.loadImageStrip("shopCoins", 2);
  int w = coinImages[0].getWidth();
  // The two readouts share 126 px. The right coin starts half the remaining space after the left
  // text.
  int space = 126 - w - 2;
  int gap = space / 2;

  // compute coin/text X positions
  leftTextX = 8 + w + 1;
  rightCoinX = leftTextX + gap;
  rightTextX = rightCoinX + w + 1;

  // compute Y positions (vertically centered)
  coinY = 4 + (20 - coinImages[0].getHeight()) / 2;
  textY = 4 + (20 - font.height) / 2;

  // initial text values
  updateCoinsText();
  updateDiamondsText();

  // backgrounds & panels
  background = ArkanoidGame.loadImage("shopBck");
  topBar = ArkanoidGame.loadImage("shopTop");
  panelWidth = width - 14;
  panelHeight = height - 40 - 10 - 28;
  ArkanoidGame.loadFrames("chrome");
  System.gc();

  // compute list metrics: find widest row
  listWidth = 0;
  bonusLabels = new String[bonusValues.length];
  for (int i = 0; i < bonusValues.length; i++) {
   bonusLabels[i] = "+ " + bonusValues[i];
   // The row width fits a 60 px margin plus the label, a 5 px gap and a coin icon. The widest
   // label sets one width for all rows.
   int w2 = 60 + listFont.stringWidth(bonusLabels[i]) + 5 + w;
   if (w2 > listWidth) {
    listWidth = w2;
   }
  }

  // positions
  listX = (width - listWidth) / 2;

  // spacing between rows
  rowSpacing = (panelHeight - 60 - ArkanoidGame.bannerHeights[0]
   * bonusValues.length) / (bonusValues.length - 1);

  selector = ArkanoidGame.loadImage("menuSel");
 }

 /**
  * Drops the large images and frames while the screen is hidden. They are not reloaded, so the
  * screen must be built again before it is painted.
  */
 public final void reset() {
  ArkanoidGame.releaseBanner();
  selector = null;
  background = null;
  diamondsText = coinsText = null;
  ArkanoidGame.releaseFrames();
  topBar = null;
 }

 private final void updateCoinsText() {
  coinsText = Integer.toString(ArkanoidGame.score);
 }

 private final void updateDiamondsText() {
  diamondsText = Integer.toString(ArkanoidGame.coins);
 }

 public final void onVisibilityChanged(boolean visible) {
  // Runs when the screen is shown again after a request. The switch grants the item whose code was
  // requested.
  game.dismissDialog();
  if (!visible) {
   return;
  }

  // grant the reward for the requested item
  switch (ArkanoidGame.requestCode) {
   case 3:
    ArkanoidGame.addScore(bonusValues[0]);
    break;
   case 4:
    ArkanoidGame.addScore(bonusValues[1]);
    break;
   case 5:
    ArkanoidGame.addScore(bonusValues[2]);
    break;
   case 6:
    ArkanoidGame.addCoins(bonusValues[3]);
    break;
   case 7:
    ArkanoidGame.addCoins(bonusValues[4]);
    break;
   case 8:
    ArkanoidGame.addCoins(bonusValues[5]);
    break;
  }
  // The readouts are refreshed after the save, so they show the new totals.
  game.tryWriteRecords("ARKANOID");
  updateCoinsText();
  updateDiamondsText();
 }

 public final boolean canHandle(int key, int keyCode) {
  if (key != 0) {
   return false; // only key type 0 is handled
  }

  // Back
  if (keyCode == -7) {
   // Returns to the screen at index 3 by way of screen 102. false means the key is never reported
   // as consumed.
   host.screenMode = 3;
   this.game.setState(102);
   return false;
  }

  // vertical navigation (up/down) wrap around
  if (keyCode == -1) {
   selected--;
   if (selected < 0) {
    selected = bonusValues.length - 1;
   }
   return false;
  }
  if (keyCode == -2) {
   selected++;
   if (selected > bonusValues.length - 1) {
    selected = 0;
   }
   return false;
  }

  // Enter/Fire: request the corresponding item
  if (keyCode == -5 || keyCode == -6) {
   // Codes 3 to 8 match the cases in onVisibilityChanged.
   game.requestAction(3 + selected);
   return false;
  }

  return false;
 }

 public final boolean paintContent() {

  graphics.drawImage(background, 0, 0, 20);
  graphics.drawImage(topBar, 0, 0, 20);

  saveClip();
  // The translate only offsets the panel. restoreClip is expected to undo it before the top
  // readouts are drawn.
  graphics.translate(7, 40);

  // 2) Draw the panel
  ArkanoidGame.drawFrame(graphics, 2, panelWidth, panelHeight);
  restoreClip();

  // 3) Draw the two currency readouts (top)
  graphics.drawImage(coinImages[0], 8, coinY, 20);
  graphics.drawImage(coinImages[1], rightCoinX + 3, coinY, 20);
  font.drawText(graphics, coinsText, leftTextX, textY, 0);
  font.drawText(graphics, diamondsText, rightTextX, textY, 0);

  // 4) Draw the six bonus rows in a single column
  int yOffset = 70; // starting Y for the first row

  for (int i = 0; i < bonusValues.length; i++) {
   ArkanoidGame.drawBanner(graphics, listFont, listX, yOffset, null, listWidth);
   listFont.drawText(
    graphics, bonusLabels[i],
    listX + listWidth / 2 - 2,
    yOffset + ((ArkanoidGame.bannerHeights[0] - listFont.height) >> 1), 1);
   // Draw coin to the right of the text
   graphics.drawImage(
    coinImages[i < 3 ? 0 : 1],
    listX + listWidth / 2 + 2,
    yOffset + ArkanoidGame.bannerHeights[0] / 2,
    Graphics.LEFT | Graphics.VCENTER);

   if (selected == i) {
    graphics.drawImage(selector, listX - 6, yOffset + 2, 20); // top-left
    // The selector is mirrored for the right side, 6 px past the row's right edge.
    graphics.drawRegion(selector, 0, 0, selector.getWidth(), selector.getHeight(), Sprite.TRANS_MIRROR, listX + listWidth + 6, yOffset + 2, 24);
   }

   yOffset += ArkanoidGame.bannerHeights[0] + rowSpacing;
  }

  // 5) Draw “Back” button at bottom right
  ArkanoidGame.drawBanner(
   graphics, smallFont,
   width - buttonWidth - 3,
   height - 1 - ArkanoidGame.bannerHeights[0],
   "Back", buttonWidth);

  // 6) Draw “Add” button at bottom left
  ArkanoidGame.drawBanner(
   graphics, smallFont,
   3,
   height - 1 - ArkanoidGame.bannerHeights[0],
   "Add", buttonWidth);

  return true;
 }
}
