/*
 * Exercises the upgrades screen (state 102) and the shop (state 105) of one MIDlet that all tests
 * share. bonusCounts holds a level for each of six items. Buying spends score or coins; when they
 * are short, dialogs lead to a payment question that the test refuses. Levels stop at 5, and the
 * shop asks for payment. Bought levels change a new game's balls, drop chance, shield and guns.
 * completeUpgradeMissions marks missions whose levels hold.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.calmetix.arkanoid.ArkanoidGame;

public class UpgradeTest {

    private static ArkanoidGame game;

    @BeforeClass
    public static void start() {
        game = Phone.startInMenu();
    }

    /**
     * Reads the private selected field of whichever screen is current, so it serves both the
     * upgrades screen and the shop.
     */
    private static int selected() {
        return ((Integer) Phone.get(Phone.screen(game), "selected")).intValue();
    }

    @Test
    public void upgradesAreBoughtWithCoinsAndDiamonds() {
        Phone.stopped(game, () -> {
            game.dismissDialog();
            // All levels start at zero, with score 1000, coins 4 and mission 3 in slot 0. From the
            // menu (state 3), fire then leads to the upgrades with shop intro 14.
            ArkanoidGame.planet = ArkanoidGame.savedPlanet = 0;
            ArkanoidGame.mission = ArkanoidGame.savedMission = 3;
            ArkanoidGame.vibrationOn = true;
            ArkanoidGame.bonusCounts = new int[6];
            ArkanoidGame.score = 1000;
            ArkanoidGame.coins = 4;
            ArkanoidGame.activeMissions[0] = 3;
            game.setState(3);
        });
        Phone.pause(300);
        Phone.press(game, -5);
        Phone.await("the upgrades with the shop intro", () -> game.state == 102 && Phone.dialogKind(game) == 14);
        Phone.press(game, -5);
        Phone.await("the intro closed", () -> game.display.overlay == null);
        assertFalse(ArkanoidGame.vibrationOn);

        // Up from item 0 wraps to 5, and two downs go 5 → 0 → 1.
        Phone.press(game, -1);
        assertEquals("up wraps to the last item", 5, selected());
        Phone.press(game, -2);
        Phone.press(game, -2);
        assertEquals(1, selected());
        // Item 1 from level 0 costs all 1000 score and completes mission 3, which sits in slot 0.
        Phone.press(game, -5);
        assertEquals(1, ArkanoidGame.bonusCounts[1]);
        assertEquals(0, ArkanoidGame.score);
        assertTrue("mission 3", TaskScreen.missions[2].completed);

        // At level 1, with score 0 and 4 coins, fire brings dialog 22, then 24, then the refusal
        // question. requestCode is left at 5 and score stays 0.
        Phone.press(game, -5);
        Phone.await("too few coins", () -> Phone.dialogKind(game) == 22);
        Phone.press(game, -5);
        Phone.await("the coin amounts", () -> Phone.dialogKind(game) == 24);
        Phone.press(game, -5);
        Phone.refusePayment(game);
        Phone.await("no dialog", () -> game.display.overlay == null);
        assertEquals(5, ArkanoidGame.requestCode);
        assertEquals("nothing is granted", 0, ArkanoidGame.score);

        // At level 3, the 4 coins bring dialog 23. With 5 coins the purchase goes through,
        // reaching level 4 and using all 5 coins.
        ArkanoidGame.bonusCounts[1] = 3;
        Phone.press(game, -5);
        Phone.await("too few diamonds", () -> Phone.dialogKind(game) == 23);
        Phone.choose(game, 1);
        Phone.await("no dialog", () -> game.display.overlay == null);
        ArkanoidGame.coins = 5;
        Phone.press(game, -5);
        assertEquals(4, ArkanoidGame.bonusCounts[1]);
        assertEquals(0, ArkanoidGame.coins);

        // At level 5 even 100 coins buy nothing.
        ArkanoidGame.bonusCounts[1] = 5;
        ArkanoidGame.coins = 100;
        Phone.press(game, -5);
        assertEquals("nothing past the top level", 100, ArkanoidGame.coins);
        assertEquals(5, ArkanoidGame.bonusCounts[1]);

        // Key -6 goes to the shop, and -7 goes back to the upgrades and then to the map.
        Phone.press(game, -6);
        Phone.await("the shop", () -> game.state == 105);
        Phone.press(game, -7);
        Phone.await("the upgrades", () -> game.state == 102);
        Phone.press(game, -7);
        Phone.await("the map", () -> game.state == 104);
    }

    @Test
    public void shopAsksForPaymentAndGrantsOnlyWhenPaid() {
        Phone.stopped(game, () -> {
            game.dismissDialog();
            ArkanoidGame.score = 0;
            ArkanoidGame.coins = 0;
            game.setState(105);
        });
        // The shop opens on item 2, so three ups go 2 → 1 → 0 → 5.
        assertEquals(2, selected());
        Phone.press(game, -1);
        Phone.press(game, -1);
        Phone.press(game, -1);
        assertEquals("up wraps", 5, selected());
        Phone.press(game, -2);
        assertEquals("down wraps", 0, selected());
        // In the shop, -6 goes straight to the refusal question and leaves requestCode 3.
        Phone.press(game, -6);
        Phone.refusePayment(game);
        Phone.await("no dialog", () -> game.display.overlay == null);
        assertEquals(3, ArkanoidGame.requestCode);
        assertEquals(0, ArkanoidGame.score);

        // Up from item 0 goes to 5, and fire asks for request 8. After the refusal,
        // onVisibilityChanged(true) is called directly with the loop stopped, and coins then equal
        // bonusValues[5].
        Phone.press(game, -1);
        Phone.press(game, -5);
        Phone.refusePayment(game);
        Phone.await("no dialog", () -> game.display.overlay == null);
        assertEquals(8, ArkanoidGame.requestCode);
        Phone.stopped(game, () -> Phone.screen(game).onVisibilityChanged(true));
        assertEquals(ShopScreen.bonusValues[5], ArkanoidGame.coins);
    }

    @Test
    public void boughtLevelsChangePlay() {
        Phone.stopped(game, () -> {
            game.dismissDialog();
            // With tutorialDone[0] set, the mission opens with dialog 4 instead of the tutorial
            // hints.
            ArkanoidGame.bonusCounts = new int[] {0, 2, 3, 0, 4, 1};
            ArkanoidGame.tutorialDone[0] = true;
            ArkanoidGame.planet = 0;
            ArkanoidGame.mission = 3;
            game.setState(101);
        });
        GameScreen screen = (GameScreen) Phone.screen(game);
        // Item 1 at level 2 gives three balls at the start.
        assertEquals("two extra balls", 3, screen.balls.size());
        assertEquals(ArkanoidGame.dropChance + LevelTable.rows[4][4], ((Integer) Phone.get(screen, "dropChance")).intValue());
        Phone.await("dialog 4", () -> Phone.dialogKind(game) == 4);
        Phone.choose(game, 1);
        Phone.await("play", () -> game.display.overlay == null);
        assertTrue("shield at the start", screen.shieldActive);
        long shieldLeft = ((Long) Phone.get(screen, "shieldEndTime")).longValue() - screen.localTime;
        // The remaining shield time must lie within a second below rows[2][3], which allows for
        // time passed since the shield began.
        assertTrue(shieldLeft > LevelTable.rows[2][3] - 1000 && shieldLeft <= LevelTable.rows[2][3]);
        // objects[4] is the paddle, and it is already shooting when play begins.
        assertTrue("guns at the start", ((Paddle) ((Block[]) Phone.get(screen, "objects"))[4]).shooting);
    }

    @Test
    public void upgradeMissionsCompleteWhenTheirLevelsHold() {
        Phone.stopped(game, () -> {
            // With all levels at 1 and item 5 at 5, only mission 11 of the three completes. With
            // levels {2, 5, 2, 2, 2, 2}, missions 36, 25 and 58 complete.
            ArkanoidGame.activeMissions = new int[] {11, 25, 58};
            for (int i = 0; i < TaskScreen.missions.length; i++) {
                TaskScreen.missions[i].completed = false;
            }
            ArkanoidGame.bonusCounts = new int[] {1, 1, 1, 1, 1, 5};
            LevelTable.completeUpgradeMissions();
            assertTrue(TaskScreen.missions[10].completed);
            assertFalse(TaskScreen.missions[24].completed);
            assertFalse("58 is about extra balls", TaskScreen.missions[57].completed);
            ArkanoidGame.activeMissions = new int[] {36, 25, 58};
            ArkanoidGame.bonusCounts = new int[] {2, 5, 2, 2, 2, 2};
            LevelTable.completeUpgradeMissions();
            assertTrue(TaskScreen.missions[35].completed);
            assertTrue(TaskScreen.missions[24].completed);
            assertTrue(TaskScreen.missions[57].completed);
        });
    }
}
