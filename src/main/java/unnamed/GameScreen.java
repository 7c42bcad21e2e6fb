/*
 * Runs one mission of the brick-breaking game on a 240x320 screen. The constructor reads the level
 * from a resource and scales ball speed, drop odds and the time limit by planet, mission and
 * replays. It then builds one collision array holding the walls, the floor, the paddle and 100
 * bricks. paintContent advances the simulation in short fixed steps, draws the frame, and queues
 * dialogs when the round ends, a ball is lost, time runs out or the paddle is hit. canHandle sends
 * keys to the tutorial, the in-game menu, pause or the paddle, while onMessage and
 * onVisibilityChanged act on dialog answers and on the results of requestAction, changing
 * ArkanoidGame's static progress and TaskScreen achievements.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.calmetix.arkanoid.ArkanoidGame;

/** Main gameplay screen: board rendering, ball/paddle updates, paddle shooting, drops, dialogs, and level progression. */
public final class GameScreen extends Displayable {
    /**
     * Longest simulation sub-step in milliseconds. The constructor sets it to the smaller of 20
     * and 37, which is 20.
     */
    private static int frameStep;
    /**
     * Brick types and time limit of the current mission. A timeLimit of Integer.MAX_VALUE means
     * the mission has no limit.
     */
    public final LevelData level;
    /**
     * Labels of the in-game menu. Their order matches the menuIndex cases in canHandle: continue,
     * restart, next mission (requestAction 12) and main menu.
     */
    private static final String[] menuItems = new String[]{"Continue", "On the new", "The next mission", "Main Menu"};
    /** Offer texts for the paid in-game bonuses, indexed by ArkanoidGame.offerIndex. */
    public static final String[] offerTexts = new String[]{"It's your lucky day !  Only now you can turn the ship shooting to the end of the current mission. Do you?", "Bonus only available to you. We can extend your ship twice !  Lengthen ?", "Only on this mission !  Slow it down all the balls .  A slower ?", "2x more points! By the end of the current mission. Activate ?", "Additional 3 lives .  Do not miss this opportunity .  You want them ?", "A difficult mission , right? We can add you cover the boat on this mission. Do you?"};
    /**
     * Live balls as Ball objects. paintContent removes a ball once it is marked missed.
     */
    public final Vector balls;
    /**
     * Collision array handed to Ball.update each step. The slot layout is fixed in buildGrid.
     */
    private final Block[] objects;
    private final Paddle racket;
    /**
     * At most five bonuses fall at once. If every slot is taken, onBallHitBrick discards the new
     * drop.
     */
    private final Bonus[] drops = new Bonus[5];
    private final ArkanoidGame midlet;
    /**
     * Cached text for the score, refreshed only through updateScoreText, so drawing never formats
     * numbers.
     */
    private String scoreText;
    private String livesText;
    /**
     * Mission score. Catching drop 103 takes off 1000, so the score can go below zero.
     */
    private int score;
    /**
     * Coins paid through ArkanoidGame.addCoins when the completion dialog is answered.
     */
    private int rewardCoins;
    /**
     * Time of the first launch, or Long.MIN_VALUE before it. The time bar, the brick point decay
     * and task 49 all count from here.
     */
    private long launchTime;
    /**
     * True when the level has no time limit, so paintContent never draws the time bar or queues
     * the time-out dialog.
     */
    private boolean noTimeLimit;
    // Remaining shield times (ms) at which the shield icon toggles while the shield runs out.
    private static final int[] flashIntervals = new int[]{2650, 2350, 2050, 1750, 1450, 1250, 950, 750, 550, 450, 350, 250, 150, 50};
    /**
     * While true, the floor block objects[3] has its top raised from 293 to 290 and the shield
     * icon is drawn.
     */
    public boolean shieldActive;
    /**
     * Time at which the shield ends. startShieldTimer only ever pushes it later.
     */
    private long shieldEndTime;
    /**
     * Time of the next brick pulse event, or Long.MIN_VALUE until the first one runs.
     */
    private long nextPulseTime;
    private final Image timeIcon;
    private final Image background;
    private final Image shieldIcon;
    /**
     * Full width of the time bar image. paintContent clips the bar to a fraction of this width.
     */
    private final int timeIconWidth;
    /**
     * Shared width of the Bonus and Pause banners, set to the wider of the two texts plus 20.
     */
    private final int labelWidth;
    /**
     * Private token posted through postEvent(17) after a life is lost. activate recognises it and
     * saves the records.
     */
    private final Object resumeToken;
    /**
     * Bottom edge of the brick grid, shared statically. Bullets below it skip the brick tests.
     */
    public static int bricksBottom;
    /**
     * Time at which the brick pause from drop 106 ends.
     */
    private long bricksPausedUntil;
    /**
     * Snapshot of the menu area with a frame drawn on it. It is captured at the end of the frame
     * in which the menu was requested and dropped when the menu closes.
     */
    private Image menuBuffer;
    /**
     * Set by key -7 in canHandle and acted on at the end of paintContent, after the frame has been
     * drawn.
     */
    private boolean menuRequested;
    private boolean menuOpen;
    /**
     * True until the first open-menu frame has queued dialog 26, so that dialog is queued once per
     * opening.
     */
    private boolean menuPending;
    /**
     * Menu geometry computed by layoutMenu from the widest label and the screen size.
     */
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int menuItemMaxWidth;
    private Image menuCursor;
    private int cursorWidth;
    /**
     * All three fonts point to the same midlet font.
     */
    private final BitmapFont fontSmall;
    private final BitmapFont fontText;
    private final BitmapFont fontLabel;
    /**
     * An explosion plays at the paddle until this time. flashX is its x offset from the paddle's
     * left edge.
     */
    private long flashUntil;
    private int flashX;
    /**
     * bombHit and shotHit hold back dialog 5 or dialog 9 until the explosion animation has
     * finished.
     */
    private boolean bombHit = false;
    private boolean shotHit = false;
    /**
     * Percent chance that a broken brick spawns a drop, tested as randomInt(100) <= dropChance.
     */
    private int dropChance = ArkanoidGame.dropChance;
    /**
     * Percent chance that a spawned drop is drawn from the good weights instead of the bad ones.
     */
    private int powerChance;
    /**
     * Tutorial message box, or null when no tutorial is running. While it is set, keys only
     * advance the tutorial and caught drops have no effect.
     */
    private MessageBox hint;
    private long hintDeadline;
    /**
     * Step of the scripted paddle demo in the tutorial. The values 0 to 4 loop through move, stop,
     * move back, stop, and 5 launches the ball.
     */
    private int hintStep;
    /**
     * Earlier completed plays of this mission. Brick points are divided by this count plus one,
     * capped at 6.
     */
    private int levelPlays;
    /**
     * Set by paid offer 2, so every ball created later in the mission is slowed as well.
     */
    private boolean ballsPowered = false;
    private boolean doublePoints = false;
    /**
     * warningShown starts the blinking of the Bonus label, and warningBlink is its current on or
     * off phase.
     */
    private boolean warningShown;
    private boolean warningBlink = true;
    private long blinkTime;
    /**
     * Latest GameScreen, stored statically by the constructor.
     */
    public static GameScreen instance;
    /**
     * While paused, the simulation does not run but the frame is still drawn, with the balls
     * blinking.
     */
    private boolean paused;
    private long pauseTime;
    private boolean pauseBlink;
    /**
     * Unit launch direction computed by updateAim from angle, in radians. angle is kept between
     * 0.23 and 2.9.
     */
    private Vec2 ballDir;
    private float angle;
    private Image aimImage;
    /**
     * Direction in which the aim angle sweeps. updateAim flips it at either end of the range.
     */
    private boolean angleUp;
    /**
     * Four-byte scratch buffer for the little-endian words in the level resource. It is static and
     * shared.
     */
    private static byte[] readBuf = new byte[4];
    /**
     * Set after the bomb-hit purchase. It turns off the extra bomb odds of the early missions in
     * onBallHitBrick.
     */
    private boolean noFreeDrop = false;
    private int menuIndex = 0;
    /**
     * The first key release reaching this screen is ignored. activate sets it again when the
     * tutorial starts.
     */
    private boolean skipFirstRelease = true;
    /**
     * Set by the menu's Continue item. The next open-menu frame closes the menu.
     */
    private boolean continueRequested = false;
    /**
     * Time of the previous frame. frameDelta is the time still to be simulated in the current
     * frame.
     */
    private long lastFrameTime = Long.MIN_VALUE;
    private long frameDelta;
    /**
     * roundOver and ballLost start each frame as true and are cleared by any standing brick or any
     * ball still in play.
     */
    private boolean roundOver;
    private boolean ballLost;
    private boolean aimShown;
    /**
     * Clip saved around the time bar drawing and restored after it.
     */
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    /**
     * racketPowered and shotsOn record the paid shooting and shield bonuses. After a lost ball
     * they decide which purchase dialog, 20 or 21, is offered.
     */
    private boolean racketPowered = false;
    private boolean shotsOn = false;
    /**
     * Set when any ball is missed or cleared this mission. Task 6 completes only if it stays
     * false.
     */
    private boolean ballsLost = false;
    // Caught drops of the good (< 100) and bad (>= 100) kinds.
    private int goodDropsCaught;
    private int badDropsCaught;

