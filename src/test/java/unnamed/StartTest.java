/*
 * Checks a first start: the menu (state 3) comes up under the rules dialog (kind 1), and fire
 * closes it, marks the game licensed and leaves the main menu on its first item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.calmetix.arkanoid.ArkanoidGame;

public class StartTest {

    @Test
    public void firstStartShowsTheRulesAndIAcceptOpensTheMenu() {
        ArkanoidGame game = Phone.start();
        Phone.await("the rules dialog", () -> game.state == 3 && game.display.overlay != null
                && game.display.overlay.kind == 1);
        Phone.press(game, -5);
        Phone.await("the menu without a dialog", () -> game.display.overlay == null);
        assertTrue(game.licensed);
        assertEquals(0, ((MainMenu) ((GameState) game).screen).selectedIndex);
    }
}
