package unnamed;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import pl.calmetix.arkanoid.ArkanoidGame;

/** Starts the real MIDlet in MicroEmulator without a window and presses its keys. */
final class Phone {

    /** Starts the MIDlet; extra arguments go to MicroEmulator (by default the record store is in memory). */
    static ArkanoidGame start(String... options) {
        // The MIDlet running before this start is remembered, so one left over from an earlier
        // start in the same JVM is not taken for the new one.
        Object before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[options.length + 2];
        // The tests read and write ArkanoidGame's static fields directly, which only works if the
        // MIDlet's classes come from the same loader as the test's.
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        // The MIDlet class name goes last, after any options the caller passes.
        args[args.length - 1] = "pl.calmetix.arkanoid.ArkanoidGame";
        Headless.main(args);
        await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof ArkanoidGame
                && MIDletBridge.getCurrentMIDlet() != before);
        return (ArkanoidGame) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and accepts the rules, leaving the main menu. */
    static ArkanoidGame startInMenu(String... options) {
        ArkanoidGame game = start(options);
        await("the rules dialog", () -> dialogKind(game) == 1);
        press(game, -5);
        await("the menu", () -> game.display.overlay == null);
        return game;
    }

    /** Keeps the record stores in files under a new home folder, for starts that follow (call first). */
    static void keepStoresInFiles() {
        try {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases a key as the phone does. */
    static void press(GameState game, int keyCode) {
        game.display.keyPressed(keyCode);
        // The hold lets the game loop see the key down before it goes up, and the gap after it
        // keeps the next press separate.
        pause(80);
        game.display.keyReleased(keyCode);
        pause(120);
    }

    /** Moves the dialog's choice right to option index, then presses fire. */
    static void choose(GameState game, int index) {
        // At most 10 steps, so a choice that never reaches the index still ends, and fire is
        // pressed anyway.
        for (int i = 0; i < 10 && game.display.overlay.getSelected() != index; i++) {
            press(game, -4);
            // the choice moves in 200 ms
            pause(150);
        }
        press(game, -5);
    }

    /** Waits for the question the game asks when an SMS is refused, and gives up. */
    static void refusePayment(GameState game) {
        // A dialog of kind 0 that also has options is the refusal question; option 1 gives up.
        await("the refusal", () -> dialogKind(game) == 0 && get(game.display.overlay, "options") != null);
        choose(game, 1);
    }

    static Displayable screen(GameState game) {
        return game.screen;
    }

    /** Kind of the dialog shown, -1 when none. */
    static int dialogKind(GameState game) {
        AlertDialog d = game.display.overlay;
        return d == null ? -1 : d.kind;
    }

    /** Runs setup with the game loop stopped, as between pauseApp and startApp. */
    static void stopped(GameState game, Runnable setup) {
        // The game loop is stopped, so setup does not race with it.
        game.pauseApp();
        setup.run();
        game.startApp();
    }

    static Object get(Object owner, String name) {
        try {
            // Only the owner's own class is searched, not its superclasses; a missing field ends
            // as IllegalStateException.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        // Each wait gives up after 10 seconds, checking every 20 ms.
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
            // An interrupt becomes unchecked, so lambdas and tests need no throws clause.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
