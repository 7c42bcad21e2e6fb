/*
 * Checks the play rules on one shared ArkanoidGame whose loop is paused. Nothing moves unless a
 * test calls frames(), which advances the static clock by 20 ms, dispatches queued events and
 * renders one frame. play() sets the static planet, mission and life fields, answers dialog 4 and
 * returns the new GameScreen, while answer() and catchDrop() act for the player. Game state lives
 * in static fields of ArkanoidGame, Brick and TaskScreen, so each test sets the counters it checks
 * and resets flags such as Brick.paused. Phone reads screen fields by name and reports the open
 * dialog's kind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.calmetix.arkanoid.ArkanoidGame;

/**
 * The rules play rests on. The game loop is stopped; frames are rendered by the host with a
 * stepped clock and keys go to the screen as the loop hands them on.
 */
public class GameRulesTest {

    /**
     * Shared by every test, and the tests do not fix their order, so each one starts its own
     * mission through play() instead of relying on an earlier screen.
     */
    private static ArkanoidGame game;
    /**
     * This is the only clock the screens see: play() sets it to GameState.now() and each frame
     * adds 20 ms, so frames(50) is one second and frames(490) is 9.8 s.
     */
    private static long time;

    @BeforeClass
    public static void startStopped() {
        // The game starts in the menu and is paused at once, so the tests drive every event
        // dispatch and frame themselves.
        game = Phone.startInMenu();
        game.pauseApp();
    }

    @AfterClass
    public static void leave() {
        // Brick.paused is static, so a pause set by drop 106 or by a failed test would otherwise
        // outlive this class.
        Brick.paused = false;
    }

    /** Opens a mission with dialog 4 answered "Play". */
    private static GameScreen play(int planet, int mission) {
        // The current and saved values are set alike, so the mission that opens is the one the
        // test names.
        ArkanoidGame.planet = ArkanoidGame.savedPlanet = planet;
        ArkanoidGame.mission = ArkanoidGame.savedMission = mission;
        ArkanoidGame.tutorialDone[0] = true;
        // With one life, the first lost ball takes lives to 0 and the second ends the mission.
        ArkanoidGame.lives = 1;
        // Clears any pause or dialog an earlier test left, since both outlive a test.
        Brick.paused = false;
        game.dismissDialog();
        // While the loop is paused, the state change only takes effect when events are dispatched
        // by hand, which opens dialog 4.
        game.setState(101);
        ((GameState) game).dispatchEvents();
        assertEquals(4, Phone.dialogKind(game));
        answer(1);
        // the release of the key that answered
        Phone.screen(game).canHandle(1, -5);
        // Restarting the clock here makes each test's frame counts run from the start of its own
        // mission.
        time = GameState.now();
        frames(1);
        return (GameScreen) Phone.screen(game);
    }

    /** Picks option choice of the dialog up and hands the answer to the screen. */
    private static void answer(int choice) {
        // Each canHandle(0, -4) on the overlay steps the choice once, so answer(0) keeps the first
        // option and answer(1) takes the second. onMessage then hands the choice to the screen,
        // which the paused loop would not do.
        for (int i = 0; i < choice; i++) {
            game.display.overlay.canHandle(0, -4);
        }
        Phone.screen(game).onMessage(null);
    }

    private static void frames(int n) {
        // Events are dispatched before each frame, so key presses and state changes made since the
        // last frame apply to it.
        for (int i = 0; i < n; i++) {
            time += 20;
            ((GameState) game).dispatchEvents();
            game.display.frame(time);
        }
    }

    private static Block[] objects(GameScreen screen) {
        // The tests treat objects[3] as the floor (top 293, or 290 under the shield), objects[4]
        // as the paddle, and every entry from index 5 on as a brick.
        return (Block[]) Phone.get(screen, "objects");
    }

    private static void clearBoard(GameScreen screen) {
        Block[] objects = objects(screen);
        // Each brick from index 5 is hit until it is inactive. Type 3 never breaks, so it is
        // skipped, and a type 4 brick takes three passes of the loop.
        for (int i = 5; i < objects.length; i++) {
            while (((Brick) objects[i]).isActive(time) && ((Brick) objects[i]).type != 3) {
                screen.onBallHitBrick(null, objects[i], time);
            }
        }
    }

