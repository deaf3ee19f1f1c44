package unnamed;

import static org.junit.Assert.assertTrue;
import static phone.Phone.*;

/** Drives unnamed.KhunKrabi in MicroEmulator: its title, menu and first stage. */
final class Play {
    static Object game;

    static void tap(int key) throws Exception {
        press(key);
        // Holds the key, then waits, so each tap is seen as one press and release.
        sleep(150);
        release(key);
        sleep(300);
    }

    static int screen() throws Exception {
        return num(game, "screen");
    }

    /** Starts the MIDlet, or starts it again with the record stores kept, and waits for the title. */
    static void toTitle(boolean again) throws Exception {
        game = again ? restart("unnamed.KhunKrabi") : start("unnamed.KhunKrabi");
        // Screen 3 is the title.
        await(() -> screen() == 3, 20000);
        sleep(300);
    }

    /** The title, and a key that shows the menu. */
    static void toMenu() throws Exception {
        toTitle(false);
        tap('5');
        assertTrue((Boolean) get(game, "menuStarted"));
    }

    static void open(int entry) throws Exception {
        // entry must be a menu index the list can reach, or this never ends.
        while (num(game, "menuIndex") != entry)
            tap(DOWN);
        tap(SELECT);
    }

    /** From the menu into stage 1, once the hero stands at the spawn. */
    static void play() throws Exception {
        open(0);
        // State 10 shows the stage banner; its text ends in a space.
        await(() -> num(game, "screenState") == 10 && "Stage 1 ".equals(get(game, "message")), 5000);
        // State 11 with playerState 0: the hero stands at the spawn.
        await(() -> num(game, "screenState") == 11 && num(game, "playerState") == 0, 5000);
    }

    /** Walks left into the pit by the spawn until no life is left. */
    static void loseAllLives() throws Exception {
        press(LEFT);
        await(() -> num(game, "lives") == 0, 20000);
        release(LEFT);
    }
}
