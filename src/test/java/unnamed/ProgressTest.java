/*
 * Checks that progress comes back after a restart when MicroEmulator keeps its record stores in
 * files. setProgress(7) fills every saved field with values derived from 7, and the game is quit
 * through the exit question. The fields are then reset to defaults, and a new start must read the
 * 7-based values back. Finally the store's first record is replaced with three bytes, and a
 * further start must delete the store and begin from defaults.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import pl.calmetix.arkanoid.ArkanoidGame;

/** Quits and starts the phone again with its record store in files. */
public class ProgressTest {

    @Test
    public void progressComesBackAndAnUnreadableStoreIsDropped() throws Exception {
        // This must run before the first start so that the file stores go under a fresh temporary
        // home.
        Phone.keepStoresInFiles();
        ArkanoidGame game = Phone.startInMenu("--rms", "file");
        Phone.stopped(game, () -> setProgress(7));

        // Four presses of -2 and a pause move the menu to the item whose fire press asks the exit
        // question (dialog 5).
        for (int i = 0; i < 4; i++) {
            Phone.press(game, -2);
        }
        Phone.pause(300);
        Phone.press(game, -5);
        Phone.await("the exit question", () -> Phone.dialogKind(game) == 5);
        Phone.choose(game, 1);
        Phone.await("the end", () -> MIDletBridge.getCurrentMIDlet() != game);

        // Resetting to defaults first means every 7-based value asserted below has to come from
        // the store, not from statics left in this JVM.
        setProgress(0);
        ArkanoidGame again = Phone.start("--rms", "file");
        // State 3 with no dialog shows that the rules dialog, which a first start brings up, is
        // not asked again.
        Phone.await("the menu without the rules", () -> again.state == 3);
        assertEquals(-1, Phone.dialogKind(again));
        assertEquals(7, ArkanoidGame.lives);
        assertEquals(1007, ArkanoidGame.score);
        assertEquals(17, ArkanoidGame.coins);
        assertEquals(2, ArkanoidGame.savedPlanet);
        assertEquals(2, ArkanoidGame.planet);
        assertEquals(7, ArkanoidGame.savedMission);
        // A zero delta works because 7 / 100.0F must come back as exactly the same float.
        assertEquals(0.07F, ArkanoidGame.speedX, 0.0F);
        assertEquals(7, ArkanoidGame.dropChance);
        assertEquals(7, ArkanoidGame.completedMissions);
        assertEquals(7, ArkanoidGame.offerIndex);
        // 7 * 1000000000L is 7000000000, above Integer.MAX_VALUE (2147483647), so it returns
        // intact only if the time is stored in more than four bytes.
        assertEquals("a clock time past the int range", 7000000000L, ArkanoidGame.startTime);
        assertTrue(ArkanoidGame.allUnlocked);
        assertFalse(ArkanoidGame.saveEnabled);
        assertFalse(ArkanoidGame.vibrationOn);
        assertEquals(7, TaskScreen.ordinaryBlocks);
        assertEquals(7, TaskScreen.clearedBlocks);
        assertEquals(7, ArkanoidGame.replays);
        assertEquals(7, ArkanoidGame.bonusCounts[5]);
        assertTrue(TaskScreen.missions[7].completed);
        assertTrue(TaskScreen.missions[7].claimed);
        assertArrayEquals(new int[] {7, 8, 9}, ArkanoidGame.activeMissions);
        assertTrue(ArkanoidGame.tutorialDone[0]);
        assertEquals(7, ArkanoidGame.missionPlays[74]);

        again.pauseApp();
        // Record 1 is overwritten with three bytes while the game is paused, and the next start
        // must then treat the whole store as unreadable.
        RecordStore store = RecordStore.openRecordStore("ARKANOID", false);
        store.setRecord(1, new byte[] {1, 1, 0}, 0, 3);
        store.closeRecordStore();
        // The reset ensures that score 0 and an uncompleted mission 8 come from defaults after the
        // store is dropped.
        setProgress(0);
        ArkanoidGame fresh = Phone.start("--rms", "file");
        Phone.await("the menu", () -> fresh.state == 3);
        assertFalse("the unreadable store is gone", Arrays.asList(RecordStore.listRecordStores()).contains("ARKANOID"));
        assertEquals(0, ArkanoidGame.score);
        assertFalse(TaskScreen.missions[7].completed);
    }

    /** Puts n into everything ArkanoidGame.writeState lists, or the defaults for 0. */
    private static void setProgress(int n) {
        // Example: n = 7 gives lives 7, score 1007, coins 17, planet 2, speedX 0.07F and startTime
        // 7000000000. n = 0 gives lives 1, score 0, planet 0 and activeMissions {1, 2, 16}. With
        // progress on, the flags saveEnabled and vibrationOn are false and allUnlocked is true, so
        // a value read back can be told apart from a default.
        boolean on = n != 0;
        ArkanoidGame.lives = on ? n : 1;
        ArkanoidGame.score = on ? 1000 + n : 0;
        ArkanoidGame.coins = on ? 10 + n : 0;
        ArkanoidGame.planet = ArkanoidGame.savedPlanet = on ? 2 : 0;
        ArkanoidGame.mission = ArkanoidGame.savedMission = n;
        ArkanoidGame.speedX = n / 100.0F;
        ArkanoidGame.dropChance = n;
        ArkanoidGame.completedMissions = n;
        ArkanoidGame.offerIndex = n;
        ArkanoidGame.startTime = n * 1000000000L;
        ArkanoidGame.allUnlocked = on;
        ArkanoidGame.saveEnabled = !on;
        ArkanoidGame.vibrationOn = !on;
        TaskScreen.ordinaryBlocks = n;
        TaskScreen.clearedBlocks = n;
        ArkanoidGame.replays = n;
        // The fresh arrays leave every other entry at zero, so only index 5 and index 74 carry n.
        ArkanoidGame.bonusCounts = new int[6];
        ArkanoidGame.bonusCounts[5] = n;
        TaskScreen.missions[7].completed = on;
        TaskScreen.missions[7].claimed = on;
        ArkanoidGame.activeMissions = on ? new int[] {7, 8, 9} : new int[] {1, 2, 16};
        ArkanoidGame.tutorialDone = new boolean[] {on};
        ArkanoidGame.missionPlays = new int[75];
        ArkanoidGame.missionPlays[74] = n;
    }
}
