/*
 * Drives MIDlet Aden through MicroEmulator with simulated key presses and checks its states,
 * pixels and stored record, reading and writing the canvas's private fields through Phone's
 * reflection helpers. Each test starts the MIDlet afresh through toTitle or toMenu. It then moves
 * on with tap, which waits for the game loop to take each key before the next one, and with
 * awaitState, which polls the canvas's state field. play also freezes the boxes, so that only the
 * keys and the fields a test sets change the board. States are compared as plain numbers: 32 after
 * start, 21 after a key there, then 8 and 5 after SELECT in the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static phone.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of MIDlet Aden, A1 to A10, driven with key presses in MicroEmulator. */
public class AdenJobsTest {
    /**
     * The canvas of the current MIDlet, fetched again after every start or restart; every helper
     * reads it.
     */
    private Object canvas;

    /** A key press that the game loop has taken (it takes one every 4 frames). */
    private void tap(int key) throws Exception {
        // First waits until the loop holds no key, so a new press is not swallowed by a key timer
        // that is still running.
        await(() -> num(canvas, "keyTimer") == 0 && !(Boolean) get(canvas, "keyPressedFlag"), 5000);
        press(key);
        // A non-zero keyTimer shows that the loop took the press; releasing sooner could let the
        // press slip between frames.
        await(() -> num(canvas, "keyTimer") > 0, 5000);
        release(key);
        // Waits for the timer to run out so the next tap starts clean; ended() lets a key that
        // quit the MIDlet, as in the a9 tests, return at once.
        await(() -> num(canvas, "keyTimer") == 0 || ended(), 5000);
    }

    private int state() throws Exception {
        return num(canvas, "state");
    }

    private void awaitState(int state) throws Exception {
        // Polls every 20 ms for up to 10 s; Phone.await throws an AssertionError if the state
        // never comes.
        await(() -> state() == state, 10000);
    }

    private void toTitle() throws Exception {
        start("Aden");
        canvas = canvas();
        // Phone.start destroys any MIDlet left by an earlier test, so each test begins in state 32
        // with fresh in-memory record stores.
        awaitState(32);
    }

    private void toMenu() throws Exception {
        toTitle();
        // '5' leaves state 32 for the menu, state 21; a1 shows that the right soft key does the
        // same.
        tap('5');
        awaitState(21);
    }

    /** START from the menu, through the day's caption, into play. */
    private void play() throws Exception {
        tap(SELECT);
        // State 8 comes first, and a3 checks its yellow caption; state 5 follows without any key.
        awaitState(8);
        awaitState(5);
        holdBoxes();
    }

    /** Keeps the boxes still and away, so that they do not walk into the test. */
    private void holdBoxes() throws Exception {
        set(canvas, "moveCooldown", 1000000);
        // The array is changed in place, so the canvas sees every box at cell 22,22 at once, and a
        // very large moveCooldown holds them there.
        int[][] boxes = (int[][]) get(canvas, "boxes");
        for (int[] box : boxes) {
            box[0] = 22;
            box[1] = 22;
        }
    }

    private int storedDay() throws Exception {
        // Opened with create set to false, so this throws if the game has not yet written the
        // store; record 1 begins with the day as a big-endian short.
        RecordStore store = RecordStore.openRecordStore("yiluzhuisha", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readShort();
        } finally {
            // Closing in finally keeps the store's open count balanced even when the read throws.
            store.closeRecordStore();
        }
    }

    @Test
    public void a1_startShowsTheTitleThenTheMenu() throws Exception {
        toTitle();
        // Sprite slot 65 must already be loaded while the title shows.
        assertNotNull(((Object[]) get(canvas, "sprites"))[65]);
        assertEquals(0x802020, pixel(88, 104));
        tap(RIGHT_SOFT);
        awaitState(21);
        assertEquals(0x202060, pixel(88, 100));
        assertEquals(0x000080, pixel(2, 200));
    }