    /**
     * Creates the whole mission state. The level is loaded before buildGrid reads its brick types,
     * and the static images are loaded before the paddle, balls and bricks are built.
     */
    public GameScreen(GameHost host, ArkanoidGame midlet) {
        super(host, 240, 320);
        this.scoreText = "0";
        this.score = 0;
        this.rewardCoins = 0;
        this.launchTime = Long.MIN_VALUE;
        this.levelPlays = 0;
        this.warningShown = false;
        this.nextPulseTime = Long.MIN_VALUE;
        this.resumeToken = new Object();
        this.midlet = midlet;
        instance = this;
        this.level = this.loadLevel(ArkanoidGame.planet, ArkanoidGame.mission);
        // Base ball speed is reset for every screen, so the bonus below never builds on the value
        // from an earlier mission. addBall reads these static values.
        ArkanoidGame.speedX = 0.15F;
        ArkanoidGame.speedY = -0.08F;
        // Speed bonus in percent, capped at 100. For example replays 1, planet 2 and mission 3
        // give 10 + 20 + 3 = 33, so speedX becomes 0.15 * 1.33 = 0.1995 and speedY becomes
        // -0.1064.
        int speedBonus = Math.min(ArkanoidGame.replays * 10 + ArkanoidGame.planet * 10 + ArkanoidGame.mission, 100);
        ArkanoidGame.speedX += ArkanoidGame.speedX * speedBonus / 100.0F;
        ArkanoidGame.speedY += ArkanoidGame.speedY * speedBonus / 100.0F;
        // All three fonts alias the midlet's single font.
        this.fontSmall = fontText = fontLabel = midlet.font;
        // min(20, 37) gives a 20 ms simulation step.
        frameStep = (int)Math.abs(20.0F) < (int)Math.abs(-37.5F) ? (int)Math.abs(20.0F) : (int)Math.abs(-37.5F);
        // These static images are released again in reset.
        Bonus.loadImages();
        Brick.loadImages();
        Ball.loadImages();
        this.balls = new Vector();
        this.racket = new Paddle(50, this);

        // One ball, plus one more for each level of owned bonus 1.
        for(int ballIndex = 0; ballIndex < ArkanoidGame.bonusCounts[1] + 1; ++ballIndex) {
            this.addBall();
        }

        // Each planet has its own background, named "bck" followed by the planet number.
        this.background = ArkanoidGame.loadImage(new StringBuffer("bck").append(ArkanoidGame.planet).toString());
        this.timeIcon = ArkanoidGame.loadImage("time");
        this.shieldIcon = ArkanoidGame.loadImage("shield");
        this.timeIconWidth = this.timeIcon.getWidth();
        if (fontText.stringWidth("Pause") > fontText.stringWidth("Bonus")) {
            this.labelWidth = fontText.stringWidth("Pause") + 20;
        } else {
            this.labelWidth = fontText.stringWidth("Bonus") + 20;
        }

        ArkanoidGame.loadBanner("db");
        Bullet.bulletWidth = (Bullet.bulletImage = ArkanoidGame.loadImage("racketBullet")).getWidth();
        Bullet.bulletHeight = Bullet.bulletImage.getHeight();
        // Needs width and height from the superclass and the banner height loaded just above.
        this.layoutMenu();
        // 105 slots: walls, floor and paddle in 0..4 and 100 bricks in 5..104.
        this.objects = new Block[105];
        this.buildGrid();
        this.updateLivesText();
        // An owned level of bonus 4 raises the drop chance above the base value and skips the
        // first-plays table.
        if (ArkanoidGame.bonusCounts[4] > 0) {
            this.dropChance = ArkanoidGame.dropChance + LevelTable.rows[4][ArkanoidGame.bonusCounts[4]];
        } else if (ArkanoidGame.planet == 0) {
            // First plays of the opening missions get a fixed drop chance.
            if (ArkanoidGame.mission == 0 && ArkanoidGame.missionPlays[0] == 0) {
                this.dropChance = 60;
            }
            if (ArkanoidGame.mission == 1 && ArkanoidGame.missionPlays[1] == 0) {
                this.dropChance = 50;
            }
            if (ArkanoidGame.mission == 2 && ArkanoidGame.missionPlays[2] == 0) {
                this.dropChance = 45;
            }
            if (ArkanoidGame.mission == 3 && ArkanoidGame.missionPlays[3] == 0) {
                this.dropChance = 35;
            }
            if (ArkanoidGame.mission == 4 && ArkanoidGame.missionPlays[4] == 0) {
                this.dropChance = 30;
            }
        }

        // Base chance of a good drop falls with the planet. Planets outside 0..4 keep the default
        // 0.
        switch(ArkanoidGame.planet) {
        case 0:
            this.powerChance = 60;
            break;
        case 1:
            this.powerChance = 50;
            break;
        case 2:
            this.powerChance = 40;
            break;
        case 3:
            this.powerChance = 25;
            break;
        case 4:
            this.powerChance = 15;
            break;
        default:
            break;
        }

        // Each unit of replays takes 5 points off. For example planet 0 with replays 2 gives 60
        // - 10 = 50.
        if (ArkanoidGame.replays > 0) {
            this.powerChance -= Math.max(ArkanoidGame.replays * 5, 0);
        }

        // Missions 0..4 add 10 points and missions 5..9 add 5. For example planet 1, mission 3 and
        // no replays give 50 + 10 = 60.
        if (ArkanoidGame.mission < 5) {
            this.powerChance += 10;
        } else if (ArkanoidGame.mission < 10) {
            this.powerChance += 5;
        }

        // With saved progress at planet 0, mission 0, the test randomInt(100) <= powerChance
        // passes for any roll up to 100.
        if (ArkanoidGame.savedMission == 0 && ArkanoidGame.savedPlanet == 0) {
            this.powerChance = 100;
        }

        ArkanoidGame.loadFrames("chrome");
        // Missions are indexed as mission + planet * 15, with 15 missions per planet.
        this.levelPlays = ArkanoidGame.missionPlays[ArkanoidGame.mission + ArkanoidGame.planet * 15];
        // On a first play of this mission, rewardCoins starts at 1. It is later handed to
        // ArkanoidGame.addCoins when the mission is completed.
        if (this.levelPlays == 0) {
            ++this.rewardCoins;
        }

        // A zero startTime means unset. It is back-dated by 150000 ms, which shortens the first
        // wait before the Bonus label blinks; paintContent checks that wait against 300000 ms.
        if (ArkanoidGame.startTime == 0L) {
            ArkanoidGame.startTime = ArkanoidGame.now() - 150000L;
        }

        this.ballDir = new Vec2(0.0F, 0.0F);
        // 1.565 rad is close to a right angle, so the first aim points almost straight up.
        this.angle = 1.565F;
        this.aimImage = ArkanoidGame.loadImage("sight");
        this.updateAim();
        System.gc();
    }

    /**
     * Frees the static images and frames loaded by the constructor. After this call the screen can
     * no longer draw.
     */
    public final void reset() {
        ArkanoidGame.releaseFrames();
        ArkanoidGame.releaseBanner();
        Brick.releaseImages();
        Bonus.releaseImages();
        Bullet.bulletImage = null;
        Ball.releaseImages();
        System.gc();
    }

    /** Little-endian value of the given bytes. */
    private static long readLong(byte[] bytes) {
        long value = 0L;

        for(int index = 0; index < bytes.length; ++index) {
            // The mask stops sign extension of negative bytes. For example, the bytes 0x10, 0x27,
            // 0, 0 give 16 + 39 * 256 = 10000.
            value += (long)(bytes[index] & 255) << (index << 3);
        }

        return value;
    }

