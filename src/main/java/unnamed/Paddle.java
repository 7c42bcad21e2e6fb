package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import pl.calmetix.arkanoid.ArkanoidGame;

/**
 * The player's ship: sits on the floor, moves, grows and shrinks towards targetWidth, and fires
 * pairs of bullets while shooting.
 */
public final class Paddle extends Block {

    /** Bottom of the paddle: above the floor, also when the shield raises it to 290. */
    private static final int BOTTOM = 290;
    private static final int MAX_WIDTH = 120;
    /** How much drop 0 grows the paddle. */
    private static final int GROWTH = 12;

    public final GameScreen screen;
    public int targetWidth;
    public boolean moving;
    public boolean movingLeft;
    public boolean shooting;
    public long shootingUntil;
    public final Vector bullets = new Vector();
    public long lastShotTime;
    /** Time of the last ball hit; drives the bounce. */
    public long lastHitTime;
    public int bounceOffset;
    public int muzzleFrame = -1;
    /** Left cap 11 px, 8 px middle tile, right cap 11 px. */
    public final Image image;
    public final Image gunImage;
    public final Image[] muzzleFrames;

    public Paddle(int width, GameScreen screen) {
        // Centred in the 240 px field, e.g. width 50 gives 95..145; top is fixed once the image
        // height is known.
        super((240 - width) / 2, BOTTOM, (240 + width) / 2, BOTTOM);
        this.screen = screen;
        this.targetWidth = width;
        image = ArkanoidGame.loadImage("racket");
        gunImage = ArkanoidGame.loadImage("racketGun");
        muzzleFrames = ArkanoidGame.loadImageStrip("racketFire", 7);
        height = image.getHeight();
        // The top is derived from the image so the bottom stays on BOTTOM whatever the image
        // height.
        top = BOTTOM - height;
    }

    public void setX(float x) {
        left = x;
        // right follows left, so moving never changes the width.
        right = x + width;
    }

    public void alignRight() {
        // 240 is the field width, so the right edge touches the right wall.
        setX(240.0F - width);
    }

    public void move(boolean toLeft) {
        moving = true;
        movingLeft = toLeft;
    }

    /** Shoots until time + duration; never cuts a longer period short. */
    public void enableShooting(long time, int duration) {
        shooting = true;
        // Only ever extends the period: a shorter new one leaves shootingUntil as it was.
        if (time + duration > shootingUntil) {
            shootingUntil = time + duration;
        }
    }

    /** Grows by amount px, or by the drop's step when amount is 0. */
    public void resize(int amount) {
        // Grows from the current width, not the target; any amount not above 0 grows by GROWTH,
        // and 115 + 12 is capped at 120.
        targetWidth = Math.min(MAX_WIDTH, (int) width + (amount > 0 ? amount : GROWTH));
    }
}