    @Test
    public void bricksFollowTheirTypes() {
        // Type 1 breaks on the first hit.
        Brick plain = new Brick(1, 0, 22);
        assertTrue(plain.onHit(null, 1000));
        assertTrue(plain.destroyed);

        // Type 3 never breaks, yet isCleared is true, so it does not hold up the end of a mission.
        Brick hard = new Brick(3, 0, 22);
        assertFalse(hard.onHit(null, 1000));
        assertFalse(hard.destroyed);
        assertTrue("indestructible bricks do not hold up the end", hard.isCleared(1000));

        // Type 4 takes three hits, and the first two report false.
        Brick armored = new Brick(4, 0, 22);
        assertFalse(armored.onHit(null, 1000));
        assertFalse(armored.onHit(null, 1000));
        assertTrue(armored.onHit(null, 1000));
        assertTrue(armored.destroyed);

        // A hit hides type 6 for 30000 ms: at 1000 + 29999 it is still inactive, and at 1000 +
        // 30000 it is back.
        Brick hiding = new Brick(6, 0, 22);
        hiding.onHit(null, 1000);
        assertFalse(hiding.isActive(1000 + 29999));
        assertTrue(hiding.isActive(1000 + 30000));

        // Type 10 needs a real ball, so one is taken from a started mission. After the hit the
        // ball's speed is still 0.2, whatever its new direction.
        GameScreen screen = play(0, 0);
        Ball ball = (Ball) screen.balls.elementAt(0);
        ball.velocity.set(0.0F, -0.2F);
        Brick turning = new Brick(10, 0, 22);
        assertTrue(turning.onHit(ball, 1000));
        assertTrue(turning.destroyed);
        assertEquals(0.2F, ball.velocity.length(), 0.001F);

        // While Brick.paused is set, a hit on a plain brick reports false.
        Brick.paused = true;
        Brick paused = new Brick(0, 0, 22);
        assertFalse("drop 106 pauses the bricks", paused.onHit(null, 1000));
        Brick.paused = false;
    }

    @Test
    public void shootingBricksFireAtThePaddle() {
        // The gun brick sits at the paddle's left edge, 200 px down, so its shots fall onto the
        // ship.
        GameScreen screen = play(0, 0);
        Paddle paddle = (Paddle) objects(screen)[4];
        Brick gun = new Brick(11, (int) paddle.left, 200);
        // The first shot only schedules, so updateShots returns -1. The second shot, at 20000, is
        // left to the frames, which run for up to 200 steps (4 s) until a hit opens dialog 9.
        gun.spawnShot(1000);
        assertEquals("the first call only schedules", -1, Brick.updateShots(20, paddle));
        gun.spawnShot(20000);
        for (int i = 0; i < 200 && Phone.dialogKind(game) != 9; i++) {
            frames(1);
        }
        assertEquals("a hit on the ship, then dialog 9", 9, Phone.dialogKind(game));
        assertTrue(gun.onHit(null, 1000));
        assertTrue(gun.destroyed);
    }