    /**
     * Walks the maps.bas resource to the block of the given planet and mission and reads its time
     * limit and brick bytes. If an IOException occurs, the limit stays at Integer.MAX_VALUE.
     */
    private LevelData loadLevel(int planet, int mission) {
        byte[] bricks = null;
        int timeLimit = Integer.MAX_VALUE;

        try {
            InputStream in;
            (in = this.getClass().getResourceAsStream("/maps.bas")).read();
            in.read();

            // Skip the preceding planets, then the preceding missions, each stored as a length-prefixed block.
            for(int skipped = 0; skipped < planet; ++skipped) {
                in.read(readBuf);
                new DataInputStream(in).skipBytes((int)readLong(readBuf));
            }

            // Two four-byte words at the start of the chosen planet are read and not used.
            in.read(readBuf);
            in.read(readBuf);

            for(int skipped = 0; skipped < mission; ++skipped) {
                in.read(readBuf);
                new DataInputStream(in).skipBytes((int)readLong(readBuf));
            }

            // In the mission block, the first word is not used, the second is the time limit in ms
            // and the third is the brick count.
            in.read(readBuf);
            in.read(readBuf);
            timeLimit = (int)readLong(readBuf);
            in.read(readBuf);
            bricks = new byte[(int)readLong(readBuf)];

            for(int index = 0; index < bricks.length; ++index) {
                bricks[index] = (byte)in.read();
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // For a repeat play (replays > 0) the limit shrinks by 10% per unit, but never below 45
        // s. For example 120000 ms with replays 2 gives 96000. Each unit also turns one random
        // brick into type 11.
        if (ArkanoidGame.replays > 0) {
            if (timeLimit != Integer.MAX_VALUE) {
                timeLimit = timeLimit * (100 - ArkanoidGame.replays * 10) / 100;
            }

            // A limit of Integer.MAX_VALUE is not scaled, and max leaves it unchanged. For example
            // 40000 with replays 1 gives 36000, which is then raised to 45000.
            timeLimit = Math.max(timeLimit, 45000);

            for(int extra = 0; extra < ArkanoidGame.replays; ++extra) {
                bricks[ArkanoidGame.randomInt(bricks.length - 1)] = 11;
            }
        }

        return new LevelData(bricks, timeLimit);
    }

    /**
     * Clamps the angle, flipping the sweep direction at either end, then rotates (1, 0) by minus
     * the angle. The result is (cos a, -sin a), which points upward on screen. At 0.23 this gives
     * about (0.97, -0.23), a shallow aim to the right.
     */
    private void updateAim() {
        if (this.angle < 0.23F) {
            this.angle = 0.23F;
            this.angleUp = !this.angleUp;
        }

        if (this.angle > 2.9F) {
            this.angle = 2.9F;
            this.angleUp = !this.angleUp;
        }

        this.ballDir.set(1.0F, 0.0F);
        float rotation = -this.angle;
        float sin = (float)Math.sin(rotation);
        float cos = (float)Math.cos(rotation);
        float oldX = this.ballDir.x;
        this.ballDir.x = cos * this.ballDir.x + sin * this.ballDir.y;
        this.ballDir.y = cos * this.ballDir.y + sin * oldX;
    }

    /**
     * Sizes and centres the menu. For a widest label of 120: 120 + 30 = 150, plus 2 * ((240 - 150)
     * / 3) = 60, gives a width of 210 and menuX = 15.
     */
    private void layoutMenu() {
        this.menuItemMaxWidth = 0;

        for(int item = 0; item < menuItems.length; ++item) {
            if (fontLabel.stringWidth(menuItems[item]) > this.menuItemMaxWidth) {
                this.menuItemMaxWidth = fontLabel.stringWidth(menuItems[item]);
            }
        }

        this.menuItemMaxWidth += 30;
        this.menuWidth = this.menuItemMaxWidth + ((this.width - this.menuItemMaxWidth) / 3 << 1);
        // Four items, each with a gap of one banner height, plus three spare rows make 11 banner
        // heights.
        this.menuHeight = (menuItems.length + menuItems.length + 3) * ArkanoidGame.bannerHeights[0];
        this.menuX = (this.width - this.menuWidth) / 2;
        this.menuY = (this.height - this.menuHeight) / 2;
    }

    private void buildGrid() {
        // Slots 0..3 are the walls and the floor, slot 4 is the paddle, slots 5..104 the 10x10 bricks.
        this.objects[0] = new Block(-6.0F, 16.0F, 0.0F, 299.0F);
        this.objects[1] = new Block(-6.0F, 16.0F, 246.0F, 22.0F);
        this.objects[2] = new Block(240.0F, 16.0F, 246.0F, 299.0F);
        this.objects[3] = new Block(-6.0F, 293.0F, 246.0F, 299.0F);
        this.objects[4] = this.racket;
        int row = 0;

        // Rows start at y = 22, just below the top wall. The brick at row r and column c uses
        // brickTypes[r * 10 + c] and sits in slot r * 10 + c + 5, so the level needs at least 100
        // brick bytes.
        for(int y = 22; row < 10; y += Brick.brickHeight) {
            int column = 0;

            for(int x = 0; column < 10; x += Brick.brickWidth) {
                int index;
                this.objects[(index = row * 10 + column) + 5] = new Brick(this.level.brickTypes[index], x, y);
                ++column;
            }

            ++row;
        }

        // bricksBottom is the bottom edge of the last brick. Bullets below it do not test bricks.
        bricksBottom = (int)this.objects[this.objects.length - 1].bottom;
        // The level has no time limit when its limit is Integer.MAX_VALUE.
        this.noTimeLimit = this.level.timeLimit == Integer.MAX_VALUE;
    }

    /**
     * On WAKE_TOKEN it starts the tutorial if it has not been done, and otherwise shows dialog 4,
     * the start-of-mission bonus prompt. On resumeToken it saves the records.
     */
    public final boolean activate(Object token) {
        boolean result = super.activate(token);
        if (token == WAKE_TOKEN) {
            if (!ArkanoidGame.tutorialDone[0]) {
                this.hintStep = 0;
                this.skipFirstRelease = true;
                // The box is four fifths of the width, 192 px, centred at x = 24, and placed at
                // one sixth of the height.
                this.hint = new MessageBox(this.host, "Move the ship with the arrow keys left or right or use keys 4 and 6", (this.width - (this.width / 5 << 2)) / 2, this.height / 6, this.width / 5 << 2, fontText, "Next", fontText);
            } else {
                this.midlet.showDialog(4, null);
            }
        } else if (token == this.resumeToken) {
            this.midlet.tryWriteRecords("ARKANOID");
        }

        return result;
    }

    /**
     * Acts on the answer to the current dialog by its kind. Selection 0 mostly asks the midlet for
     * a paid action, and the result returns through onVisibilityChanged. Cases that break reach
     * dismissDialog at the end, and cases that return leave the dialog handling to the case
     * itself.
     */
    public final void onMessage(Object message) {
        if (this.midlet.dialog != null) {
            int selection = this.midlet.dialog.getSelected();
            switch(this.midlet.dialog.kind) {
            // Out of lives: selection 0 asks for an extra ball (action 1), and any other selection
            // goes to goNextMission.
            case 0:
                if (selection == 0) {
                    this.midlet.requestAction(1);
                    return;
                }

                this.goNextMission();
                return;
            // Mission completed. It banks the score and coins, checks the end-of-mission tasks,
            // counts the play and advances to the next mission.
            case 1: {
                ArkanoidGame.addScore(this.score);
                ArkanoidGame.addCoins(this.rewardCoins);

                // Balls still in play have their timed achievements checked too.
                for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
                    ((Ball)this.balls.elementAt(ballIndex)).checkTimeAchievements(this.localTime);
                }

                if (TaskScreen.isActiveMission(6) && !this.ballsLost) {
                    TaskScreen.markCompleted(6);
                }

                if (this.score >= 500 && TaskScreen.isActiveMission(1)) {
                    TaskScreen.markCompleted(1);
                }

                if (this.goodDropsCaught == 0 && TaskScreen.isActiveMission(5)) {
                    TaskScreen.markCompleted(5);
                }

                if (this.badDropsCaught > 0 && TaskScreen.isActiveMission(9)) {
                    TaskScreen.markCompleted(9);
                }

                if (this.score >= 4500 && TaskScreen.isActiveMission(13)) {
                    TaskScreen.markCompleted(13);
                }

                if (TaskScreen.isActiveMission(20) && this.score <= 500) {
                    TaskScreen.markCompleted(20);
                }

                if (this.badDropsCaught >= 3 && TaskScreen.isActiveMission(28)) {
                    TaskScreen.markCompleted(28);
                }

                if (this.score >= 5500 && TaskScreen.isActiveMission(33)) {
                    TaskScreen.markCompleted(33);
                }

                if (TaskScreen.isActiveMission(42) && this.score <= 400) {
                    TaskScreen.markCompleted(42);
                }

                if (this.badDropsCaught >= 10 && TaskScreen.isActiveMission(47)) {
                    TaskScreen.markCompleted(47);
                }

                // Task 49 needs the mission finished within 60 s of the first launch.
                if (this.localTime - this.launchTime <= 60000L && TaskScreen.isActiveMission(49)) {
                    TaskScreen.markCompleted(49);
                }

                if (this.score >= 8000 && TaskScreen.isActiveMission(54)) {
                    TaskScreen.markCompleted(54);
                }

                // The play is counted under the mission just finished, before the mission index
                // moves on.
                ++ArkanoidGame.missionPlays[ArkanoidGame.mission + ArkanoidGame.planet * 15];
                boolean advanced = true;
                // After mission 14 the count restarts at 0 on the next planet, taken from
                // savedPlanet.
                if (++ArkanoidGame.mission >= 15) {
                    ArkanoidGame.mission = 0;
                    if (++ArkanoidGame.savedPlanet >= 5) {
                        // Last planet finished: offer to play the whole game again.
                        if (TaskScreen.isActiveMission(59)) {
                            TaskScreen.markCompleted(59);
                        }

                        this.midlet.dialog = null;
                        this.midlet.showDialog(18, null);
                        advanced = false;
                    } else {
                        ArkanoidGame.planet = ArkanoidGame.savedPlanet;
                    }
                }

                // At a rank threshold the new mission becomes the saved checkpoint. Afterwards
                // state 103 is entered if any task was completed, otherwise 102.
                if (advanced) {
                    if (ArkanoidGame.isRankThreshold(ArkanoidGame.mission)) {
                        ArkanoidGame.savedMission = ArkanoidGame.mission;
                        ArkanoidGame.planet = ArkanoidGame.savedPlanet;
                    }

                    this.midlet.tryWriteRecords("ARKANOID");
                    this.midlet.setState(TaskScreen.hasCompletedMission() ? 103 : 102);
                    break;
                }

                // When the whole game is finished, this returns without dismissing, so dialog 18
                // stays on screen.
                return;
            }
            // Time is up: action 9 restarts the timer if bought. Otherwise goNextMission runs and
            // the game resumes.
            case 2:
                if (selection == 0) {
                    this.midlet.requestAction(9);
                    return;
                }

                this.goNextMission();
                this.resumeGame();
                return;
            // Selection 0 asks for the unlock (action 2). Any other choice returns to the saved
            // checkpoint.
            case 3:
                if (selection == 0) {
                    this.midlet.requestAction(2);
                    return;
                }

                ArkanoidGame.restoreSavedPosition();
                this.midlet.setState(101);
                break;
            // Start-of-mission prompt. If it is declined, the owned shield (bonus 2) and shooting
            // (bonus 5) start with durations from LevelTable. The dialog was dismissed first, so
            // both paths return.
            case 4:
                if (selection == 0) {
                    this.midlet.requestAction(0);
                    return;
                }

                this.midlet.dismissDialog();
                if (ArkanoidGame.bonusCounts[2] > 0) {
                    int duration = LevelTable.rows[2][ArkanoidGame.bonusCounts[2]];
                    this.startShieldTimer(this.localTime, duration);
                }

                if (ArkanoidGame.bonusCounts[5] > 0) {
                    int duration = LevelTable.rows[5][ArkanoidGame.bonusCounts[5]];
                    this.racket.enableShooting(this.localTime, duration);
                    return;
                }

                return;
            // Bomb hit. If the extra ball is not bought, every ball is cleared, and with no balls
            // left the next paintContent treats the ball as lost.
            case 5:
                if (selection == 0) {
                    this.midlet.requestAction(10);
                    return;
                }

                this.clearBalls();
                break;
            case 8:
                this.midlet.dismissDialog();
                return;
            // Hit by a brick shot. This works like the bomb case, with action 11.
            case 9:
                if (selection == 0) {
                    this.midlet.requestAction(11);
                    return;
                }

                this.clearBalls();
                break;
            case 10:
                if (selection == 0) {
                    break;
                }

                return;
            // Main-menu confirmation: 0 buys the unlock, 1 returns to the checkpoint and goes to
            // state 3, and any other choice only closes the dialog.
            case 11:
                if (selection == 0) {
                    this.midlet.requestAction(13);
                    return;
                }

                if (selection == 1) {
                    ArkanoidGame.restoreSavedPosition();
                    this.midlet.tryWriteRecords("ARKANOID");
                    this.midlet.setState(3);
                    break;
                }

                this.midlet.dismissDialog();
                return;
            case 12:
                this.midlet.setState(3);
                break;
            // Paid offer: 0 requests purchase 16, and any other choice moves on to the next offer
            // and saves.
            case 17:
                if (selection == 0) {
                    this.midlet.requestAction(16);
                    return;
                }

                this.nextOffer(true);
                break;
            // Replaying the game resets progress to the start. The higher replays count raises
            // ball speed, shortens the time limits and adds type-11 bricks.
            case 18:
                if (selection == 0) {
                    ArkanoidGame.savedPlanet = 0;
                    ArkanoidGame.planet = 0;
                    ArkanoidGame.mission = 0;
                    ArkanoidGame.savedMission = 0;
                    ++ArkanoidGame.replays;
                    this.midlet.tryWriteRecords("ARKANOID");
                    this.midlet.setState(3);
                    break;
                }

                return;
            case 19:
                if (selection == 0) {
                    this.midlet.requestAction(17);
                    return;
                }

                this.midlet.dismissDialog();
                return;
            case 20:
                if (selection == 0) {
                    this.midlet.requestAction(18);
                    return;
                }

                this.midlet.dismissDialog();
                return;
            case 21:
                if (selection == 0) {
                    this.midlet.requestAction(19);
                    return;
                }

                break;
            case 26:
                if (selection == 0) {
                    this.midlet.requestAction(12);
                    return;
                }

                this.midlet.dismissDialog();
                return;
            default:
                return;
            }

            this.midlet.dismissDialog();
        }
    }

    /**
     * Handles the result of a requestAction, keyed by ArkanoidGame.requestCode. With confirmed
     * true it applies the bought effect. With false it takes the same route the matching dialog
     * takes when the offer is declined.
     */
    public final void onVisibilityChanged(boolean confirmed) {
        if (confirmed) {
            switch(ArkanoidGame.requestCode) {
            // Both purchases skip the mission and go straight to the completion dialog with the
            // current score and coins.
            case 0:
            case 12:
                this.midlet.dialog = null;
                this.midlet.showDialog(1, new Object[]{new Integer(this.score), new Integer(this.rewardCoins)});
                return;
            case 1:
                this.addBall();
                this.midlet.dismissDialog();
                return;
            case 2:
                ArkanoidGame.allUnlocked = true;
                ArkanoidGame.savedMission = ArkanoidGame.mission;
                ArkanoidGame.savedPlanet = ArkanoidGame.planet;
                this.goNextMission();
                return;
            // The bought extra time restarts the mission timer from now.
            case 9:
                this.launchTime = this.localTime;
                this.midlet.dismissDialog();
                return;
            // After a bomb purchase the early-mission bomb odds are turned off, a ball is added
            // and dialog 8 is shown.
            case 10:
                this.noFreeDrop = true;
                this.addBall();
                this.midlet.dialog = null;
                this.midlet.showDialog(8, null);
                return;
            case 11:
                this.addBall();
                this.midlet.dialog = null;
                this.midlet.showDialog(8, null);
                return;
            case 13:
                ArkanoidGame.allUnlocked = true;
                ArkanoidGame.savedMission = ArkanoidGame.mission;
                ArkanoidGame.savedPlanet = ArkanoidGame.planet;
                this.midlet.tryWriteRecords("ARKANOID");
                this.midlet.dialog = null;
                this.midlet.showDialog(12, null);
                return;
            // Applies the offer at offerIndex, then moves to the next offer. 604800000 ms is seven
            // days, which in practice lasts to the end of the mission.
            case 16:
                this.midlet.dismissDialog();
                switch(ArkanoidGame.offerIndex) {
                case 0:
                    this.racketPowered = true;
                    this.racket.enableShooting(this.localTime, 604800000);
                    break;
                case 1:
                    this.racket.resize((int)this.racket.width);
                    break;
                case 2:
                    for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
                        ((Ball)this.balls.elementAt(ballIndex)).slowDown(this.localTime, 604800000);
                    }

                    this.ballsPowered = true;
                    break;
                case 3:
                    this.doublePoints = true;
                    break;
                case 4:
                    ArkanoidGame.lives += 3;
                    this.updateLivesText();
                    this.midlet.tryWriteRecords("ARKANOID");
                    break;
                case 5:
                    this.shotsOn = true;
                    this.startShieldTimer(this.localTime, 604800000);
                    break;
                default:
                    break;
                }

                this.nextOffer(true);
                return;
            case 17:
                this.midlet.dismissDialog();
                ArkanoidGame.allUnlocked = true;
                ArkanoidGame.savedMission = ArkanoidGame.mission;
                ArkanoidGame.savedPlanet = ArkanoidGame.planet;
                this.midlet.tryWriteRecords("ARKANOID");
                this.midlet.setState(101);
                return;
            case 18:
                this.racketPowered = true;
                this.racket.enableShooting(this.localTime, 604800000);
                this.midlet.dismissDialog();
                return;
            case 19:
                this.shotsOn = true;
                this.startShieldTimer(this.localTime, 604800000);
                this.midlet.dismissDialog();
                break;
            default:
                break;
            }

            return;
        }

        // Declined or failed requests. For example code 0 shows the start-of-mission dialog again,
        // and codes 10 and 11 clear the balls as the hit dialogs do.
        switch(ArkanoidGame.requestCode) {
        case 0:
            this.midlet.dialog = null;
            this.midlet.showDialog(4, null);
            return;
        case 1:
            this.goNextMission();
            return;
        case 2:
        case 13:
            ArkanoidGame.restoreSavedPosition();
            this.midlet.tryWriteRecords("ARKANOID");
            // Code 2 returns to state 101 and code 13 to state 3.
            this.midlet.setState(ArkanoidGame.requestCode == 2 ? 101 : 3);
            this.midlet.dismissDialog();
            return;
        case 9:
            this.goNextMission();
            this.resumeGame();
            return;
        case 10:
        case 11:
            this.midlet.dismissDialog();
            this.clearBalls();
            return;
        case 12:
        case 17:
        case 18:
        case 19:
            this.midlet.dismissDialog();
            return;
        case 16:
            this.midlet.dismissDialog();
            this.nextOffer(true);
            break;
        default:
            break;
        }
    }

