package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.arkanoid.ArkanoidGame;

/**
 * Falling bonus item and renderer.
 */
public final class Bonus extends Block {

    /** Width of the first bonus sprite set. */
    private static int fallWidth;

    /** Height of the first bonus sprite set. */
    private static int fallHeight;

    /** Width of the second bonus sprite set. */
    private static int prizeWidth;

    /** Height of the second bonus sprite set. */
    private static int prizeHeight;

    /** Per-kind drop weights for kinds below 100. */
    public static final int[] fallWeights = {60, 25, 50, 150, 110, 70, 55, 100};

    /** Per-kind drop weights for kinds from 100. */
    public static final int[] prizeWeights = {60, 80, 70, 60, 100, 100, 70};

    /** Bonus kind. Values below 100 use the first sprite set; 100+ use the second. */
    public int kind;

    /** First bonus sprite set. */
    private static Image[] fallImages = null;

    /** Second bonus sprite set. */
    private static Image[] prizeImages = null;

    /**
     * Creates a new bonus item.
     *
     * @param centerX horizontal center of the item
     * @param startY vertical center of the item
     * @param kind bonus kind
     */
    public Bonus(float centerX, float startY, int kind) {
        super(0.0F, 0.0F, 0.0F, 0.0F);
        this.kind = kind;
        // Kinds below 100 use the first sprite set's size; kinds of 100 and up use the second.
        this.width = kind < 100 ? fallWidth : prizeWidth;
        // Kind 105 is 22 px narrower for collision; draw shifts it 11 px left so the sprite stays
        // centred.
        if (kind == 105) {
            this.width -= 22.0F;
        }
        // Height is reduced by a per-kind value from LevelMap, indexed by kind or by kind - 100.
        this.height = kind < 100
                ? fallHeight - LevelMap.FALL_HEIGHT_TRIMS[kind]
                : prizeHeight - LevelMap.PRIZE_HEIGHT_TRIMS[kind - 100];
        // Bounds are set after width and height because the box is centred on the given point.
        this.left = centerX - this.width / 2.0F;
        this.right = this.left + this.width;
        this.top = startY - this.height / 2.0F;
        this.bottom = this.top + this.height;
        // Loaded last, yet the size above reads the cached dimensions, so the sprite sets must be
        // loaded before the first bonus is built.
        loadImages();
    }

    /**
     * Moves the bonus down.
     *
     * @param dt time step
     */
    public final void fall(float dt) {
        // Bonuses fall at 0.032 px per time unit, slower than brick bullets.
        this.top += 0.032F * dt;
        this.bottom = this.top + this.height;
    }

    /**
     * Draws the bonus.
     *
     * @param graphics graphics context
     */
    public final void draw(Graphics graphics) {
        graphics.drawImage(kind < 100 ? fallImages[kind] : prizeImages[kind - 100],
                (int) this.left - (kind == 105 ? 11 : 0), (int) this.top, 20);
    }

    /**
     * Loads bonus sprite sheets and caches their dimensions.
     */
    public static void loadImages() {
        // fallImages serves as the loaded flag; the dimensions are read only on that first load.
        if (fallImages != null) {
            return;
        }

        fallImages = ArkanoidGame.loadImageStrip("fallDop", 8);
        prizeImages = ArkanoidGame.loadImageStrip("fallPrze", 7);

        fallWidth = fallImages[0].getWidth();
        fallHeight = fallImages[0].getHeight();
        prizeWidth = prizeImages[0].getWidth();
        prizeHeight = prizeImages[0].getHeight();
    }

    /** Releases all loaded bonus images. */
    public static void releaseImages() {
        prizeImages = null;
        fallImages = null;
    }
}