    @Test
    public void brickCountersCompleteTheirMissions() {
        // Active mission numbers map to missions[number - 1], so 2 and 45 are missions[1] and
        // missions[44]. The plain counter goes from 48 to 49, then to 50, which completes mission
        // 2. From 999, one more brick, here of type 2, reaches 1000.
        ArkanoidGame.activeMissions[0] = 2;
        ArkanoidGame.activeMissions[1] = 45;
        TaskScreen.ordinaryBlocks = 48;
        new Brick(0, 0, 22).onHit(null, 0);
        assertFalse(TaskScreen.missions[1].completed);
        new Brick(0, 0, 22).onHit(null, 0);
        assertTrue("50 plain bricks", TaskScreen.missions[1].completed);
        TaskScreen.ordinaryBlocks = 999;
        new Brick(2, 0, 22).onHit(null, 0);
        assertTrue("1000 plain bricks", TaskScreen.missions[44].completed);

        // The static flags are cleared first. A count of 10 + 1 = 11 shooting bricks is not enough
        // and 12 is; 49 + 1 = 50 completes mission 57.
        ArkanoidGame.activeMissions[0] = 35;
        ArkanoidGame.activeMissions[1] = 57;
        TaskScreen.missions[34].completed = TaskScreen.missions[56].completed = false;
        TaskScreen.shootingBricks = 10;
        new Brick(11, 0, 22).onHit(null, 0);
        assertFalse("11 shooting bricks", TaskScreen.missions[34].completed);
        new Brick(11, 0, 22).onHit(null, 0);
        assertTrue("12 shooting bricks", TaskScreen.missions[34].completed);
        TaskScreen.shootingBricks = 49;
        new Brick(11, 0, 22).onHit(null, 0);
        assertTrue("50 shooting bricks", TaskScreen.missions[56].completed);

        // A type 4 brick is hit until onHit reports true, yet reinforcedBlocks only goes from 48
        // to 49, so mission 32 stays open.
        ArkanoidGame.activeMissions[0] = 32;
        TaskScreen.missions[31].completed = false;
        TaskScreen.reinforcedBlocks = 48;
        Brick armored = new Brick(4, 0, 22);
        while (!armored.onHit(null, 0)) {
        }
        assertEquals("one reinforced brick counts once", 49, TaskScreen.reinforcedBlocks);
        assertFalse(TaskScreen.missions[31].completed);

        // Two freak-brick missions are active, but one type 10 brick still raises freakBlocks by
        // one, from 58 to 59.
        ArkanoidGame.activeMissions[0] = 14;
        ArkanoidGame.activeMissions[1] = 37;
        TaskScreen.freakBlocks = 58;
        new Brick(10, 0, 22).onHit(null, 0);
        assertEquals("one freak brick counts once for both missions", 59, TaskScreen.freakBlocks);
    }

    @Test
    public void ballBouncesOffWallsAndOffThePaddleByTheHitPoint() {
        GameScreen screen = play(0, 0);
        Block[] objects = objects(screen);
        Paddle paddle = (Paddle) objects[4];

        // Starting at x 10 and moving left at 0.2 px/ms, the ball covers 4 px per 20 ms step, so
        // it meets the left wall within the ten updates.
        Ball wall = new Ball(new Vec2(10, 200), new Vec2(-0.2F, -0.1F), screen);
        for (int i = 0; i < 10; i++) {
            wall.update(objects, time, 20);
        }
        assertTrue("off the left wall", wall.velocity.x > 0);

        float middle = paddle.left + paddle.width / 2;
        // The balls fall straight down 15 px either side of the paddle's middle and 6 px above its
        // top, so at 4 px per step they land within five updates.
        Ball left = new Ball(new Vec2(middle - 15, paddle.top - 6), new Vec2(0, 0.2F), screen);
        Ball right = new Ball(new Vec2(middle + 15, paddle.top - 6), new Vec2(0, 0.2F), screen);
        for (int i = 0; i < 5; i++) {
            left.update(objects, time, 20);
            right.update(objects, time, 20);
        }
        assertTrue(left.velocity.y < 0 && right.velocity.y < 0);
        assertTrue("the left half turns the ball left", left.velocity.x < 0);
        assertTrue("the right half turns it right", right.velocity.x > 0);
        assertEquals(0.2F, left.velocity.length(), 0.001F);
    }

    @Test
    public void paddleMovesInsideTheFieldAndStopsOnRelease() {
        GameScreen screen = play(0, 0);
        Paddle paddle = (Paddle) objects(screen)[4];
        // Holding -3 for 60 frames (1.2 s) pushes the paddle against the left edge, where it stays
        // at 0. The release clears moving without a frame; -4 then takes the right edge to 240.
        screen.canHandle(0, -3);
        frames(60);
        assertEquals(0.0F, paddle.left, 0.0F);
        screen.canHandle(1, -3);
        assertFalse(paddle.moving);
        screen.canHandle(0, -4);
        frames(60);
        assertEquals(240.0F, paddle.right, 0.001F);
        screen.canHandle(1, -4);
        float stopped = paddle.left;
        frames(5);
        assertEquals(stopped, paddle.left, 0.0F);
    }

