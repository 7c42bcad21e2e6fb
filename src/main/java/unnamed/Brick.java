package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.calmetix.arkanoid.ArkanoidGame;

/**
 * Brick type rules, scoring, rendering, and shooting-brick projectiles.
 *
 * <p>Brick types:</p>
 * <pre>
 *   0..2  breakable, single hit
 *   3     indestructible
 *   4     reinforced, 3 hits
 *   6     vanishes for 30 seconds after each hit
 *   10    changes the ball's direction when hit
 *   11    shooting brick
 * </pre>
 */
public final class Brick extends Block {

    /** Maps a brick type to its row in frameImages. */
    private static int[] animIndex = {0, 1, 2, 3, 4, 0, 5, 0, 0, 0, 6, 7};

    /** Brick type. */
    public int type;

    /** Remaining hit points for reinforced bricks. */
    private int hitsLeft = 3;

    /** Time of the most recent hit for temporary bricks. */
    private long lastHitTime = 0L;

    /** Whether the brick has been destroyed. */
    public boolean destroyed = false;

    /** Explosion frames used when a brick other than the plain ones is hit. */
    public static Image[] explosionImages;

    /** End time of the explosion effect. */
    private long explosionEnd;

    /** Pulse animation frame pattern. */
    private static final int[] pulseFrames = {0, 1, 2, 3, 4, 3, 2, 1, 0};

    /** Total duration of the pulse animation. */
    private static final int pulseDuration = 100 * pulseFrames.length;

    /** Pulse animation strip. */
    private static Image[] pulseImages;

    /** End time of the pulse animation. */
    private long pulseEnd;