    @Test
    public void a2_menuCyclesItsFiveEntries() throws Exception {
        toMenu();
        // LEFT from entry 0 wraps to 4, and '6' wraps 4 back to 0, so the entries 0 to 4 form a
        // ring; '6' and '4' step like RIGHT and LEFT.
        tap(LEFT);
        assertEquals(4, num(canvas, "menuIndex"));
        tap('6');
        assertEquals(0, num(canvas, "menuIndex"));
        // Traced: 0, then RIGHT to 1, '6' to 2, '4' back to 1.
        tap(RIGHT);
        tap('6');
        tap('4');
        assertEquals(1, num(canvas, "menuIndex"));
        // The left soft key opens the highlighted entry 1, state 111, just as RIGHT and SELECT do
        // in a5.
        tap(LEFT_SOFT);
        awaitState(111);
    }

    @Test
    public void a3_dayIsPlayedToItsGoalAndTheNextDayStarts() throws Exception {
        toMenu();
        tap(SELECT);
        awaitState(8);
        assertTrue(shows(0xFFFF00, 60, 104, 56, 14));
        awaitState(5);
        holdBoxes();
        // Day 0 asks for 30 points.
        assertEquals(30, num(canvas, "goalScore"));
        int[][] grid = (int[][]) get(canvas, "grid");
        int[] player = (int[]) get(canvas, "player");
        int[][] bombs = (int[][]) get(canvas, "bombs");
        // grid is indexed row first, and the player stands at column 16, row 17; that cell is
        // emptied and SELECT drops bomb 0 there.
        grid[17][16] = 0;
        player[4] = 2;
        tap(SELECT);
        assertEquals(16, bombs[0][0]);
        assertEquals(17, bombs[0][1]);
        // The cell to the right is set to 1 before the first step and to 6 before the second; the
        // player takes one step each time, ending at column 18.
        grid[17][18] = 1;
        tap(RIGHT);
        assertEquals(17, player[0]);
        assertEquals(0, player[4]);
        grid[17][18] = 6;
        set(canvas, "collectedScore", 27);
        // Stepping onto the 6, worth 3 by AdenRulesTest, raises 27 to 30, the day's goal, so level
        // becomes 1 and the next caption shows with a goal of 40.
        tap('6');
        assertEquals(18, player[0]);
        await(() -> num(canvas, "level") == 1, 5000);
        awaitState(8);
        assertEquals(40, num(canvas, "goalScore"));
    }

    @Test
    public void a3_playGoesOnWhenThePhoneResumesTheMIDlet() throws Exception {
        toMenu();
        play();
        // After a pause and resume through MIDletBridge, the game must still take keys: the bomb
        // drops and player[4] clears just as before the pause.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        ((int[][]) get(canvas, "grid"))[17][16] = 0;
        ((int[]) get(canvas, "player"))[4] = 2;
        tap(SELECT);
        assertEquals(16, ((int[][]) get(canvas, "bombs"))[0][0]);
        tap(RIGHT);
        assertEquals(0, ((int[]) get(canvas, "player"))[4]);
    }

    @Test
    public void a3_noLivesLeftFailsAndTheNextKeyReturnsToTheMenu() throws Exception {
        toMenu();
        play();
        ((int[]) get(canvas, "player"))[2] = 0;
        // Zero in player[2], the lives, is enough for the loop to set gameOver within 5 s; the
        // blue box then shows at the caption's place.
        await(() -> num(canvas, "gameOver") == 1, 5000);
        assertTrue(shows(0x0000FF, 60, 104, 56, 14));
        // After that, any key, here '5', returns to the menu.
        tap('5');
        awaitState(21);
    }

    @Test
    public void a4_pauseMenuResumesOrGoesToTheMenu() throws Exception {
        toMenu();
        play();
        // The right soft key in play opens state 25, checked by a black pixel at 60,70.
        tap(RIGHT_SOFT);
        assertEquals(25, state());
        assertEquals(0x000000, pixel(60, 70));
        tap(DOWN);
        assertEquals(1, num(canvas, "menuCursor"));
        // DOWN gave 1; two UPs go to 0 and then wrap to 2, so the cursor runs over three entries.
        tap(UP);
        tap(UP);
        assertEquals(2, num(canvas, "menuCursor"));
        // DOWN wraps 2 to 0, where SELECT resumes play in state 5; from entry 1 the left soft key
        // goes to the menu.
        tap(DOWN);
        tap(SELECT);
        assertEquals(5, state());
        tap(RIGHT_SOFT);
        tap(DOWN);
        tap(LEFT_SOFT);
        awaitState(21);
    }