    /**
     * Moves to the next paid offer, wrapping after the last one, and saves only when asked.
     */
    private void nextOffer(boolean save) {
        // With six offers, index 5 moves to 6, which is past 5, so it wraps to 0.
        if (++ArkanoidGame.offerIndex > offerTexts.length - 1) {
            ArkanoidGame.offerIndex = 0;
        }

        if (save) {
            this.midlet.tryWriteRecords("ARKANOID");
        }

    }

    /**
     * Without a rank threshold at the current mission, it shows unlock dialog 3. Otherwise it
     * returns to the saved checkpoint, saves and enters state 101.
     */
    private void goNextMission() {
        if (!ArkanoidGame.isRankThreshold(ArkanoidGame.mission)) {
            this.midlet.dialog = null;
            this.midlet.showDialog(3, null);
            return;
        }

        ArkanoidGame.restoreSavedPosition();
        this.midlet.tryWriteRecords("ARKANOID");
        this.midlet.setState(101);
        this.midlet.dismissDialog();
    }

    /**
     * Handles a key event, where action 0 is a press and 1 a release. It returns false when the
     * screen used the key and true only for keys it left alone.
     */
    public final boolean canHandle(int action, int keyCode) {
        boolean handled = true;
        if (action == 1 && this.skipFirstRelease) {
            this.skipFirstRelease = false;
            return false;
        }

        // During the tutorial any key release moves on. The first release shows the launch hint
        // and step 5, and the next one marks the tutorial done, saves and enters state 101.
        if (this.hint != null) {
            if (action == 1) {
                if (this.hintStep <= 4) {
                    this.hint = new MessageBox(this.host, "Press Fire or 5 to release the ball from the ship", (this.width - (this.width / 5 << 2)) / 2, this.height / 6, this.width / 5 << 2, fontText, "Next", fontText);
                    this.hintStep = 5;
                    this.hintDeadline = this.localTime + 500L;
                } else {
                    ArkanoidGame.tutorialDone[0] = true;
                    this.midlet.tryWriteRecords("ARKANOID");
                    this.midlet.setState(101);
                    this.hint = null;
                }
            }

            return false;
        }

        // Open menu: -2 and -1 move the cursor with wrap-around, and -5 picks the item. All other
        // keys do nothing.
        if (this.menuOpen) {
            if (action == 0) {
                if (keyCode == -2) {
                    if (++this.menuIndex > menuItems.length - 1) {
                        this.menuIndex = 0;
                    }
                } else if (keyCode == -1) {
                    if (--this.menuIndex < 0) {
                        this.menuIndex = menuItems.length - 1;
                    }
                } else if (keyCode == -5) {
                    switch(this.menuIndex) {
                    case 0:
                        this.continueRequested = true;
                        break;
                    case 1:
                        if (!ArkanoidGame.isRankThreshold(ArkanoidGame.mission)) {
                            this.midlet.showDialog(19, null);
                            break;
                        }

                        this.midlet.setState(101);
                        break;
                    case 2:
                        this.midlet.requestAction(12);
                        break;
                    case 3:
                        if (!ArkanoidGame.isRankThreshold(ArkanoidGame.mission)) {
                            this.midlet.showDialog(11, null);
                            break;
                        }

                        this.midlet.setState(3);
                        break;
                    default:
                        break;
                    }

                    handled = false;
                }
            }
        } else {
            // While paused, any press resumes and every key is consumed.
            if (this.paused) {
                if (action == 0) {
                    this.resumeGame();
                }

                return false;
            }

            if (action == 0) {
                if (keyCode != -3 && keyCode != -4) {
                    if (keyCode == -5) {
                        this.launchBall();
                        handled = false;
                    } else if (keyCode == -6) {
                        // Skip offers the player already owns.
                        while (this.racketPowered && ArkanoidGame.offerIndex == 0 || this.shieldActive && ArkanoidGame.offerIndex == 5) {
                            this.nextOffer(false);
                        }

                        // Opening the offer resets the five-minute Bonus timer and stops the
                        // blinking before pausing and showing offer 17.
                        this.warningShown = false;
                        ArkanoidGame.startTime = ArkanoidGame.now();
                        this.midlet.tryWriteRecords("ARKANOID");
                        this.pauseGame();
                        this.midlet.showDialog(17, null);
                        handled = false;
                    } else if (keyCode == -7) {
                        this.menuRequested = true;
                        handled = false;
                    }
                } else {
                    // Pressing -3 or -4 starts the paddle moving, and releasing either key
                    // (handled below) stops it.
                    this.racket.move(keyCode == -3);
                    handled = false;
                }
            } else if (action == 1 && (keyCode == -3 || keyCode == -4)) {
                this.racket.moving = false;
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Does nothing when already paused, so pauseTime and the blink phase are not reset by repeated
     * calls.
     */
    private void pauseGame() {
        if (!this.paused) {
            this.pause();
            this.pauseBlink = false;
            this.pauseTime = ArkanoidGame.now();
            this.paused = true;
            this.racket.moving = false;
        }

    }

    private void resumeGame() {
        this.resume();
        this.paused = false;
    }

    /**
     * Launches only the first ball resting on the paddle. A second fire press is needed for the
     * next one.
     */
    private void launchBall() {
        for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
            Ball ball;
            if (!(ball = (Ball)this.balls.elementAt(ballIndex)).isOnPaddle()) {
                continue;
            }

            // Keep the ball's speed but point it along the aim direction.
            float speed = ball.velocity.length();
            ball.velocity.set(this.ballDir.x, this.ballDir.y);
            ball.velocity.setLength(speed);
            // Keeps the ball on the paddle top.
            ball.position.y = this.racket.top - Ball.radius;
            ball.release(this.localTime);
            break;
        }

        // The launch time is set on the first launch only, so later launches do not restart the
        // timer.
        if (this.launchTime == Long.MIN_VALUE) {
            this.launchTime = ArkanoidGame.now();
        }
    }

    /**
     * Runs the simulation for the time since the last frame, draws everything, then checks for
     * round end, lost balls, time-out and menu requests. It returns false while the menu is open.
     */
    public final boolean paintContent() {
        if (this.lastFrameTime == Long.MIN_VALUE) {
            // On the first frame, one step of time is assumed to have passed, so the loop below
            // runs at least once.
            this.lastFrameTime = this.localTime - frameStep;
        }

        this.frameDelta = this.localTime - this.lastFrameTime;
        this.lastFrameTime = this.localTime;
        // With the menu open, only the cached menu is drawn and no time is simulated.
        if (this.menuOpen) {
            this.graphics.drawImage(this.menuBuffer, this.menuX, this.menuY, 20);
            int itemX = this.menuX + (this.menuWidth - this.menuItemMaxWidth) / 2;
            int item = 0;

            // Items start two banner heights below the menu top and are spaced two banner heights
            // apart.
            for(int itemY = this.menuY + (ArkanoidGame.bannerHeights[0] << 1); item < menuItems.length; itemY += ArkanoidGame.bannerHeights[0] << 1) {
                ArkanoidGame.drawBanner(this.graphics, this.fontLabel, itemX, itemY, menuItems[item], this.menuItemMaxWidth);
                if (item == this.menuIndex) {
                    // The cursor is drawn left of the selected item and mirrored on its right.
                    this.graphics.drawImage(this.menuCursor, itemX - 6, itemY + 2, 20);
                    this.graphics.drawRegion(this.menuCursor, 0, 0, this.cursorWidth, this.menuCursor.getHeight(), Sprite.TRANS_MIRROR, itemX + this.menuItemMaxWidth + 6, itemY + 2, 24);
                }

                ++item;
            }

            // Closing the menu leaves the game paused. The next key press reaches the paused
            // branch of canHandle and resumes it.
            if (this.continueRequested) {
                this.continueRequested = false;
                this.menuOpen = false;
                this.menuBuffer = null;
                this.menuCursor = null;
            } else if (this.menuPending) {
                this.menuPending = false;
                this.midlet.queueDialog(26, null);
            }

            return false;
        }

        this.roundOver = true;
        this.ballLost = true;

        // Advance the simulation in steps of at most frameStep milliseconds.
        while(this.frameDelta > 0L) {
            // For example, a 45 ms frame ending at 1000 is simulated as steps of 20, 20 and 5 ms
            // at times 975, 995 and 1000.
            float step = Math.min(this.frameDelta, frameStep);
            this.frameDelta = (long)(this.frameDelta - step);
            long time = this.lastFrameTime - this.frameDelta;
            // Paused frames skip the whole simulation but are still drawn below.
            if (!this.paused) {
                // The first check always runs the full-board wave, because nextPulseTime is still
                // unset. After that, about 80% of events pulse a single brick.
                if (this.active && (this.nextPulseTime == Long.MIN_VALUE || time >= this.nextPulseTime)) {
                    if (ArkanoidGame.randomInt(100) <= 80 && this.nextPulseTime != Long.MIN_VALUE) {
                        // Pulse one random brick that is still standing.
                        int slot = 5 + ArkanoidGame.randomInt(this.objects.length - 1 - 5);
                        boolean backwards = ArkanoidGame.randomInt(100) > 50;
                        int tries;

                        // Walks from a random brick slot to the next standing brick, wrapping
                        // within slots 5..104. It gives up after as many tries as there are slots.
                        for(tries = 0; ((Brick)this.objects[slot]).destroyed && tries < this.objects.length; ++tries) {
                            if (backwards) {
                                if (--slot < 5) {
                                    slot = this.objects.length - 1;
                                }
                            } else {
                                ++slot;
                                if (slot > this.objects.length - 1) {
                                    slot = 5;
                                }
                            }
                        }

                        Brick brick;
                        if (tries < this.objects.length && (brick = (Brick)this.objects[slot]).isBreakable()) {
                            brick.startPulse(time);
                        }
                    } else {
                        // Sweep a pulse wave across the whole board.
                        int slot = 5;

                        for(int row = 0; row < 10; ++row) {
                            // The delay grows 60 ms per row and per column, so the wave crosses
                            // the board diagonally. Row 2, column 3 starts 300 ms after the first
                            // brick.
                            int delay = row * 60;

                            for(int column = 0; column < 10; ++column) {
                                if (this.objects[slot] instanceof Brick) {
                                    ((Brick)this.objects[slot]).startPulse(time + delay);
                                }

                                delay += 60;
                                ++slot;
                            }
                        }
                    }

                    // The next pulse comes between 1.5 and 4 seconds later.
                    this.nextPulseTime = time + 1500L + ArkanoidGame.randomInt(2500);
                }

                Paddle paddle = this.racket;
                // Grow or shrink the paddle towards its target width around its centre.
                if (paddle.targetWidth != paddle.width) {
                    // The width changes at 0.2 px per ms, 4 px per 20 ms step, and stops exactly
                    // at the target.
                    float growth = 0.2F * step;
                    if (paddle.targetWidth > paddle.width) {
                        paddle.width += growth;
                        if (paddle.width > paddle.targetWidth) {
                            paddle.width = paddle.targetWidth;
                        }
                    } else {
                        paddle.width -= growth;
                        if (paddle.width < paddle.targetWidth) {
                            paddle.width = paddle.targetWidth;
                        }
                    }

                    // left and right still hold the old edges here, so the paddle stays centred.
                    // For example, left 100, right 150 and a new width of 54 give setX(100 + (50 -
                    // 54) / 2) = 98.
                    paddle.setX(paddle.left + (paddle.right - paddle.left - paddle.width) / 2.0F);
                    if (paddle.left < 0.0F) {
                        paddle.setX(0.0F);
                    }

                    if (paddle.right > 240.0F) {
                        paddle.alignRight();
                    }
                }

                // The paddle moves at 0.3 px per ms. The achievement distance counts this amount
                // every step the paddle moves.
                float move = 0.3F * step;
                if (paddle.moving) {
                    TaskScreen.distance = (int)(TaskScreen.distance + move);
                    // The tasks compare distance / 60 with 5000, 15000 and 25000, and are marked
                    // without checking whether they are active.
                    if (TaskScreen.distance / 60 > 5000) {
                        TaskScreen.markCompleted(12);
                    }

                    if (TaskScreen.distance / 60 > 15000) {
                        TaskScreen.markCompleted(31);
                    }

                    if (TaskScreen.distance / 60 > 25000) {
                        TaskScreen.markCompleted(48);
                    }
                }

                if (paddle.moving) {
                    if (paddle.movingLeft) {
                        paddle.setX(paddle.left - move);
                        if (paddle.left < 0.0F) {
                            paddle.setX(0.0F);
                        }
                    } else {
                        paddle.setX(paddle.left + move);
                        if (paddle.right > 240.0F) {
                            paddle.alignRight();
                        }
                    }
                }

                // Shooting ends once the step time passes shootingUntil, but bullets already in
                // the air keep flying.
                if (paddle.shooting && time > paddle.shootingUntil) {
                    paddle.shooting = false;
                }

                if (paddle.shooting || paddle.bullets.size() > 0) {
                    // Bullets rise at 0.08 px per ms.
                    float rise = 0.08F * step;

                    for(int bulletIndex = 0; bulletIndex < paddle.bullets.size(); ++bulletIndex) {
                        Bullet bullet = (Bullet)paddle.bullets.elementAt(bulletIndex);
                        bullet.y -= rise;
                        boolean hit = false;
                        int column;
                        // Only the brick column under the bullet's left x is tested, from the top
                        // row down. The first live brick that overlaps stops the search.
                        if (!(bullet.y > bricksBottom) && (column = (int)(bullet.x / Brick.brickWidth)) >= 0 && column < 10) {
                            for(int slot = column + 5; slot < this.objects.length; slot += 10) {
                                Brick brick;
                                if ((brick = (Brick)this.objects[slot]).isActive(time) && !(bullet.y > brick.bottom) && !(bullet.y + Bullet.bulletHeight < brick.top) && !(bullet.x > brick.right) && !(bullet.x + Bullet.bulletWidth < brick.left)) {
                                    // A bullet hit is scored like a ball hit, with no ball passed.
                                    paddle.screen.onBallHitBrick(null, brick, time);
                                    if (++TaskScreen.shots >= 50) {
                                        if (TaskScreen.isActiveMission(15)) {
                                            TaskScreen.markCompleted(15);
                                        }

                                        if (TaskScreen.shots >= 250 && TaskScreen.isActiveMission(56)) {
                                            TaskScreen.markCompleted(56);
                                        }
                                    }

                                    hit = true;
                                    break;
                                }
                            }
                        }

                        // A bullet is removed on a hit or when it reaches the top wall at y = 22.
                        // The index is stepped back so the next bullet is not skipped.
                        if (hit || bullet.y <= 22.0F) {
                            paddle.bullets.removeElementAt(bulletIndex);
                            --bulletIndex;
                        }
                    }

                    // Fire a pair of bullets every 500 ms, catching up on time lost between frames.
                    if (paddle.shooting && (paddle.bullets.size() == 0 || time - paddle.lastShotTime > 500L)) {
                        Bullet leftBullet = new Bullet(paddle.left + paddle.width / 4.0F - Bullet.bulletWidth / 2, paddle.top - Bullet.bulletHeight, true);
                        if (paddle.bullets.size() > 0) {
                            // late is how far past the 500 ms mark this step is. For example, with
                            // the last shot at 1000 and time at 1520, the bullets start 1.6 px
                            // higher and the last shot is recorded at 1500.
                            int late = (int)(time - 500L - paddle.lastShotTime);
                            leftBullet.y -= 0.08F * late;
                            paddle.lastShotTime = time - late;
                        } else {
                            paddle.lastShotTime = time;
                        }

                        paddle.bullets.addElement(leftBullet);
                        // The second bullet starts half a paddle width to the right, so the pair
                        // sits at one quarter and three quarters of the paddle.
                        paddle.bullets.addElement(new Bullet(leftBullet.x + paddle.width / 4.0F * 2.0F, leftBullet.y, true));
                    }
                }

                if (time - paddle.lastHitTime < 200L) {
                    int sinceBounce = (int)(time - paddle.lastHitTime);
                    int offset = sinceBounce - 100;
                    // The dip is a parabola over 200 ms: 0 px at 0 ms, 3 px lower at 100 ms, and
                    // back to 0 at 200 ms.
                    paddle.bounceOffset = (int)(-(0.0003F * (offset * offset)) + 3.0F);
                } else {
                    paddle.bounceOffset = 0;
                }

                if (time - paddle.lastShotTime < 175L) {
                    // Muzzle frames advance every 40 ms, so the 175 ms window covers frames 0 to
                    // 4.
                    paddle.muzzleFrame = Math.min(6, (int)(time - paddle.lastShotTime) / 40);
                } else {
                    paddle.muzzleFrame = -1;
                }

                for(int dropIndex = 0; dropIndex < this.drops.length; ++dropIndex) {
                    if (this.drops[dropIndex] != null) {
                        this.drops[dropIndex].fall(step);
                        // A drop that has reached the floor at 293 is removed. A drop that misses
                        // the paddle is kept for the next step. A caught drop takes effect and is
                        // removed.
                        if (!(this.drops[dropIndex].top >= 293.0F)) {
                            Bonus drop = this.drops[dropIndex];
                            if (this.racket.left > drop.right || this.racket.right < drop.left || this.racket.top > drop.bottom || this.racket.bottom < drop.top) {
                                continue;
                            }

                            // Drops caught during the tutorial vanish without counting or taking
                            // effect.
                            if (this.hint == null) {
                                int type;
                                if ((type = drop.kind) < 100) {
                                    ++this.goodDropsCaught;
                                } else {
                                    ++this.badDropsCaught;
                                }

                                switch(type) {
                                case 0:
                                    this.racket.resize(0);
                                    ++TaskScreen.highsCollected;
                                    if (TaskScreen.isActiveMission(41) && TaskScreen.highsCollected >= 15) {
                                        TaskScreen.markCompleted(41);
                                    }
                                    break;
                                case 1:
                                    this.racket.enableShooting(this.localTime, 5000);
                                    break;
                                case 2:
                                    this.addBall();
                                    break;
                                case 3:
                                    for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
                                        ((Ball)this.balls.elementAt(ballIndex)).enableSticky(this.localTime);
                                    }
                                    break;
                                case 4:
                                    for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
                                        ((Ball)this.balls.elementAt(ballIndex)).slowDown(this.localTime, 10000);
                                    }
                                    break;
                                case 5:
                                    this.startShieldTimer(this.localTime, 10000);
                                    break;
                                case 6:
                                    for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
                                        ((Ball)this.balls.elementAt(ballIndex)).enableFireMode(this.localTime);
                                    }
                                    break;
                                case 7: {
                                    // The afterburner drop is worth 1000, or 2000 with double
                                    // points, and it also counts toward task 30.
                                    int bonus = 1000 * (this.doublePoints ? 2 : 1);
                                    this.score += bonus;
                                    if ((TaskScreen.afterburnerCoins += bonus) >= 10000 && TaskScreen.isActiveMission(30)) {
                                        TaskScreen.markCompleted(30);
                                    }

                                    this.updateScoreText();
                                    break;
                                }
                                case 100:
                                    for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
                                        ((Ball)this.balls.elementAt(ballIndex)).speedUp(this.localTime);
                                    }
                                    break;
                                case 101: {
                                    // The paddle shrinks by 12 only if it stays wider than 24. For
                                    // example, 40 shrinks to 28, but 36 would reach 24, so it
                                    // stays and task 50 completes instead.
                                    if (this.racket.width - 12.0F > 24.0F) {
                                        this.racket.targetWidth = (int)this.racket.width - 12;
                                        break;
                                    }

                                    if (TaskScreen.isActiveMission(50)) {
                                        TaskScreen.markCompleted(50);
                                    }
                                    break;
                                }
                                case 102:
                                    for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
                                        ((Ball)this.balls.elementAt(ballIndex)).enablePiercing(this.localTime);
                                    }
                                    break;
                                case 103:
                                    this.score -= 1000;
                                    this.updateScoreText();
                                    break;
                                case 104:
                                    for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
                                        ((Ball)this.balls.elementAt(ballIndex)).enableFireShot(this.localTime);
                                    }
                                    break;
                                case 105:
                                    this.bombHit = true;
                                    // The explosion is placed at the drop's centre relative to the
                                    // paddle. Dialog 5 follows 140 ms later.
                                    this.flashX = (int)(drop.left + drop.width / 2.0F - this.racket.left);
                                    this.flashUntil = this.localTime + 140L;
                                    break;
                                case 106:
                                    Brick.paused = true;
                                    this.bricksPausedUntil = this.localTime + 10000L;
                                    break;
                                default:
                                    break;
                                }
                            }
                        }

                        this.drops[dropIndex] = null;
                    }
                }

                for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
                    ((Ball)this.balls.elementAt(ballIndex)).update(this.objects, time, step);
                }

                int hitX;
                // Brick shots move here. A return value other than -1 is the x of a shot that hit
                // the paddle, which starts the explosion and later dialog 9.
                if ((hitX = Brick.updateShots(step, this.racket)) != -1) {
                    this.shotHit = true;
                    this.flashX = (int)(hitX + Bullet.bulletWidth / 2 - this.racket.left);
                    this.flashUntil = this.localTime + 140L;
                }

                for(int slot = 5; slot < this.objects.length; ++slot) {
                    ((Brick)this.objects[slot]).spawnShot(time);
                }

                // The brick pause from drop 106 lasts 10 s.
                if (this.localTime >= this.bricksPausedUntil) {
                    Brick.paused = false;
                }

                if (this.angleUp) {
                    // The aim sweeps at 0.0025 rad per ms, so crossing the full range from 0.23 to
                    // 2.9 takes about 1068 ms.
                    this.angle += 0.0025F * step;
                } else {
                    this.angle -= 0.0025F * step;
                }

                this.updateAim();
            }
        }

        // Drawing starts here. It runs even while paused.
        this.graphics.drawImage(this.background, 0, 0, 20);
        Brick.drawShots(this.graphics);

        for(int slot = 5; slot < this.objects.length; ++slot) {
            Block block;
            if ((block = this.objects[slot]) instanceof Brick) {
                Brick brick;
                (brick = (Brick)block).draw(this.graphics, this.localTime);
                // The round counts as over only when every brick is cleared.
                if (!brick.isCleared(this.localTime)) {
                    this.roundOver = false;
                }
            }
        }

        Paddle paddle = this.racket;
        if (paddle.muzzleFrame != -1) {
            this.graphics.drawImage(paddle.muzzleFrames[paddle.muzzleFrame], (int)(paddle.left + paddle.width / 4.0F), (int)paddle.top - 13 + paddle.bounceOffset, 17);
            this.graphics.drawImage(paddle.muzzleFrames[paddle.muzzleFrame], (int)(paddle.left + paddle.width / 4.0F * 3.0F), (int)paddle.top - 13 + paddle.bounceOffset, 17);
        }

        // The paddle is drawn as a left cap, a tiled 8 px middle and a right cap.
        Image paddleImage = paddle.image;
        // Source columns 0..10 form the left cap, 11..18 the tiled middle and 19..29 the right
        // cap. The clip stops the last middle tile from covering the right cap.
        this.graphics.drawRegion(paddleImage, 0, 0, 11, (int)paddle.height, Sprite.TRANS_NONE, (int)paddle.left, (int)paddle.top + paddle.bounceOffset, 20);
        this.graphics.setClip((int)paddle.left + 11, (int)paddle.top + paddle.bounceOffset, (int)paddle.width - 22 + 1, (int)paddle.height);

        for(int tileX = (int)paddle.left + 11; tileX < (int)paddle.left + (int)paddle.width - 11; tileX += 8) {
            this.graphics.drawRegion(paddleImage, 11, 0, 8, (int)paddle.height, Sprite.TRANS_NONE, tileX, (int)paddle.top + paddle.bounceOffset, 20);
        }

        // The full clip is restored before the right cap and the rest of the frame are drawn.
        this.graphics.setClip(0, 0, this.width, this.height);
        this.graphics.drawRegion(paddleImage, 19, 0, 11, (int)paddle.height, Sprite.TRANS_NONE, (int)paddle.right - 11, (int)paddle.top + paddle.bounceOffset, 20);
        if (paddle.bullets != null && paddle.bullets.size() > 0) {
            for(int bulletIndex = 0; bulletIndex < paddle.bullets.size(); ++bulletIndex) {
                ((Bullet)paddle.bullets.elementAt(bulletIndex)).draw(this.graphics);
            }
        }

        if (paddle.shooting) {
            this.graphics.drawImage(paddle.gunImage, (int)(paddle.left + paddle.width / 4.0F), (int)paddle.top + paddle.bounceOffset, 17);
            this.graphics.drawImage(paddle.gunImage, (int)(paddle.left + paddle.width / 4.0F * 3.0F), (int)paddle.top + paddle.bounceOffset, 17);
        }

        for(int dropIndex = 0; dropIndex < this.drops.length; ++dropIndex) {
            if (this.drops[dropIndex] != null) {
                this.drops[dropIndex].draw(this.graphics);
            }
        }

        // While paused the balls blink every 500 ms.
        boolean showBalls = true;
        if (this.paused) {
            if (ArkanoidGame.now() - this.pauseTime > 500L) {
                this.pauseBlink = !this.pauseBlink;
                this.pauseTime = ArkanoidGame.now();
            }

            if (!this.pauseBlink) {
                // In the hidden phase of the blink no ball is checked, so ballLost is cleared to
                // stop a paused frame from costing a life.
                this.ballLost = false;
                showBalls = false;
            }
        }

        if (showBalls) {
            this.aimShown = false;

            for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
                Ball ball;
                (ball = (Ball)this.balls.elementAt(ballIndex)).paint(this.graphics, this.localTime);
                if (!this.aimShown && ball.isOnPaddle()) {
                    // Aim line for the first ball still resting on the paddle.
                    this.aimShown = true;

                    for(int dot = 0; dot < 8; ++dot) {
                        // Eight dots 7 px apart mark the aim direction for about 49 px.
                        int dotX = (int)(ball.position.x + this.ballDir.x * dot * 7.0F);
                        int dotY = (int)(ball.position.y + this.ballDir.y * dot * 7.0F);
                        this.graphics.drawImage(this.aimImage, dotX, dotY, 3);
                    }
                }

                // A missed ball is removed, and the index is stepped back. ballLost stays true
                // only when every ball missed or none were left.
                if (!ball.missed) {
                    this.ballLost = false;
                } else {
                    this.ballsLost = true;
                    this.balls.removeElementAt(ballIndex);
                    --ballIndex;
                }
            }
        }

        this.fontSmall.drawText(this.graphics, this.scoreText, 8, 4, 0);
        this.fontSmall.drawText(this.graphics, this.livesText, 207, 4, 0);
        // The bar shows only for timed levels and only after the first launch.
        if (!this.noTimeLimit && this.launchTime != Long.MIN_VALUE) {
            int elapsed;
            // Running past the limit pauses the game and queues the time-out dialog 2.
            if ((elapsed = (int)(this.localTime - this.launchTime)) > this.level.timeLimit) {
                this.pauseGame();
                this.midlet.queueDialog(2, null);
            } else {
                // The time bar shrinks as the mission time runs out.
                int barWidth = this.timeIconWidth - this.timeIconWidth * elapsed / this.level.timeLimit;
                this.clipX = this.graphics.getClipX();
                this.clipY = this.graphics.getClipY();
                this.clipW = this.graphics.getClipWidth();
                this.clipH = this.graphics.getClipHeight();
                this.graphics.clipRect(59, 5, barWidth, this.height);
                this.graphics.drawImage(this.timeIcon, 59, 5, 20);
                this.graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            }
        }

        if (this.flashUntil > this.localTime) {
            // The 140 ms explosion runs frames 0 to 3, one every 35 ms. For example, 30 ms before
            // the end it shows frame 3.
            int frame = Math.max(0, 3 - (int)((this.flashUntil - this.localTime) / 35L));
            this.graphics.drawImage(Brick.explosionImages[frame], (int)this.racket.left + this.flashX, (int)this.racket.top, 3);
        } else if (this.bombHit || this.shotHit) {
            if (this.bombHit) {
                this.midlet.queueDialog(5, null);
            } else {
                this.midlet.queueDialog(9, null);
            }

            this.bombHit = false;
            this.shotHit = false;
        }

        // After five minutes since the last bonus offer the "Bonus" label starts blinking.
        if (this.localTime - ArkanoidGame.startTime > 300000L && !this.warningShown) {
            this.warningShown = true;
            this.blinkTime = this.localTime;
            this.warningBlink = false;
        }

        // Once started, the label toggles every 350 ms. Otherwise it stays on.
        if (this.warningShown) {
            if (this.localTime - this.blinkTime > 350L) {
                this.blinkTime = this.localTime;
                this.warningBlink = !this.warningBlink;
            }
        } else {
            this.warningBlink = true;
        }

        if (this.warningBlink) {
            ArkanoidGame.drawBanner(this.graphics, this.fontText, 1, this.height - 1 - ArkanoidGame.bannerHeights[0], "Bonus", this.labelWidth);
        }

        ArkanoidGame.drawBanner(this.graphics, this.fontText, this.width - 1 - this.labelWidth, this.height - 1 - ArkanoidGame.bannerHeights[0], "Pause", this.labelWidth);
        if (this.hint != null) {
            MessageBox box = this.hint;
            // The box draws in its own coordinates, and the translation is undone afterwards.
            this.graphics.translate(box.offsetX, box.offsetY);
            ArkanoidGame.drawFrame(this.graphics, 2, box.width, box.height);
            box.content.needsRedraw = true;
            box.content.render(this.localTime, this.graphics);
            ArkanoidGame.drawBanner(this.graphics, box.labelFont, box.labelX, box.labelY, box.label, box.labelWidth);
            this.graphics.translate(-box.offsetX, -box.offsetY);
            // Tutorial demo: move the paddle back and forth, then release the ball.
            if (this.localTime > this.hintDeadline) {
                switch(this.hintStep) {
                case 0:
                case 4: {
                    this.racket.move(false);
                    // Delays are distance / 0.3 because the paddle moves 0.3 px per ms. For
                    // example, 90 px gives a 300 ms move.
                    int distance = ArkanoidGame.randomInt(this.hintStep == 0 ? this.width / 2 : this.width / 4 * 3);
                    this.hintStep = 1;
                    this.hintDeadline = this.localTime + (long)(distance / 0.3F);
                    break;
                }
                case 1:
                    this.racket.moving = false;
                    this.hintStep = 2;
                    this.hintDeadline = this.localTime + 500L;
                    break;
                case 2: {
                    this.racket.move(true);
                    this.hintStep = 3;
                    int distance = ArkanoidGame.randomInt((this.width << 2) / 3);
                    this.hintDeadline = this.localTime + (long)(distance / 0.3F);
                    break;
                }
                case 3:
                    this.racket.moving = false;
                    this.hintStep = 4;
                    this.hintDeadline = this.localTime + 500L;
                    break;
                case 5:
                    this.launchBall();
                    this.hintStep = 5;
                    break;
                default:
                    break;
                }
            }
        }

        // When time runs out, the floor returns to 293. Before that, the icon flashes faster as
        // the end nears.
        if (this.shieldActive) {
            if (this.localTime >= this.shieldEndTime) {
                this.objects[3].top = 293.0F;
                this.shieldActive = false;
            } else {
                long remaining = this.shieldEndTime - this.localTime;
                boolean visible = true;
                // The shield icon is visible until 2650 ms remain. From then on, each threshold
                // the remaining time has passed toggles it once. For example, at 2000 ms it has
                // passed 2650, 2350 and 2050, so it is hidden.
                if (remaining <= flashIntervals[0]) {
                    visible = false;

                    // Stops at the first threshold the remaining time has not passed. Each
                    // threshold that has been passed flips the icon once.
                    for(int interval = 1; interval < flashIntervals.length && remaining < flashIntervals[interval]; ++interval) {
                        visible = !visible;
                    }
                }

                if (visible) {
                    this.graphics.drawImage(this.shieldIcon, 0, 290, 20);
                }
            }
        }

        // No standing brick was found while drawing, so the completion dialog is queued with score
        // and coins.
        if (this.roundOver) {
            this.midlet.queueDialog(1, new Object[]{new Integer(this.score), new Integer(this.rewardCoins)});
        }

        // In the tutorial a fresh ball is simply added. At zero lives the game-over dialog is
        // queued. Otherwise a purchase dialog may be offered, a life is spent, a save is triggered
        // through resumeToken, and a new ball is placed.
        if (this.ballLost) {
            if (this.hint != null) {
                this.addBall();
                this.hintStep = 5;
                this.hintDeadline = this.localTime + 500L;
            } else if (ArkanoidGame.lives == 0) {
                this.midlet.queueDialog(0, null);
            } else {
                if (!this.racketPowered) {
                    this.midlet.queueDialog(20, null);
                } else if (!this.shotsOn) {
                    this.midlet.queueDialog(21, null);
                }

                --ArkanoidGame.lives;
                this.updateLivesText();
                this.midlet.postEvent(17, this.resumeToken);
                this.addBall();
            }
        }

        // The menu background is copied from the frame just drawn, a frame is drawn on the copy,
        // and the game is paused behind the menu.
        if (this.menuRequested) {
            GameHost.beginPaint(this.graphics);
            this.menuBuffer = this.host.cloneRegion(this.menuX, this.menuY, this.menuWidth, this.menuHeight, null);
            ArkanoidGame.drawFrame(this.menuBuffer.getGraphics(), 2, this.menuWidth, this.menuHeight);
            this.menuCursor = GameState.loadImage("menuSel");
            this.cursorWidth = this.menuCursor.getWidth();
            this.menuOpen = true;
            this.menuPending = true;
            this.menuRequested = false;
            this.pauseGame();
        }

        return true;
    }

    /**
     * The first ball sits at the paddle's centre. Later ones get a random x at least one diameter
     * inside each end. For example, a 50 px paddle with 8 px balls gives left + 8 + randomInt(34).
     */
    private void addBall() {
        Ball ball = new Ball(new Vec2(this.racket.left + this.racket.width / 2.0F, this.racket.top - 0.01F), new Vec2(ArkanoidGame.speedX, ArkanoidGame.speedY), this);
        if (this.balls.size() > 0) {
            ball.position.x = this.racket.left + Ball.diameter + ArkanoidGame.randomInt((int)(this.racket.width - (Ball.diameter << 1)));
        }

        ball.stickToPaddle(this.racket);
        // Under paid offer 2, new balls are slowed for seven days as well.
        if (this.ballsPowered) {
            ball.slowDown(this.localTime, 604800000);
        }

        this.balls.addElement(ball);
    }

    /**
     * Timed achievements of each ball are checked before all balls are removed. With an empty
     * list, the next frame counts the ball as lost.
     */
    private void clearBalls() {
        if (this.balls.size() > 0) {
            this.ballsLost = true;
        }

        for(int ballIndex = 0; ballIndex < this.balls.size(); ++ballIndex) {
            ((Ball)this.balls.elementAt(ballIndex)).checkTimeAchievements(this.localTime);
        }

        this.balls.removeAllElements();
    }

    /** Random index chosen with probability proportional to its weight. */
    private static int pickWeighted(int[] weights) {
        int total = 0;

        for(int index = 0; index < weights.length; ++index) {
            total += weights[index];
        }

        int roll = ArkanoidGame.randomInt(total);
        int last = 0;

        // For example, weights {5, 3, 2} with roll 6 give 6 - 5 = 1, then 1 - 3 = -2, so index 1
        // is returned.
        for(int index = 0; index < weights.length; ++index) {
            // Stops at the first index where the running total passes the roll.
            if ((roll -= weights[index]) < 0) {
                return index;
            }

            last = index;
        }

        return last;
    }

    private void startShieldTimer(long now, int duration) {
        // The shield is only ever extended. For example, a shield ending at 8000 is left alone by
        // a 2000 ms request at 5000.
        if (now + duration >= this.shieldEndTime) {
            this.objects[3].top = 290.0F;
            this.shieldActive = true;
            this.shieldEndTime = now + duration;
        }

    }

    /**
     * Scores a hit from a ball or a bullet, where ball may be null. If onHit reports a break, it
     * counts the block for task 24, may spawn a drop and adds points.
     */
    public final void onBallHitBrick(Ball ball, Block block, long time) {
        Brick brick = (Brick)block;
        // The type is read before onHit, so the points use the type the brick had when it was
        // struck.
        int type = brick.type;
        if (brick.onHit(ball, time)) {
            ++TaskScreen.pulseBlocks;
            if (TaskScreen.isActiveMission(24) && TaskScreen.pulseBlocks >= 100) {
                TaskScreen.markCompleted(24);
            }

            if (ArkanoidGame.randomInt(100) <= this.dropChance) {
                // The drop starts at the centre of the brick.
                int dropX = (int)(block.left + block.width / 2.0F);
                int dropY = (int)(block.top + block.height / 2.0F);
                int dropType = 105;
                // On the first planet some early missions drop the bomb 105 more often.
                if (((ArkanoidGame.mission == 1 && ArkanoidGame.randomInt(100) < 10 || ArkanoidGame.mission >= 2 && ArkanoidGame.mission <= 6 && ArkanoidGame.randomInt(100) < 30) && ArkanoidGame.planet == 0 && !this.noFreeDrop ? 1 : 0) == 0) {
                    if (ArkanoidGame.randomInt(100) <= this.powerChance) {
                        dropType = pickWeighted(Bonus.fallWeights);
                    } else if (ArkanoidGame.mission != 2 && ArkanoidGame.mission != 6 && ArkanoidGame.mission != 10) {
                        dropType = pickWeighted(Bonus.prizeWeights) + 100;
                    } else if (ArkanoidGame.randomInt(100) > 75) {
                        dropType = 105;
                    } else {
                        dropType = pickWeighted(Bonus.prizeWeights) + 100;
                    }
                }

                // The drop takes the first free slot. With all five slots full it is lost.
                for(int slot = 0; slot < this.drops.length; ++slot) {
                    if (this.drops[slot] == null) {
                        this.drops[slot] = new Bonus(dropX, dropY, dropType);
                        break;
                    }
                }
            }

            // Points shrink with the seconds since launch and with earlier plays of this mission.
            long seconds = (this.localTime - this.launchTime) / 1000L;
            // For example, base points 100 thirty seconds after launch on the third play give 100
            // * 70 / 100 / 3 = 23. After 100 s the result drops to zero or below and is clamped to
            // 0.
            long points = Brick.scoreFor(type) * Math.min(100L - seconds, 100L) / 100L / Math.min(this.levelPlays + 1, 6);
            int multiplier = this.doublePoints ? 2 : 1;
            this.score += Math.max((int)(points * multiplier), 0);
            this.updateScoreText();
        }

    }

    /**
     * Called after every score change so that drawing uses the cached text.
     */
    private final void updateScoreText() {
        this.scoreText = Integer.toString(this.score);
    }

    private final void updateLivesText() {
        this.livesText = Integer.toString(ArkanoidGame.lives);
    }
}