    @Test
    public void fireLaunchesTheRestingBallAlongTheAim() {
        GameScreen screen = play(0, 0);
        Ball ball = (Ball) screen.balls.elementAt(0);
        // Before launch, the ball's centre y plus its radius equals the paddle top. Fire sets the
        // velocity to ballDir times the existing speed, and the speed stays the same only if
        // ballDir has length 1.
        assertEquals("it rests on top of the ship", objects(screen)[4].top, ball.position.y + Ball.radius, 0.0F);
        float speed = ball.velocity.length();
        Vec2 aim = (Vec2) Phone.get(screen, "ballDir");
        screen.canHandle(0, -5);
        assertFalse(ball.isOnPaddle());
        assertEquals(speed, ball.velocity.length(), 0.0001F);
        assertEquals(aim.x * speed, ball.velocity.x, 0.0001F);
        assertEquals(aim.y * speed, ball.velocity.y, 0.0001F);
    }

    @Test
    public void pointsShrinkWithThePlaysOfTheMission() {
        // Index 15 is planet 1, mission 0, because planet 0's missions run up to 14. With 2 + 1 =
        // 3 plays, integer 50 / 3 leaves 16 points.
        ArkanoidGame.missionPlays[15] = 2;
        GameScreen screen = play(1, 0);
        screen.canHandle(0, -5);
        Brick brick = new Brick(0, 0, 22);
        screen.onBallHitBrick(null, brick, screen.localTime);
        assertEquals("50 points over 3 plays", 16, ((Integer) Phone.get(screen, "score")).intValue());
    }

    @Test
    public void caughtDropsActByKind() {
        GameScreen screen = play(0, 0);
        Paddle paddle = (Paddle) objects(screen)[4];
        // Drop 0 raises targetWidth by 12, from the starting width of 50 to 62.
        assertEquals(50, catchDrop(screen, 0).targetWidth - 12);
        int balls = screen.balls.size();
        catchDrop(screen, 2);
        assertEquals(balls + 1, screen.balls.size());
        catchDrop(screen, 5);
        assertTrue(screen.shieldActive);
        assertEquals(290.0F, objects(screen)[3].top, 0.0F);
        int score = ((Integer) Phone.get(screen, "score")).intValue();
        // Drop 7 adds 1000 points and drop 103 takes the same 1000 away.
        catchDrop(screen, 7);
        assertEquals(score + 1000, ((Integer) Phone.get(screen, "score")).intValue());
        catchDrop(screen, 103);
        assertEquals(score, ((Integer) Phone.get(screen, "score")).intValue());
        frames(10);
        // Drop 101 sets the target 12 px under the current width, whatever width the growth has
        // reached by now.
        catchDrop(screen, 101);
        assertEquals((int) paddle.width - 12, paddle.targetWidth);
        catchDrop(screen, 106);
        assertTrue(Brick.paused);
        // Drop 105 is a bomb: ten frames later dialog 5 is open, and its option 1 leaves no balls.
        catchDrop(screen, 105);
        frames(10);
        assertEquals("the bomb flashes, then dialog 5", 5, game.dialog.kind);
        answer(1);
        assertEquals(0, screen.balls.size());
        Brick.paused = false;
    }

    @Test
    public void gunsFirePairsThatBreakBricks() {
        GameScreen screen = play(0, 0);
        // Drop 1 turns on the guns. The next frame fires two bullets, and over 200 frames (4 s)
        // they break bricks, which TaskScreen.shots counts.
        Paddle paddle = catchDrop(screen, 1);
        assertTrue(paddle.shooting);
        frames(1);
        assertEquals("a pair", 2, paddle.bullets.size());
        int shots = TaskScreen.shots;
        frames(200);
        assertTrue("bullets broke bricks", TaskScreen.shots > shots);
    }