    @Test
    public void a5_soundIsSwitchedOff() throws Exception {
        toMenu();
        tap(RIGHT);
        tap(SELECT);
        awaitState(111);
        // The red marker moves from the box at 30,60 to the one at 134,60 once '6' turns soundOn
        // false.
        assertTrue(shows(0xFF0000, 30, 60, 16, 14));
        tap('6');
        assertFalse((Boolean) get(canvas, "soundOn"));
        assertTrue(shows(0xFF0000, 134, 60, 20, 14));
        tap(RIGHT_SOFT);
        awaitState(21);
    }

    @Test
    public void a6_helpScrollsAndTurnsItsPagesAndOpensOnTheStory() throws Exception {
        toMenu();
        tap(RIGHT);
        tap(RIGHT);
        tap(SELECT);
        awaitState(132);
        // The help text wraps to more than 11 lines, so it has room for DOWN to scroll it by one.
        assertTrue(num(canvas, "lineCount") > 11);
        tap(DOWN);
        assertEquals(1, num(canvas, "textScroll"));
        tap(UP);
        assertEquals(0, num(canvas, "textScroll"));
        // DOWN is pressed at most 20 times per page, until storyPage reaches that page; scrolling
        // past the last line turns the page.
        for (int page = 1; page <= 2; page++) {
            for (int i = 0; i < 20 && num(canvas, "storyPage") < page; i++)
                tap(DOWN);
            assertEquals(page, num(canvas, "storyPage"));
        }
        assertEquals(0x206060, pixel(88, 100));
        tap(LEFT_SOFT);
        awaitState(21);
        // menuIndex is still on help, so SELECT opens it again, and storyPage must be back at 0.
        tap(SELECT);
        awaitState(132);
        assertEquals(0, num(canvas, "storyPage"));
    }

    @Test
    public void a7_aboutShowsTheCreditsUntilAKey() throws Exception {
        toMenu();
        // Two LEFTs wrap from 0 to entry 3, state 121; any key, here '7', closes it.
        tap(LEFT);
        tap(LEFT);
        tap(SELECT);
        awaitState(121);
        assertTrue(shows(0x00FF00, 28, 45, 60, 14));
        tap('7');
        awaitState(21);
    }

    @Test
    public void a8_dayReachedIsKeptAndReadAtTheNextStart() throws Exception {
        toMenu();
        play();
        // A fresh store holds day 0, and reaching the goal of 30 writes day 1 before the next
        // caption.
        assertEquals(0, storedDay());
        set(canvas, "collectedScore", 30);
        await(() -> num(canvas, "level") == 1 && state() == 8, 5000);
        assertEquals(1, storedDay());
        // restart keeps the record stores, so the new run reads day 1 back into hiScore.
        restart("Aden");
        canvas = canvas();
        awaitState(32);
        tap('5');
        awaitState(21);
        play();
        assertEquals(1, num(canvas, "hiScore"));
    }

    @Test
    public void a9_quitInTheMenuEndsTheMIDlet() throws Exception {
        toMenu();
        // LEFT from entry 0 wraps to entry 4, which ends the MIDlet.
        tap(LEFT);
        tap(SELECT);
        await(() -> ended(), 5000);
    }

    @Test
    public void a9_quitInThePauseMenuEndsTheMIDlet() throws Exception {
        toMenu();
        play();
        tap(RIGHT_SOFT);
        // UP from cursor 0 wraps to entry 2 of the pause menu, which ends the MIDlet.
        tap(UP);
        tap(SELECT);
        await(() -> ended(), 5000);
    }

    @Test
    public void a10_keySequenceInTheMenuEndsEveryDay() throws Exception {
        toMenu();
        // LEFT, LEFT, RIGHT, RIGHT, UP, DOWN in the menu and then SELECT run every day through:
        // within 60 s the game reaches state 91 at level 8 with day 8 stored, and '1' returns to
        // the menu.
        for (int key : new int[] {LEFT, LEFT, RIGHT, RIGHT, UP, DOWN})
            tap(key);
        tap(SELECT);
        await(() -> state() == 91, 60000);
        assertEquals(8, num(canvas, "level"));
        assertTrue(shows(0xFFFF00, 60, 140, 56, 14));
        assertEquals(8, storedDay());
        tap('1');
        awaitState(21);
    }
}
