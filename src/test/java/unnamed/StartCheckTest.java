/*
 * Checks the start-up dialogs driven by the settings store. A fresh install shows neither dialog
 * and sets expiry more than 29 days ahead. restartWith rewrites the store with a chosen expiry and
 * paid-until time and starts again. With paid-until a day past, the service offer (dialog 6) comes
 * back even after a refused payment. With expiry a day past and paid-until 0, the version check
 * (dialog 7) appears, and answering it pushes expiry more than 29 days ahead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import pl.calmetix.arkanoid.ArkanoidGame;

/** The checks at start, which stay in force: an ended paid service and a due version check. */
public class StartCheckTest {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Writes the settings store as GameState lays it out, then starts the phone again. */
    private static ArkanoidGame restartWith(GameState running, long expiry, long paidUntil) throws Exception {
        running.pauseApp();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two leading bytes of 1 come before the two eight-byte numbers written through
        // GameState.writeNumber, so the record matches GameState's own layout.
        out.write(1);
        out.write(1);
        GameState.writeNumber(out, expiry, 8);
        GameState.writeNumber(out, paidUntil, 8);
        RecordStore store = RecordStore.openRecordStore("SETTINGS", false);
        store.setRecord(1, out.toByteArray(), 0, out.size());
        store.closeRecordStore();
        return Phone.start("--rms", "file");
    }

    @Test
    public void endedServiceAndDueVersionCheckAreOfferedAtStart() throws Exception {
        Phone.keepStoresInFiles();
        ArkanoidGame fresh = Phone.startInMenu("--rms", "file");
        Phone.pause(500);
        assertEquals("a fresh install shows neither check", -1, Phone.dialogKind(fresh));
        assertTrue(fresh.expiry > GameState.now() + 29 * DAY);

        ArkanoidGame expired = restartWith(fresh, GameState.now() + DAY, GameState.now() - DAY);
        Phone.await("the service offer", () -> Phone.dialogKind(expired) == 6);
        AlertDialog offer = expired.display.overlay;
        Phone.choose(expired, 1);
        // Choosing option 1 replaces the offer with a new dialog 6, so comparing identity against
        // the earlier overlay tells the two apart.
        Phone.await("the offer again", () -> Phone.dialogKind(expired) == 6 && expired.display.overlay != offer);
        Phone.press(expired, -5);
        Phone.refusePayment(expired);
        Phone.await("still the offer", () -> Phone.dialogKind(expired) == 6);

        ArkanoidGame due = restartWith(expired, GameState.now() - DAY, 0);
        Phone.await("the version check", () -> Phone.dialogKind(due) == 7);
        Phone.choose(due, 1);
        Phone.await("the menu", () -> due.display.overlay == null);
        assertTrue("the next check is a period away", due.expiry > GameState.now() + 29 * DAY);
    }
}
