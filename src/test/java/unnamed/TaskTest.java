/*
 * Drives the tasks screen (state 103) of one MIDlet that all tests share. Each test changes
 * statics with the loop stopped, closes any dialog and switches state, then checks by key presses
 * or direct calls. Claiming a completed task fills its slot with the next one and raises the rank
 * with its reward. A refused payment leaves the count unchanged, and progress text counts down. A
 * new task can keep a shared counter, and score and coin milestones complete missions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.calmetix.arkanoid.ArkanoidGame;

public class TaskTest {

    /**
     * This field is shared by all tests in whatever order JUnit runs them, so each test sets up
     * the state it needs instead of relying on another test.
     */
    private static ArkanoidGame game;

    @BeforeClass
    public static void start() {
        game = Phone.startInMenu();
    }

    @Test
    public void completedTaskIsClaimedAndTheRankRises() {
        Phone.stopped(game, () -> {
            game.dismissDialog();
            ArkanoidGame.saveEnabled = true;
            ArkanoidGame.activeMissions[0] = 1;
            ArkanoidGame.activeMissions[1] = 2;
            ArkanoidGame.activeMissions[2] = 16;
            // With two missions counted, claiming one more reaches 3, which brings the rank dialog
            // (7). Score and coins start at zero, so afterwards they equal rankRewards[0] exactly.
            ArkanoidGame.completedMissions = 2;
            ArkanoidGame.score = 0;
            ArkanoidGame.coins = 0;
            // Mission numbers here start at 1 while TaskScreen.missions starts at 0, so mission 1
            // is checked below as missions[0].
            TaskScreen.markCompleted(1);
            game.setState(103);
        });
        Phone.await("the tasks intro", () -> Phone.dialogKind(game) == 13);
        Phone.press(game, -5);
        Phone.await("the next task in the first slot", () -> ArkanoidGame.activeMissions[0] == 3);
        assertTrue(TaskScreen.missions[0].claimed);
        Phone.await("the new rank", () -> Phone.dialogKind(game) == 7);
        assertEquals(3, ArkanoidGame.completedMissions);
        assertEquals(TaskScreen.rankRewards[0][0], ArkanoidGame.score);
        assertEquals(TaskScreen.rankRewards[0][1], ArkanoidGame.coins);
        Phone.press(game, -5);
        // The title is read by reflection from whichever screen is current once the dialog closes.
        Phone.await("the stars of rank 2", () -> game.display.overlay == null
                && "Your rank :Cadet".equals(Phone.get(Phone.screen(game), "title")));

        Phone.press(game, -6);
        // Key -6 on the tasks screen brings dialog 16; fire there leads on to the refusal
        // question.
        Phone.await("the offer to complete the tasks", () -> Phone.dialogKind(game) == 16);
        Phone.press(game, -5);
        Phone.refusePayment(game);
        Phone.await("the tasks again", () -> game.display.overlay == null);
        // The count stays at 3 after the refusal, so nothing was granted.
        assertEquals(3, ArkanoidGame.completedMissions);

        Phone.press(game, -7);
        Phone.await("the upgrades", () -> game.state == 102);
    }

    @Test
    public void laterVisitsOfferTheRank() {
        Phone.stopped(game, () -> {
            game.dismissDialog();
            // Unlike the first test, saveEnabled is false here, and entering state 103 is expected
            // to show dialog 16 instead of intro 13.
            ArkanoidGame.saveEnabled = false;
            game.setState(103);
        });
        Phone.await("dialog 16", () -> Phone.dialogKind(game) == 16);
        Phone.choose(game, 1);
        Phone.await("closed", () -> game.display.overlay == null);
    }

    @Test
    public void progressTextShowsWhatIsLeft() throws Exception {
        Method describe = TaskScreen.class.getDeclaredMethod("describeMission", int.class);
        describe.setAccessible(true);
        TaskScreen.ordinaryBlocks = 30;
        // With 30 blocks the text ends in ":20" and with 70 it ends in ":0". This fits a goal of
        // 50 minus the count, clamped at zero.
        assertTrue(((String) describe.invoke(null, 2)).endsWith(":20"));
        TaskScreen.ordinaryBlocks = 70;
        assertTrue("never below zero", ((String) describe.invoke(null, 2)).endsWith(":0"));
        TaskScreen.distance = 120000;
        assertTrue(((String) describe.invoke(null, 12)).endsWith(":3000 m."));
        // An index of -1 yields the NO_MISSION text itself.
        assertEquals("NO_MISSION", describe.invoke(null, -1));
    }

    @Test
    public void aNewTaskKeepsTheCounterOfAnEasierActiveOne() throws Exception {
        Method reset = TaskScreen.class.getDeclaredMethod("resetProgress", int.class);
        reset.setAccessible(true);
        Phone.stopped(game, () -> {
            ArkanoidGame.activeMissions[0] = 2;
            TaskScreen.ordinaryBlocks = 40;
            try {
                // The reflective calls are wrapped because Runnable cannot throw checked
                // exceptions. With mission 2 in slot 0, resetting for 19 keeps ordinaryBlocks at
                // 40, while resetting for 2 itself clears it. With slot 0 at 3, resetting for 23
                // clears racketHits from 10 to 0.
                reset.invoke(null, 19);
                assertEquals("19 keeps the count while 2 is active", 40, TaskScreen.ordinaryBlocks);
                reset.invoke(null, 2);
                assertEquals(0, TaskScreen.ordinaryBlocks);
                ArkanoidGame.activeMissions[0] = 3;
                TaskScreen.racketHits = 10;
                reset.invoke(null, 23);
                assertEquals(0, TaskScreen.racketHits);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void taskMilestonesOfScoreAndCoins() {
        Phone.stopped(game, () -> {
            // Slots hold missions 26 and 34, checked as missions[25] and missions[33]. Score 29500
            // and coins 24 complete neither. Another 500 and 1 make 30000 and 25, which complete
            // both, so each threshold lies above the first pair and at or below the second.
            ArkanoidGame.activeMissions[0] = 26;
            ArkanoidGame.activeMissions[1] = 34;
            ArkanoidGame.score = 29000;
            ArkanoidGame.coins = 20;
            ArkanoidGame.addScore(500);
            ArkanoidGame.addCoins(4);
            assertFalse(TaskScreen.missions[25].completed || TaskScreen.missions[33].completed);
            ArkanoidGame.addScore(500);
            ArkanoidGame.addCoins(1);
            assertTrue(TaskScreen.missions[25].completed);
            assertTrue(TaskScreen.missions[33].completed);
        });
    }
}
