package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import pl.calmetix.arkanoid.ArkanoidGame;

/** Starts the real MIDlet in MicroEmulator without a window and presses its keys. */
final class Phone {

    static ArkanoidGame start() {
        Headless.main(new String[] {"--usesystemclassloader", "pl.calmetix.arkanoid.ArkanoidGame"});
        await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof ArkanoidGame);
        return (ArkanoidGame) MIDletBridge.getCurrentMIDlet();
    }

    /** Presses and releases a key as the phone does. */
    static void press(GameState game, int keyCode) {
        game.display.keyPressed(keyCode);
        game.display.keyReleased(keyCode);
        pause(150);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