    @Test
    public void shieldRaisesTheFloorForTenSeconds() {
        GameScreen screen = play(0, 0);
        catchDrop(screen, 5);
        assertEquals(290.0F, objects(screen)[3].top, 0.0F);
        // After 490 frames (9.8 s) the shield is still up; 20 frames later (10.2 s) it is down and
        // the floor top is back at 293.
        frames(490);
        assertTrue(screen.shieldActive);
        frames(20);
        assertFalse(screen.shieldActive);
        assertEquals(293.0F, objects(screen)[3].top, 0.0F);
    }

    @Test
    public void softKeysOfferTheBonusAndOpenThePauseMenu() {
        GameScreen screen = play(0, 0);
        // The soft key -6 pauses and opens offer dialog 17. Option 1 moves offerIndex to the next
        // offer, which is reset to 0, and -5 ends the pause.
        screen.canHandle(0, -6);
        assertTrue((Boolean) Phone.get(screen, "paused"));
        assertEquals(17, game.dialog.kind);
        answer(1);
        assertEquals("the next offer", 1, ArkanoidGame.offerIndex);
        ArkanoidGame.offerIndex = 0;
        screen.canHandle(0, -5);

        // The soft key -7 opens the pause menu, with the mission's dialog 26 over it after two
        // frames. Once that is answered, -5 on the first entry continues.
        screen.canHandle(0, -7);
        frames(2);
        assertTrue((Boolean) Phone.get(screen, "menuOpen"));
        assertEquals("the mission's dialog over the menu", 26, Phone.dialogKind(game));
        answer(1);
        screen.canHandle(0, -5);
        frames(1);
        assertFalse("Continue", (Boolean) Phone.get(screen, "menuOpen"));

        // any key ends the pause, then the menu again
        screen.canHandle(0, -5);
        screen.canHandle(0, -7);
        frames(2);
        answer(1);
        // Moving the selection once with -1 and pressing -5 returns to the main menu, state 3.
        screen.canHandle(0, -1);
        screen.canHandle(0, -5);
        assertEquals("Main Menu", 3, game.state);
    }

    private static Paddle catchDrop(GameScreen screen, int kind) {
        // A drop of the given kind is put in slot 0 at the middle of the paddle's top edge, so the
        // next frame catches it.
        Paddle paddle = (Paddle) objects(screen)[4];
        ((Bonus[]) Phone.get(screen, "drops"))[0] = new Bonus(paddle.left + paddle.width / 2, paddle.top, kind);
        frames(1);
        return paddle;
    }

    @Test
    public void losingTheBallCostsALifeThenOffersDialogZero() {
        GameScreen screen = play(0, 0);
        // Losing every ball costs the one life within a frame and puts a new ball in play; the
        // next frame offers help in dialog 20. After option 1, a second loss with no lives left
        // opens dialog 0, and its option 1 starts the mission again on a new screen.
        screen.balls.removeAllElements();
        frames(1);
        assertEquals(0, ArkanoidGame.lives);
        assertEquals(1, screen.balls.size());
        frames(1);
        assertEquals("help is offered", 20, Phone.dialogKind(game));
        answer(1);
        screen.balls.removeAllElements();
        frames(2);
        assertEquals("no lives left", 0, Phone.dialogKind(game));
        answer(1);
        assertNotSame("the mission starts again", screen, Phone.screen(game));
    }

    @Test
    public void completionMovesOnAndCountsThePlay() {
        GameScreen screen = play(0, 14);
        // Clearing mission 14, the last of planet 0, opens dialog 1. Its first option moves on to
        // planet 1, mission 0 and counts the play in missionPlays[14]. State 102 or 103 follows,
        // each with its own first-visit dialog.
        clearBoard(screen);
        frames(2);
        assertEquals(1, Phone.dialogKind(game));
        answer(0);
        assertEquals(1, ArkanoidGame.planet);
        assertEquals(0, ArkanoidGame.mission);
        assertEquals(1, ArkanoidGame.missionPlays[14]);
        assertTrue(game.state == 102 || game.state == 103);
        ((GameState) game).dispatchEvents();
        assertEquals("the next screen's first-visit dialog", game.state == 103 ? 13 : 14, Phone.dialogKind(game));

        // On planet 4, dialog 18 follows instead. Its first option returns to planet 0, counts a
        // replay and goes to state 3; replays is then reset.
        screen = play(4, 14);
        clearBoard(screen);
        frames(2);
        answer(0);
        assertEquals("the last planet ends the game", 18, Phone.dialogKind(game));
        answer(0);
        assertEquals(0, ArkanoidGame.planet);
        assertEquals(1, ArkanoidGame.replays);
        assertEquals(3, game.state);
        ArkanoidGame.replays = 0;
    }

