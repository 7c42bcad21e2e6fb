/*
 * Drives the main menu and its dialogs on a running game, pressing keys through Phone and waiting
 * for each expected dialog kind. The tests run in name order, and each starts from the menu where
 * the previous one left it. HTTP requests go through the proxy set in system properties: port 1
 * has no listener, so downloads fail until standIn starts a local server and points the proxy port
 * at it. Each server is stopped in a finally block, and payment prompts are declined with
 * Phone.refusePayment.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import pl.calmetix.arkanoid.ArkanoidGame;
import standin.HttpStandIn;

/** The main menu and its dialogs, in order, with the HTTP stand-in as the proxy of the phone's Java. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static ArkanoidGame game;
    /**
     * This is refreshed before use, since the current screen can change between tests.
     */
    private static MainMenuScreen menu;

    @BeforeClass
    public static void start() {
        // The standard Java proxy properties send the game's HTTP requests to the loopback
        // address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // nothing listens here: downloads fail until a test starts the stand-in
        System.setProperty("http.proxyPort", "1");
        // The game opens with the rules dialog, kind 1, before the menu can be used.
        game = Phone.start();
        Phone.await("the rules", () -> Phone.dialogKind(game) == 1);
        menu = (MainMenuScreen) Phone.screen(game);
    }

    private static HttpServer standIn(String newerVersion) throws Exception {
        // Port 0 lets the system pick a free port. That port then becomes the proxy port, so the
        // game reaches this server. A null newerVersion makes the version check report dialog 9.
        HttpServer server = HttpStandIn.start(0, newerVersion);
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    private static String dialogText() {
        // The first overlay item holds the wrapped lines, which are joined without separators.
        // Callers therefore strip whitespace or search for a substring.
        Displayable[] items = (Displayable[]) Phone.get(game.display.overlay, "items");
        StringBuffer text = new StringBuffer();
        String[] lines = (String[]) Phone.get(items[0], "lines");
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    private static void select(int entry) {
        // Presses -2 at most five times, 200 ms apart so each press is handled before the next
        // check. Since the five entries wrap around, five presses reach any of them.
        for (int i = 0; i < 5 && menu.selectedIndex != entry; i++) {
            Phone.press(game, -2);
            Phone.pause(200);
        }
        assertEquals(entry, menu.selectedIndex);
    }

    /** Opens the Info menu and picks an entry: Services, Gift, Great game!, Close, The new version, Regulations. */
    private static void info(int entry) {
        menu = (MainMenuScreen) Phone.screen(game);
        // Waits until no overlay is left, so the Info dialog, kind 4, opens over the bare menu.
        Phone.await("the menu", () -> game.display.overlay == null);
        select(1);
        Phone.press(game, -5);
        Phone.await("the Info menu", () -> Phone.dialogKind(game) == 4);
        Phone.choose(game, entry);
    }

    @Test
    public void a_rulesAreDownloadedAndAccepted() throws Exception {
        // With nothing on proxy port 1, the rules download fails into dialog 3, and fire returns
        // to dialog 1.
        Phone.choose(game, 1);
        Phone.refusePayment(game);
        Phone.await("the failure", () -> Phone.dialogKind(game) == 3);
        Phone.press(game, -5);
        Phone.await("the rules again", () -> Phone.dialogKind(game) == 1);

        HttpServer server = standIn(null);
        try {
            // With the server running, dialog 2 must show the start of stubs/regulamin.txt once
            // all whitespace is removed. A later fire on dialog 1 accepts the rules and sets
            // licensed.
            Phone.choose(game, 1);
            Phone.await("the rules text", () -> Phone.dialogKind(game) == 2);
            String expected = new String(Files.readAllBytes(Paths.get("stubs/regulamin.txt")), "UTF-8");
            assertTrue(expected.replaceAll("\\s", "").startsWith(dialogText().replaceAll("\\s", "")));
            Phone.press(game, -5);
            Phone.await("the rules again", () -> Phone.dialogKind(game) == 1);
        } finally {
            server.stop(0);
        }
        Phone.press(game, -5);
        Phone.await("the menu", () -> game.display.overlay == null);
        assertTrue(game.licensed);
    }

    @Test
    public void b_menuWrapsAndExitAsks() {
        menu = (MainMenuScreen) Phone.screen(game);
        // From the first entry, -1 wraps to the last (index 4) and -2 wraps back to 0.
        Phone.press(game, -1);
        Phone.await("the last entry", () -> menu.selectedIndex == 4);
        Phone.press(game, -2);
        Phone.await("the first entry", () -> menu.selectedIndex == 0);
        Phone.press(game, -1);
        Phone.await("Exit", () -> menu.selectedIndex == 4);
        // Fire on Exit asks in dialog 5; fire again keeps the menu, state 3.
        Phone.press(game, -5);
        Phone.await("the exit question", () -> Phone.dialogKind(game) == 5);
        Phone.press(game, -5);
        Phone.await("No! stays", () -> game.display.overlay == null);
        assertEquals(3, game.state);
    }

    @Test
    public void c_infoMenuServicesCloseAndRegulations() throws Exception {
        // Services, entry 0, opens dialog 6. Option 1 cancels back to the Info menu, and accepting
        // then refusing the payment also returns there. Option 3 closes the menu.
        info(0);
        Phone.await("the service offer", () -> Phone.dialogKind(game) == 6);
        Phone.choose(game, 1);
        Phone.await("Cancel gives the Info menu", () -> Phone.dialogKind(game) == 4);
        Phone.choose(game, 0);
        Phone.await("the service offer", () -> Phone.dialogKind(game) == 6);
        Phone.press(game, -5);
        Phone.refusePayment(game);
        Phone.await("giving up gives the Info menu", () -> Phone.dialogKind(game) == 4);
        Phone.choose(game, 3);
        Phone.await("closed", () -> game.display.overlay == null);

        HttpServer server = standIn(null);
        try {
            info(5);
            Phone.await("the rules text", () -> Phone.dialogKind(game) == 2);
            Phone.press(game, -5);
            Phone.await("the Info menu", () -> Phone.dialogKind(game) == 4);
            Phone.choose(game, 3);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void d_newVersionIsCheckedOverHttp() throws Exception {
        HttpServer server = standIn(null);
        try {
            // Entry 4 asks in dialog 7, and with no newer version the answer is dialog 9. The next
            // check is also moved more than 1000000 ms ahead in expiry.
            info(4);
            Phone.await("the question", () -> Phone.dialogKind(game) == 7);
            Phone.press(game, -5);
            Phone.await("the latest version", () -> Phone.dialogKind(game) == 9);
            Phone.press(game, -5);
            Phone.await("the Info menu", () -> Phone.dialogKind(game) == 4);
            Phone.choose(game, 3);
        } finally {
            server.stop(0);
        }
        assertTrue("the next check is a period away", game.expiry > GameState.now() + 1000000);

        // When a newer version is offered, dialog 10 must show its text, and a refused payment
        // leads to the link offer, dialog 12. After fire, either dialog 13 or no overlay is
        // accepted.
        server = standIn("http://127.0.0.1:1/new#NEWVERSION#8064");
        try {
            info(4);
            Phone.await("the question", () -> Phone.dialogKind(game) == 7);
            Phone.press(game, -5);
            Phone.await("the new version", () -> Phone.dialogKind(game) == 10);
            assertTrue(dialogText().contains("NEWVERSION"));
            Phone.press(game, -5);
            Phone.refusePayment(game);
            Phone.await("the link offer", () -> Phone.dialogKind(game) == 12);
            Phone.press(game, -5);
            Phone.await("an answer to the link", () -> Phone.dialogKind(game) == 13 || game.display.overlay == null);
            if (Phone.dialogKind(game) == 13) {
                Phone.press(game, -5);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void e_giftNeedsAValidNumber() {
        Phone.await("the menu", () -> game.display.overlay == null);
        menu = (MainMenuScreen) Phone.screen(game);
        select(2);
        Phone.press(game, -5);
        // Gift, entry 2, offers dialog 14; fire opens the phone's text input for a number.
        Phone.await("the gift offer", () -> Phone.dialogKind(game) == 14);
        Phone.press(game, -5);
        Display phone = Display.getDisplay(game);
        Phone.await("the number input", () -> phone.getCurrent() == game.display.phoneInput);

        // An empty string, one with a letter and eight digits are each rejected with dialog 15.
        // Fire returns to the input with the entered text kept.
        for (String wrong : new String[] {"", "12345678a", "12345678"}) {
            game.display.phoneInput.setString(wrong);
            game.display.commandAction(game.display.okCommand, game.display.phoneInput);
            Phone.await("the invalid number", () -> Phone.dialogKind(game) == 15);
            Phone.press(game, -5);
            Phone.await("the input again", () -> phone.getCurrent() == game.display.phoneInput);
            assertEquals("the text is kept", wrong, game.display.phoneInput.getString());
        }
        // A number in the "+" form passes the check, and the refused payment shows dialog 16.
        game.display.phoneInput.setString("+48123456789");
        game.display.commandAction(game.display.okCommand, game.display.phoneInput);
        Phone.refusePayment(game);
        Phone.await("the failure", () -> Phone.dialogKind(game) == 16);
        assertTrue(dialogText().startsWith("Failed"));
        Phone.press(game, -5);
        Phone.await("the menu", () -> game.display.overlay == null);
    }

    @Test
    public void f_otherGamesListDetailAndOrder() {
        // Info entry 2 opens the other-games list, state 4. Fifteen presses of -2 select item 15
        // and scroll the list.
        info(2);
        Phone.await("other games", () -> game.state == 4);
        GiftScreen gifts = (GiftScreen) Phone.screen(game);
        for (int i = 0; i < 15; i++) {
            Phone.press(game, -2);
        }
        assertEquals("the longest text", 15, ((Integer) Phone.get(gifts, "selected")).intValue());
        assertTrue("the list scrolls", ((Integer) Phone.get(gifts, "scrollY")).intValue() > 0);
        // Fire opens the detail, where -2 scrolls the text to a negative offset. Fire again opens
        // order dialog 1, and its first option with a refused payment ends in dialog 3.
        Phone.press(game, -5);
        Phone.await("the detail", () -> Boolean.TRUE.equals(Phone.get(gifts, "detailMode")));
        Phone.press(game, -2);
        Phone.await("the text scrolls", () -> ((Integer) Phone.get(gifts, "detailScrollY")).intValue() < 0);
        Phone.press(game, -5);
        Phone.await("the order menu", () -> Phone.dialogKind(game) == 1);
        Phone.press(game, -5);
        Phone.refusePayment(game);
        Phone.await("the order failed", () -> Phone.dialogKind(game) == 3);
        Phone.press(game, -5);
        Phone.await("no dialog", () -> game.display.overlay == null);

        Phone.press(game, -5);
        Phone.await("the order menu", () -> Phone.dialogKind(game) == 1);
        // Option 1 asks for a number. Nine digits pass here, and the refused payment shows dialog
        // 3 again.
        Phone.choose(game, 1);
        Display phone = Display.getDisplay(game);
        Phone.await("the number input", () -> phone.getCurrent() == game.display.phoneInput);
        game.display.phoneInput.setString("123456789");
        game.display.commandAction(game.display.okCommand, game.display.phoneInput);
        Phone.refusePayment(game);
        Phone.await("the gift failed", () -> Phone.dialogKind(game) == 3);
        Phone.press(game, -5);
        Phone.await("no dialog", () -> game.display.overlay == null);

        // Each -7 goes back one level: first from the detail to the list, then to the main menu
        // with no overlay.
        Phone.press(game, -7);
        Phone.await("the list", () -> Boolean.FALSE.equals(Phone.get(gifts, "detailMode")));
        Phone.press(game, -7);
        Phone.await("the main menu", () -> game.state == 3);
        assertNull(game.display.overlay);
    }
}
