/*
 * Plays the first mission end to end through the real MIDlet. Fire in the menu opens the map
 * (state 104), key -7 starts the mission (101), and two fire presses step the tutorial to its
 * launch tip and restart the mission with dialog 4. After launching the ball, every brick is
 * cleared by direct calls. The victory dialog then leads on, and the test checks that the score
 * rose and that the mission counters advanced.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.calmetix.arkanoid.ArkanoidGame;

public class PlayTest {

    @Test
    public void firstMissionFromTheMapThroughTheTutorialToTheUpgrades() {
        ArkanoidGame game = Phone.startInMenu();
        Phone.press(game, -5);
        Phone.await("the map", () -> game.state == 104);
        MapScreen map = (MapScreen) Phone.screen(game);
        assertEquals("Planet 1Mission1", Phone.get(map, "levelName"));
        assertSame(LevelMap.PATH_POINTS[0], Phone.get(map, "shipPosition"));

        Phone.press(game, -7);
        Phone.await("the game", () -> game.state == 101);
        GameScreen first = (GameScreen) Phone.screen(game);
        Phone.await("the tutorial", () -> Phone.get(first, "hint") != null);
        // The half-second pause lets the hint advance on its own. The assertion then checks that
        // it has not yet reached step 5, the launch tip, which needs a fire press.
        Phone.pause(500);
        assertTrue("the ship moves as the first box says", ((Integer) Phone.get(first, "hintStep")).intValue() < 5);
        Phone.press(game, -5);
        Phone.await("the launch tip", () -> ((Integer) Phone.get(first, "hintStep")).intValue() == 5);
        Phone.press(game, -5);
        Phone.await("the mission again with dialog 4", () -> Phone.screen(game) != first && Phone.dialogKind(game) == 4);
        assertTrue(ArkanoidGame.tutorialDone[0]);

        Phone.choose(game, 1);
        Phone.await("play", () -> game.display.overlay == null);
        GameScreen play = (GameScreen) Phone.screen(game);
        Ball ball = (Ball) play.balls.elementAt(0);
        assertTrue(ball.isOnPaddle());
        Phone.press(game, -5);
        Phone.await("the launch", () -> !ball.isOnPaddle());

        // The hits run with the loop stopped, so no frame runs between them. Objects from index 5
        // on are cast to Brick. Each one is hit repeatedly, with a null ball, until it is no
        // longer active; bricks of type 3 are left alone.
        Phone.stopped(game, () -> {
            Block[] objects = (Block[]) Phone.get(play, "objects");
            for (int i = 5; i < objects.length; i++) {
                while (((Brick) objects[i]).isActive(0) && ((Brick) objects[i]).type != 3) {
                    play.onBallHitBrick(null, objects[i], play.localTime);
                }
            }
        });
        Phone.await("the victory dialog", () -> Phone.dialogKind(game) == 1);
        int score = ArkanoidGame.score;
        Phone.press(game, -5);
        // Either the tasks screen with intro 13 or the upgrades with intro 14 is accepted as the
        // screen that follows the victory.
        Phone.await("the next screen with its intro", () -> game.state == 103 && Phone.dialogKind(game) == 13
                || game.state == 102 && Phone.dialogKind(game) == 14);
        assertTrue(ArkanoidGame.score > score);
        assertEquals(1, ArkanoidGame.mission);
        assertEquals(1, ArkanoidGame.missionPlays[0]);
    }
}