    /** Armored brick animation frames. */
    private static final int[] armoredFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 2, 1};

    /** Armored brick animation strip. */
    private static Image[] armoredImages;

    /** Time of the last armored-animation step. */
    private long lastArmoredFrameTime;

    /** Current armored animation frame. */
    private int armoredFrame;

    /** Weirdo brick image. */
    private static Image weirdoImage;

    /** Shooting brick image. */
    private static Image shootingImage;

    /** Active shooting-brick bullets. */
    private static Vector shots = new Vector();

    /** Next shooting-brick spawn time. */
    private long nextShotTime = 0L;

    /** When set, bricks ignore hits and are drawn as indestructible. */
    public static boolean paused;

    /** Frame pattern that is not referenced. */
    private static int[] flashFrames = {0, 1, 2, 1, 0};

    /** X coordinate of the most recent bullet that hit the paddle, or -1. */
    private static int hitColumn;

    /** End time of the flash/fade animation. */
    private long flashEnd;

    /** Sprite sheet containing the brick images. */
    private static Image sheetImage = null;

    /** Pre-cut brick animation frames [type][frame]. */
    private static Image[][] frameImages = null;

    /** Brick width. */
    public static int brickWidth;

    /** Brick height. */
    public static int brickHeight;

    /**
     * Creates a new brick.
     *
     * @param type brick type
     * @param x left X coordinate
     * @param y top Y coordinate
     */
    public Brick(int type, int x, int y) {
        // The bounds use the static brickWidth and brickHeight, which loadImages sets; the first
        // brick is built before the call below, so its right and bottom equal left and top unless
        // images were loaded earlier.
        super(x, y, x + brickWidth, y + brickHeight);

        // Runs on every construction but does real work only once, while sheetImage is null; after
        // releaseImages the next brick reloads everything.
        loadImages();

        this.type = type;
        // Type -1 marks an empty slot: the brick exists but starts destroyed, so it is neither hit
        // nor drawn.
        if (type == -1) {
            destroyed = true;
        }

        // releaseImages sets shots to null, so a brick built afterwards recreates the list before
        // spawnShot adds to it.
        if (shots == null) {
            shots = new Vector();
        }
    }

    /**
     * Starts the pulse animation.
     *
     * @param currentTime current time
     */
    public final void startPulse(long currentTime) {
        // Starts a pulse only when none is running, so repeated calls during a pulse do not
        // restart it.
        if (isBreakable() && pulseEnd < currentTime) {
            pulseEnd = currentTime + pulseDuration;
        }
    }

    /**
     * Reports whether a standard hit can break the brick.
     *
     * @return {@code true} if the brick can be broken
     */
    public final boolean isBreakable() {
        // Pausing makes every brick report as unbreakable, which also stops pulses from starting.
        return type <= 2 && !paused;
    }

    /**
     * Reports whether the temporary-brick timeout has elapsed.
     *
     * @param currentTime current time
     * @return {@code true} if the brick has timed out
     */
    private boolean hasTimedOut(long currentTime) {
        // Temporary bricks come back 30000 ms after their last hit; with lastHitTime still 0 the
        // brick counts as present from the start.
        return currentTime - lastHitTime >= 30000L;
    }

    /**
     * Reports whether the brick no longer has to be broken to finish the round.
     *
     * @param currentTime current time
     * @return {@code true} if the brick is cleared
     */
    public final boolean isCleared(long currentTime) {
        // Indestructible bricks count as cleared here even though onHit never destroys them.
        return !isActive(currentTime) || type == 3;
    }

    /**
     * Reports whether the brick should still be simulated and drawn.
     *
     * @param currentTime current time
     * @return {@code true} if the brick is active
     */
    public final boolean isActive(long currentTime) {
        // A type-6 brick is inactive during its 30-second absence, then active again without any
        // reset.
        return !destroyed && (type != 6 || hasTimedOut(currentTime));
    }

    /**
     * Applies a ball hit to the brick.
     *
     * @param ball ball that touched the brick
     * @param currentTime current time
     * @return {@code true} if the hit changed the brick
     */
    public final boolean onHit(Ball ball, long currentTime) {
        // While paused no hit changes state, counts toward a mission or starts an effect.
        if (paused) {
            return false;
        }

        switch (type) {
            // Breakable, single hit.
            case 0: case 1: case 2: case 11:
                destroyed = true;

                // Thresholds are nested, so 300 and 1000 are tested only once 50 has been reached;
                // every ordinary break adds one to the shared counter.
                if (type <= 2) {
                    TaskScreen.ordinaryBlocks++;
                    if (TaskScreen.ordinaryBlocks >= 50) {
                        if (TaskScreen.isActiveMission(2)) {
                            TaskScreen.markCompleted(2);
                        }
                        if (TaskScreen.ordinaryBlocks >= 300) {
                            if (TaskScreen.isActiveMission(19)) {
                                TaskScreen.markCompleted(19);
                            }
                            if (TaskScreen.ordinaryBlocks >= 1000
                                    && TaskScreen.isActiveMission(45)) {
                                TaskScreen.markCompleted(45);
                            }
                        }
                    }
                } else {
                    TaskScreen.shootingBricks++;
                    if (TaskScreen.isActiveMission(35) && TaskScreen.shootingBricks >= 12) {
                        TaskScreen.markCompleted(35);
                    }
                    if (TaskScreen.isActiveMission(57) && TaskScreen.shootingBricks >= 50) {
                        TaskScreen.markCompleted(57);
                    }
                }
                break;
            // Indestructible.
            case 3:
                TaskScreen.indestructibleHits++;
                if (TaskScreen.isActiveMission(21) && TaskScreen.indestructibleHits >= 80) {
                    TaskScreen.markCompleted(21);
                }
                // Indestructible bricks return false, so no flash, explosion or paddle flag
                // follows the hit.
                return false;
            // Reinforced, 3 hits.
            case 4:
                // hitsLeft starts at 3, so the first two hits return false and only the third
                // destroys the brick.
                hitsLeft--;
                if (hitsLeft > 0) {
                    return false;
                }

                destroyed = true;
                TaskScreen.reinforcedBlocks++;
                if (TaskScreen.reinforcedBlocks >= 10) {
                    if (TaskScreen.isActiveMission(7)) {
                        TaskScreen.markCompleted(7);
                    }
                    if (TaskScreen.reinforcedBlocks >= 50) {
                        if (TaskScreen.isActiveMission(32)) {
                            TaskScreen.markCompleted(32);
                        }
                        if (TaskScreen.reinforcedBlocks >= 100) {
                            if (TaskScreen.isActiveMission(55)) {
                                TaskScreen.markCompleted(55);
                            }
                        }
                    }
                }
                break;
            // Vanishes for 30 seconds after a hit.
            case 6:
                // The brick stays in place; isActive hides it until 30 seconds after this time.
                lastHitTime = currentTime;
                TaskScreen.resurgentBlocks++;
                if (TaskScreen.isActiveMission(27) && TaskScreen.resurgentBlocks >= 100) {
                    TaskScreen.markCompleted(27);
                }
                break;
            // Changes the ball's direction.
            case 10:
                destroyed = true;
                // A null ball still destroys the brick, only the direction change is skipped.
                if (ball != null) {
                    ball.randomizeDirection();
                }
                // Both missions add to the same counter; with both active a break counts once.
                if (TaskScreen.isActiveMission(14)) {
                    TaskScreen.freakBlocks++;
                    if (TaskScreen.freakBlocks >= 20) {
                        TaskScreen.markCompleted(14);
                    }
                }
                if (TaskScreen.isActiveMission(37)) {
                    if (!TaskScreen.isActiveMission(14)) {
                        TaskScreen.freakBlocks++;
                    }
                    if (TaskScreen.freakBlocks >= 60) {
                        TaskScreen.markCompleted(37);
                    }
                }
                break;
            // Unknown types, including -1 and -2, ignore hits.
            default:
                return false;
        }

        // The flash runs 175 ms; draw divides the remaining time by 25, so frames move from 0 to
        // 6.
        flashEnd = currentTime + 175L;
        // Brick types above 2 get a 400 ms explosion and the plain ones get the ball flag instead;
        // both branches depend on this order.
        if (type > 2) {
            explosionEnd = currentTime + 400L;
        } else if (ball != null) {
            ball.brokeBrickSincePaddle = true;
            if (ball.piercing) {
                TaskScreen.clearedBlocks++;
                if (TaskScreen.clearedBlocks >= 100 && TaskScreen.isActiveMission(51)) {
                    TaskScreen.markCompleted(51);
                }
            }
        }
        return true;
    }

    /**
     * Advances all bullets and resolves paddle collisions.
     *
     * @param dt time step
     * @param paddle paddle used for bullet collisions
     * @return x coordinate of the last bullet that hit the paddle, or -1
     */
    public static int updateShots(float dt, Paddle paddle) {
        // Reset on every call, so -1 means no bullet reached the paddle during this step.
        hitColumn = -1;
        if (shots == null || shots.size() <= 0) {
            return hitColumn;
        }

        // Bullets move down at 0.052 px per time unit; with dt = 20 that is 1.04 px per step.
        float speed = 0.052F * dt;
        for (int index = 0; index < shots.size(); index++) {
            Bullet bullet = (Bullet) shots.elementAt(index);
            bullet.y += speed;
            // Removes a bullet either when its box overlaps the paddle or when it reaches y 320,
            // the bottom of the 320-pixel screen.
            if ((!(bullet.x + Bullet.bulletWidth < paddle.left)
                    && !(bullet.x > paddle.right)
                    && !(bullet.y > paddle.bottom)
                    && !(bullet.y + Bullet.bulletHeight < paddle.top))
                    || bullet.y >= 320.0F) {
                shots.removeElementAt(index);
                // Steps back after removing so the element that shifted into this slot is not
                // skipped.
                index--;
                // Only bullets still above 320 hit the paddle; those leaving the screen do not set
                // hitColumn.
                if (bullet.y < 320.0F) {
                    hitColumn = (int) bullet.x;
                }
            }
        }
        return hitColumn;
    }

    /**
     * Potentially spawns a bullet from a shooting brick.
     *
     * @param currentTime current time
     */
    public final void spawnShot(long currentTime) {
        // Only live shooting bricks fire, and only once nextShotTime has passed.
        if (type != 11 || destroyed || nextShotTime > currentTime) {
            return;
        }

        // The first call only schedules, so a new brick waits 2000 to 10000 ms before its first
        // bullet.
        if (nextShotTime != 0L) {
            // The bullet starts centred on the brick with half its height below the brick's bottom
            // edge.
            Bullet bullet = new Bullet(left + width / 2.0F - Bullet.bulletWidth / 2,
                    bottom - Bullet.bulletHeight / 2, false);
            shots.addElement(bullet);
        }
        // The next shot comes 2000 ms plus ArkanoidGame.randomInt(8000) later.
        nextShotTime = currentTime + 2000L + ArkanoidGame.randomInt(8000);
    }

    /**
     * Draws all active bullets.
     *
     * @param graphics graphics context
     */
    public static void drawShots(Graphics graphics) {
        if (shots != null && shots.size() > 0) {
            for (int index = 0; index < shots.size(); index++) {
                ((Bullet) shots.elementAt(index)).draw(graphics);
            }
        }
    }

    /**
     * Draws the brick and its active effects.
     *
     * @param graphics graphics context
     * @param currentTime current time
     */
    public final void draw(Graphics graphics, long currentTime) {
        int frame;

        // Fade / flash animation.
        if (flashEnd > currentTime) {
            // Frame = 6 minus remaining time / 25; with 175 ms left that is 6 - 7, clamped to 0,
            // and near the end it reaches 6.
            frame = Math.max(0, 6 - (int) ((flashEnd - currentTime) / 25L));
            // The bound check protects type sets whose frame row has fewer than 7 entries.
            if (frame < frameImages[animIndex[type]].length) {
                graphics.drawImage(frameImages[animIndex[type]][frame],
                        (int) (left + width / 2.0F),
                        (int) (top + height / 2.0F), 3);
            }
        }

        // Explosion.
        if (explosionEnd > currentTime) {
            // With 400 ms left, 3 - 4 clamps to 0; frames 0..3 match the 4-frame explosion strip.
            frame = Math.max(0, 3 - (int) ((explosionEnd - currentTime) / 100L));
            graphics.drawImage(explosionImages[frame],
                    (int) (left + width / 2.0F),
                    (int) (top + height / 2.0F), 3);
        }

        // Type -2 is not drawn, but flash and explosion above still draw after destruction.
        if (!destroyed && type != -2) {
            if (type != 6 || hasTimedOut(currentTime)) {
                if (paused) {
                    // When paused every brick is drawn using sheet column 3, the indestructible
                    // look.
                    graphics.drawRegion(sheetImage, 3 * brickWidth, 0, brickWidth,
                            brickHeight, Sprite.TRANS_NONE, (int) left, (int) top, 20);
                } else {
                    switch (type) {
                        case 0: case 1: case 2: case 3:
                            graphics.drawRegion(sheetImage, type * brickWidth, 0,
                                    brickWidth, brickHeight, Sprite.TRANS_NONE, (int) left,
                                    (int) top, 20);
                            break;
                        case 4:
                            // An untouched reinforced brick animates; after hits it uses a static
                            // damage column.
                            if (hitsLeft == 3) {
                                if (currentTime - lastArmoredFrameTime > 100L) {
                                    armoredFrame++;
                                    if (armoredFrame > armoredFrames.length - 1) {
                                        armoredFrame = 0;
                                    }
                                    lastArmoredFrameTime = currentTime;
                                }
                                graphics.drawImage(
                                        armoredImages[armoredFrames[armoredFrame]],
                                        (int) left, (int) top, 20);
                            } else {
                                // Column = 4 + 3 - hitsLeft - 1: 2 hits left gives column 4, and 1
                                // hit left gives column 5.
                                graphics.drawRegion(sheetImage,
                                        (type + 3 - hitsLeft - 1) * brickWidth, 0,
                                        brickWidth, brickHeight, Sprite.TRANS_NONE, (int) left,
                                        (int) top, 20);
                            }
                            break;
                        case 6:
                            graphics.drawRegion(sheetImage, type * brickWidth, 0,
                                    brickWidth, brickHeight, Sprite.TRANS_NONE, (int) left,
                                    (int) top, 20);
                            break;
                        case 10:
                            graphics.drawImage(weirdoImage, (int) left, (int) top, 20);
                            break;
                        case 11:
                            graphics.drawImage(shootingImage, (int) left, (int) top, 20);
                            break;
                    }
                }
            }

            // Checks that the pulse has started and has not ended; the duration is 900 ms, one
            // entry per 100 ms.
            if (currentTime < pulseEnd && pulseEnd - currentTime <= pulseDuration) {
                // Elapsed/100 gives 0..8, an index into the 9-entry pulseFrames.
                frame = (int) (pulseDuration - (pulseEnd - currentTime)) / 100;
                graphics.drawImage(pulseImages[pulseFrames[frame]],
                        (int) left, (int) top, 20);
            }
        }
    }

    /**
     * Score value for a given brick type.
     *
     * @param type brick type
     * @return score value
     */
    public static int scoreFor(int type) {
        // Types 3 and 11 and unknown types are worth nothing.
        switch (type) {
            case 0: case 1: case 2:
                return 50;
            case 4:
                return 100;
            case 6:
                return 30;
            case 10:
                return 60;
            default:
                return 0;
        }
    }

    /**
     * Releases brick images and runtime state.
     */
    public static void releaseImages() {
        sheetImage = null;
        frameImages = null;
        explosionImages = null;
        pulseImages = null;
        armoredImages = null;
        weirdoImage = null;
        shootingImage = null;
        // shots is nulled here too, and the Brick constructor recreates it.
        shots = null;
    }

    /**
     * Loads brick images from resources.
     */
    public static void loadImages() {
        // sheetImage serves as the loaded flag for all brick images.
        if (sheetImage != null) {
            return;
        }

        sheetImage = ArkanoidGame.loadImage("bricks");
        // The sheet has seven brick-sized columns side by side; brick size comes from it.
        brickWidth = sheetImage.getWidth() / 7;
        brickHeight = sheetImage.getHeight();

        explosionImages = ArkanoidGame.loadImageStrip("explosion", 4);
        pulseImages = ArkanoidGame.loadImageStrip("brickRegularAnim", 5);
        armoredImages = ArkanoidGame.loadImageStrip("brickArmoredAnim", 4);
        weirdoImage = ArkanoidGame.loadImage("bickWeirdoAnim");
        shootingImage = ArkanoidGame.loadImage("brickShootingAnim");

        int[][] masks = ArkanoidGame.loadRgbFrames("expMask");
        int[][] sheets = ArkanoidGame.loadRgbFrames("bricks");

        // Eight rows match the animIndex values 0..7, with seven mask frames per row.
        frameImages = new Image[8][7];
        for (int index = 0; index < frameImages.length; index++) {
            if (index == 0 || index == 1 || index == 2 || index == 3) {
                buildFrames(index, masks, sheets[index]);
            } else if (index == 4) {
                // Row 4 (reinforced) uses sheet frame 5; rows 5 and 7 use the separate weirdo and
                // shooting images.
                buildFrames(index, masks, sheets[5]);
            } else if (index == 5) {
                buildFrames(index, masks, weirdoImage);
            } else if (index == 6) {
                buildFrames(index, masks, sheets[6]);
            } else if (index == 7) {
                buildFrames(index, masks, shootingImage);
            }
        }
    }

    /**
     * Builds animation frames for one brick type using mask data.
     *
     * @param index frame-set index
     * @param masks cached animation masks
     * @param sheet source image strip
     */
    private static void buildFrames(int index, int[][] masks, Image sheet) {
        int srcWidth = sheet.getWidth();
        int srcHeight = sheet.getHeight();
        int[] pixels = new int[srcWidth * srcHeight];
        sheet.getRGB(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        buildFrames(index, masks, pixels);
    }

    /**
     * Builds animation frames for one brick type from raw pixel data.
     *
     * @param index frame-set index
     * @param masks cached animation masks
     * @param pixels raw ARGB pixel source
     */
    private static void buildFrames(int index, int[][] masks, int[] pixels) {
        for (int frame = 0; frame < 7; frame++) {
            int[] mask = masks[frame];
            // pixels is changed in place, so each frame's mask is applied on top of the previous
            // frames' results.
            for (int i = 0; i < pixels.length; i++) {
                // Keeps RGB with full alpha, then takes alpha from the mask; mask RGB bits are
                // ignored.
                pixels[i] = (pixels[i] | 0xFF000000) & (mask[i] | 0xFFFFFF);
            }
            // The result is sized to the brick, so the source must hold brickWidth × brickHeight
            // pixels.
            frameImages[index][frame] = Image.createRGBImage(pixels,
                    brickWidth, brickHeight, true);
        }
    }
}
