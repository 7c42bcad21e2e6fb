/*
 * Shows a horizontally scrolling progress map: markers on the path points of cleared levels, a
 * bobbing ship and a labelled indicator at the current level, and footer banners for starting and
 * saving. The constructor loads the images and works out the layout from ArkanoidGame.planet and
 * mission. paintContent then draws each frame, using localTime to time the blink and the ship
 * animation. canHandle scrolls the map and routes the soft keys, while onVisibilityChanged and
 * onMessage drive dialogs 6 and 12. reset drops the images and rectangles the constructor set up.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.calmetix.arkanoid.ArkanoidGame;

/**
 * Progress map that displays completed levels and the current mission marker.
 */
public final class MapScreen extends Displayable {

    private Image mapImage;

    private Image mapAccImage;

    private Image indicatorMarkImage;

    private Image indicatorDotImage;

    private Image shipImage;

    private int[] shipPosition;

    private int scrollX;

    private int levelIndex;

    private long lastBlinkTime;

    private boolean blinkOn;

    private long lastAnimTime;

    private int animFrame;

    private int shipX;

    private int shipY;

    private int shipWidth;

    private int shipHeight;

    private final int startLabelWidth;

    private final int saveLabelWidth;

    private int[] startRect;

    private int[] saveRect;

    private final String levelName;

    private final int leaderWidth;

    private final int dotWidth;

    private final int dotHeight;

    private final int indicatorWidth;

    private final int indicatorHeight;

    private final ArkanoidGame game;

    private final BitmapFont font;

    private final BitmapFont smallFont;

    private int savedScroll;

    /**
     * Creates the map screen and preloads map resources.
     *
     * @param host UI host
     * @param game owning game
     */
    public MapScreen(GameHost host, ArkanoidGame game) {
        super(host, 240, 320);
        this.game = game;
        this.font = game.font;
        this.smallFont = game.smallFont;

        this.mapImage = ArkanoidGame.loadImage("map");
        this.mapAccImage = ArkanoidGame.loadImage("mapAcc");
        // Fifteen missions per planet give a flat index into LevelMap.PATH_POINTS; for example,
        // planet 2 and mission 4 give 2 * 15 + 4 = 34.
        this.levelIndex = ArkanoidGame.planet * 15 + ArkanoidGame.mission;
        this.shipPosition = LevelMap.PATH_POINTS[this.levelIndex];
        this.shipImage = ArkanoidGame.loadImage("sship");
        this.shipWidth = this.shipImage.getWidth();
        this.shipHeight = this.shipImage.getHeight();
        // Centres the ship on the path point, then clamps it so it stays inside the map image;
        // with a point at x 5 and a 20 px wide ship, 5 - 10 = -5 becomes 0.
        this.shipX = Math.min(this.mapImage.getWidth() - this.shipWidth,
                Math.max(0, this.shipPosition[0] - this.shipWidth / 2));
        // Subtracting half a height and then a whole height puts the ship's top 1.5 heights above
        // the point, so the ship floats above the marker with its bottom half a height clear of
        // it.
        this.shipY = this.shipPosition[1] - this.shipHeight / 2 - this.shipHeight;
        // Tries to centre the current point on the 240 px screen; clampScroll needs mapImage
        // already loaded, so this must come after the map is read.
        this.scrollX = this.shipPosition[0] - this.width / 2;
        clampScroll();

        ArkanoidGame.loadBanner("db");
        // Each label gets 40 px of padding on top of its text width; the result sets both the
        // banner width and the footer hit rectangle.
        this.startLabelWidth = this.font.stringWidth("Start!") + 40;
        this.saveLabelWidth = this.font.stringWidth("Saving the game") + 40;
        // Rectangles hold {left, top, right, bottom}: Start sits flush right and Save flush left,
        // each starting one pixel above the banner height.
        this.startRect = new int[] {this.width - this.startLabelWidth - 1,
                this.height - ArkanoidGame.bannerHeights[0] - 1, this.width,
                this.height};
        this.saveRect = new int[] {0, this.height - ArkanoidGame.bannerHeights[0] - 1,
                this.saveLabelWidth + 1, this.height};

        this.indicatorMarkImage = ArkanoidGame.loadImage("mapIndicatorM");
        this.indicatorDotImage = ArkanoidGame.loadImage("mapIndicatorD");
        this.dotWidth = this.indicatorDotImage.getWidth();
        this.dotHeight = this.indicatorDotImage.getHeight();
        this.indicatorWidth = this.indicatorMarkImage.getWidth();
        this.indicatorHeight = this.indicatorMarkImage.getHeight();
        this.levelName = ArkanoidGame.getLevelName();
        // The dotted leader under the level name is two pixels wider than the name itself.
        this.leaderWidth = 2 + this.smallFont.stringWidth(this.levelName);
    }