    @Test
    public void missionsComeFromTheLevelFileAndTimeRunsOut() {
        GameScreen first = play(0, 0);
        int bricks = 0;
        for (int i = 0; i < 100; i++) {
            // Negative brickTypes mark empty cells, so 30 of the 100 cells hold bricks. A
            // timeLimit of Integer.MAX_VALUE means the first mission has no limit.
            bricks += first.level.brickTypes[i] >= 0 ? 1 : 0;
        }
        assertEquals(30, bricks);
        assertEquals(Integer.MAX_VALUE, first.level.timeLimit);

        GameScreen timed = play(0, 4);
        assertEquals(145000, timed.level.timeLimit);
        timed.canHandle(0, -5);
        // Mission 4 allows 145000 ms. After launch the clock jumps 146000 ms, one second past the
        // limit.
        time += 146000;
        frames(2);
        assertEquals("time is up", 2, Phone.dialogKind(game));
    }

    @Test
    public void mapScrollsWithinItsBounds() {
        ArkanoidGame.planet = 0;
        ArkanoidGame.mission = 0;
        game.setState(104);
        MapScreen map = (MapScreen) Phone.screen(game);
        for (int i = 0; i < 40; i++) {
            // Thirty presses of -3 with event kind 2 cannot scroll below 0, and sixty presses of
            // -4 stop at the map image's width minus the screen width.
            map.canHandle(2, -3);
        }
        assertEquals(0, ((Integer) Phone.get(map, "scrollX")).intValue());
        for (int i = 0; i < 60; i++) {
            map.canHandle(2, -4);
        }
        assertEquals(GameState.loadImage("map").getWidth() - map.width, ((Integer) Phone.get(map, "scrollX")).intValue());
    }

    @Test
    public void paidHelpEndsUnpaidWhenTheSmsIsRefused() {
        GameScreen screen = play(0, 0);
        screen.balls.removeAllElements();
        frames(2);
        assertEquals(20, Phone.dialogKind(game));
        // startApp runs the loop so that the press goes through the real event path. pauseApp
        // stops it again afterwards. After the refused payment there must be no dialog, the same
        // screen, requestCode 18 and no guns.
        game.startApp();
        Phone.press(game, -5);
        Phone.refusePayment(game);
        Phone.await("the game again", () -> game.display.overlay == null);
        game.pauseApp();
        assertEquals(18, ArkanoidGame.requestCode);
        assertEquals(null, game.dialog);
        assertFalse("no guns were paid for", ((Paddle) objects(screen)[4]).shooting);
        assertTrue(Phone.screen(game) == screen);
    }

    @Test
    public void savingOfferOnTheMapIsRefused() {
        game.dismissDialog();
        ArkanoidGame.planet = 0;
        ArkanoidGame.mission = 1;
        ArkanoidGame.allUnlocked = false;
        game.setState(104);
        ((GameState) game).dispatchEvents();
        // Mission 1 on planet 0 with allUnlocked false makes the map offer dialog 6. Refusing the
        // payment keeps allUnlocked false and the map open.
        assertEquals("below the save threshold", 6, Phone.dialogKind(game));
        game.startApp();
        Phone.press(game, -5);
        Phone.refusePayment(game);
        Phone.await("the map again", () -> game.display.overlay == null);
        game.pauseApp();
        assertFalse(ArkanoidGame.allUnlocked);
        assertEquals(104, game.state);
    }
}