    /**
     * Releases map-specific resources.
     */
    public final void reset() {
        ArkanoidGame.releaseBanner();
        this.indicatorMarkImage = null;
        this.indicatorDotImage = null;
        this.mapAccImage = null;
        this.mapImage = null;
        this.shipImage = null;
        this.shipPosition = null;
        this.saveRect = null;
        this.startRect = null;
        System.gc();
    }

    /**
     * Activates the map; on the wake token, opens dialog 6 unless the current
     * mission passes the rank check.
     *
     * @param payload optional wake payload
     * @return result of the base activation
     */
    public final boolean activate(Object payload) {
        boolean consumed = super.activate(payload);
        // WAKE_TOKEN is compared by identity, so only that exact object triggers the rank check
        // and dialog 6.
        if (payload == WAKE_TOKEN && !ArkanoidGame.isRankThreshold(ArkanoidGame.mission)) {
            this.game.showDialog(6, null);
        }
        return consumed;
    }

    /**
     * Handles soft keys and key-based scrolling.
     *
     * @param type event type
     * @param code key code
     * @return {@code false}
     */
    public final boolean canHandle(int type, int code) {
        // Key code -5 or -7 on event type 0 sets screenMode 3 and moves to state 101, and -6 opens
        // dialog 6 only while canAdvance holds. Codes -3 and -4 scroll 10 px on event types 1 or
        // 2. Every path returns false.
        switch (code) {
            case -5:
            case -7:
                if (type == 0) {
                    host.screenMode = 3;
                    this.game.setState(101);
                }
                break;
            case -6:
                if (type == 0 && canAdvance()) {
                    this.game.showDialog(6, null);
                }
                break;
            case -3:
                if (type == 1 || type == 2) {
                    this.scrollX -= 10;
                    clampScroll();
                }
                break;
            case -4:
                if (type == 1 || type == 2) {
                    this.scrollX += 10;
                    clampScroll();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Processes setup requests after the map became visible.
     *
     * @param visible {@code true} if the screen became visible
     */
    public final void onVisibilityChanged(boolean visible) {
        this.game.dismissDialog();
        if (visible) {
            // Request code 2 is the only one acted on; any other code just leaves the map showing
            // with the dialog dismissed.
            switch (ArkanoidGame.requestCode) {
                case 2:
                    // Request 2 unlocks everything and records the current position before saving
                    // and showing dialog 12.
                    ArkanoidGame.allUnlocked = true;
                    ArkanoidGame.savedMission = ArkanoidGame.mission;
                    ArkanoidGame.savedPlanet = ArkanoidGame.planet;
                    this.game.tryWriteRecords("ARKANOID");
                    this.game.showDialog(12, null);
                    break;
                default:
                    break;
            }
        } else {
            this.game.dismissDialog();
        }
    }

    /**
     * Routes progress dialog responses.
     *
     * @param payload dialog payload
     */
    public final void onMessage(Object payload) {
        if (this.game.dialog != null) {
            int choice = this.game.dialog.getSelected();
            // Dialog 6 with choice 0 requests action 2 and any other choice closes it; dialog 12
            // closes only on choice 0.
            switch (this.game.dialog.kind) {
                case 12:
                    if (choice == 0) {
                        this.game.dismissDialog();
                    }
                    break;
                case 6:
                    if (choice == 0) {
                        this.game.requestAction(2);
                    } else {
                        this.game.dismissDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reports whether the save option is offered.
     *
     * @return {@code true} if saving is available
     */
    private static boolean canAdvance() {
        // The save banner and the -6 key share this test, so both disappear once everything is
        // unlocked or the mission passes the rank check.
        return !ArkanoidGame.allUnlocked && !ArkanoidGame.isRankThreshold(ArkanoidGame.mission);
    }

    /**
     * Clamps horizontal scroll to the map bounds.
     */
    private void clampScroll() {
        // Keeps scrollX within 0 to mapWidth - screenWidth; this is called after every change to
        // scrollX, so paintContent never translates past the map edges.
        if (this.scrollX < 0) {
            this.scrollX = 0;
        } else if (this.scrollX > this.mapImage.getWidth() - this.width) {
            this.scrollX = this.mapImage.getWidth() - this.width;
        }
    }

    /**
     * Draws the map, progress markers, ship, tooltip, and footer buttons.
     *
     * @return {@code true}
     */
    public final boolean paintContent() {
        // -16777216 is opaque black; the fill reaches one pixel past every edge so no border is
        // left unpainted.
        this.graphics.setColor(-16777216);
        this.graphics.fillRect(-1, -1, this.width + 2, this.height + 2);
        this.savedScroll = this.scrollX;
        saveClip();
        this.graphics.clipRect(0, 0, this.width, this.height);
        // After this translation, drawing uses map coordinates, which is why the path points and
        // shipX are used unshifted below.
        this.graphics.translate(-this.savedScroll, 0);
        this.graphics.drawImage(this.mapImage, 0, 0, 20);

        // The blink state flips once more than 400 ms of localTime have passed since the last
        // flip.
        if (this.localTime - this.lastBlinkTime > 400L) {
            this.lastBlinkTime = this.localTime;
            this.blinkOn = !this.blinkOn;
        }

        // Draws markers for points 0 to levelIndex, stopping one short while blinkOn is false so
        // that only the current point blinks; with levelIndex 5 that is 0..5 and 0..4 in turn.
        for (int i = 0, limit = this.levelIndex - (this.blinkOn ? 0 : 1); i <= limit; i++) {
            this.graphics.drawImage(this.mapAccImage, LevelMap.PATH_POINTS[i][0],
                    LevelMap.PATH_POINTS[i][1], 3);
        }

        // animFrame steps through 0 to 4 every 120 ms or so and indexes LevelMap.DIRECTION_OFFSETS
        // to give the ship its bobbing offset.
        if (this.localTime - this.lastAnimTime > 120L) {
            if (++this.animFrame > 4) {
                this.animFrame = 0;
            }
            this.lastAnimTime = this.localTime;
        }

        // These indexes draw the ship unflipped; the rest mirror it.
        if (this.levelIndex <= 14 || this.levelIndex == 27 || this.levelIndex == 28
                || this.levelIndex == 29 || this.levelIndex == 42 || this.levelIndex == 43
                || this.levelIndex == 44 || this.levelIndex == 45 || this.levelIndex == 46
                || this.levelIndex >= 64) {
            this.graphics.drawImage(this.shipImage,
                    this.shipX + LevelMap.DIRECTION_OFFSETS[this.animFrame][0],
                    this.shipY + LevelMap.DIRECTION_OFFSETS[this.animFrame][1], 20);
        } else {
            this.graphics.drawRegion(this.shipImage, 0, 0, this.shipWidth,
                    this.shipHeight, Sprite.TRANS_MIRROR,
                    this.shipX + LevelMap.DIRECTION_OFFSETS[this.animFrame][0],
                    this.shipY + LevelMap.DIRECTION_OFFSETS[this.animFrame][1], 20);
        }

        // Works out the indicator's screen x (point x - 6 - scrollX) and checks whether the marker
        // plus the leader still fit; with a point at 200, scroll 0, a 16 px marker and a 60 px
        // leader, 194 + 76 = 270 > 240, so the label is drawn to the left.
        boolean fitsRight = LevelMap.PATH_POINTS[this.levelIndex][0] - 6 - this.scrollX
                + this.indicatorWidth + this.leaderWidth <= this.width;
        int markerY = LevelMap.PATH_POINTS[this.levelIndex][1] - 6;

        if (fitsRight) {
            int markerX = LevelMap.PATH_POINTS[this.levelIndex][0] - 6;
            this.graphics.drawImage(this.indicatorMarkImage, markerX, markerY, 20);
            // Dots repeat every dotWidth from the marker's right edge to the end of the leader,
            // inclusive, aligned to the marker's bottom; the name sits just above them, one pixel
            // past the marker.
            for (int x = markerX + this.indicatorWidth;
                    x <= markerX + this.indicatorWidth + this.leaderWidth;
                    x += this.dotWidth) {
                this.graphics.drawImage(this.indicatorDotImage, x,
                        markerY + this.indicatorHeight - this.dotHeight, 20);
            }
            this.smallFont.drawText(this.graphics, this.levelName,
                    markerX + this.indicatorWidth + 1,
                    markerY + this.indicatorHeight - this.dotHeight
                            - this.smallFont.height,
                    0);
        } else {
            // Anchor 24 is TOP|RIGHT, so markerX is the right edge of the mirrored marker, and the
            // dots run leftward from its left edge.
            int markerX = LevelMap.PATH_POINTS[this.levelIndex][0] + 6;
            this.graphics.drawRegion(this.indicatorMarkImage, 0, 0,
                    this.indicatorWidth, this.indicatorHeight, Sprite.TRANS_MIRROR, markerX, markerY, 24);
            for (int x = markerX - this.indicatorWidth;
                    x >= markerX - this.indicatorWidth - this.leaderWidth;
                    x -= this.dotWidth) {
                this.graphics.drawImage(this.indicatorDotImage, x,
                        markerY + this.indicatorHeight - this.dotHeight, 24);
            }
            // The text starts at the far left end of the leader, so it lines up over the dots
            // drawn to the left.
            this.smallFont.drawText(this.graphics, this.levelName,
                    markerX - this.indicatorWidth - 1 - this.leaderWidth,
                    markerY + this.indicatorHeight - this.dotHeight
                            - this.smallFont.height,
                    0);
        }

        // The footer banners are placed after the clip is restored, at the x positions in
        // startRect and saveRect and one banner height above the bottom.
        restoreClip();
        ArkanoidGame.drawBanner(this.graphics, this.font, this.startRect[0],
                this.height - ArkanoidGame.bannerHeights[0], "Start!", this.startLabelWidth);
        if (canAdvance()) {
            ArkanoidGame.drawBanner(this.graphics, this.font, this.saveRect[0],
                    this.height - ArkanoidGame.bannerHeights[0],
                    "Saving the game", this.saveLabelWidth);
        }
        return true;
    }
}
