/*
 * Plays unnamed.KhunKrabi through key presses and checks its screen numbers, fields, pixels, music
 * state and stored settings. start, pixel and ended come from Phone, while game, tap, toMenu,
 * play, open, screen, loseAllLives and toTitle are used from Play. Every test except k1 enters
 * through toMenu. k5 and k6 read back what the game stored by building a fresh HighScores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static phone.Phone.*;
import static unnamed.Play.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The jobs of MIDlet unnamed.KhunKrabi, K1 to K8, driven with key presses in MicroEmulator. */
public class KhunKrabiJobsTest {
    /**
     * Reflection reaches the music object's player; the tests expect 400 with music on and 300
     * with it off.
     */
    private int musicState() throws Exception {
        return (Integer) call(get(get(game, "music"), "player"), "getState");
    }

    @Test
    public void k1_startLoadsThenShowsTheBlinkingTitleInEnglish() throws Exception {
        game = start("unnamed.KhunKrabi");
        Set<Integer> seen = new HashSet<Integer>();
        // Samples two pixels in a busy loop until screen turns 3, collecting every colour the
        // loading screens show.
        while (screen() != 3) {
            seen.add(pixel(70, 90));
            seen.add(pixel(21, 199));
        }
        // Each of these colours must have shown at least once; the message names a missing one in
        // hex.
        for (int colour : new int[] {0xC02020, 0xC08020, 0xC0C020, 0x20C020, 0x2080C0, 0x8020C0, 0x00AAEE})
            assertTrue(Integer.toHexString(colour), seen.contains(colour));
        assertEquals("/t.en", get(game, "langPath"));
        assertEquals("Pause", ((String[]) get(game, "pauseItems"))[0]);
        // The pixel at 88,115 turns white and back to the background within 3 s each, so the title
        // text blinks.
        await(() -> pixel(88, 115) == 0xFFFFFF, 3000);
        await(() -> pixel(88, 115) == 0x305078, 3000);
        assertEquals(0x305078, pixel(5, 5));
    }

    @Test
    public void k2_aKeyShowsTheSixEntriesToMoveOverAndOpen() throws Exception {
        toMenu();
        // The chosen entry is drawn in 0xFFC000 and the others in grey; DOWN and RIGHT both step
        // forward, so entry 0 goes to 2.
        assertEquals(0xFFC000, pixel(88, 85));
        assertEquals(0x808080, pixel(88, 101));
        tap(DOWN);
        tap(RIGHT);
        assertEquals(2, num(game, "menuIndex"));
        // UP, LEFT, LEFT go 2 to 1 to 0 and then wrap to 5, the last of six entries.
        tap(UP);
        tap(LEFT);
        tap(LEFT);
        assertEquals(5, num(game, "menuIndex"));
        assertEquals(0xFFC000, pixel(88, 165));
        assertEquals(0x808080, pixel(88, 85));
        // DOWN twice from 5 wraps to entry 1, which '5' opens as screen 6.
        tap(DOWN);
        tap(DOWN);
        tap('5');
        await(() -> screen() == 6, 3000);
    }

    @Test
    public void k3_heroRunsToTheExitAndClearsTheStage() throws Exception {
        toMenu();
        play();
        // Holding RIGHT reaches the exit within 15 s; clearing gives 600 points and powerMode 8,
        // and then the next stage's caption shows.
        assertEquals(5, num(game, "health"));
        press(RIGHT);
        await(() -> "Stage 1 clear".equals(get(game, "message")), 15000);
        release(RIGHT);
        assertEquals(600, num(game, "score"));
        assertEquals(8, num(game, "powerMode"));
        await(() -> "Stage 2 ".equals(get(game, "message")), 5000);
    }

    @Test
    public void k3_noLivesLeftShowsGameOverThenTheTitle() throws Exception {
        toMenu();
        play();
        loseAllLives();
        await(() -> "Game over".equals(get(game, "message")), 5000);
        await(() -> screen() == 3, 10000);
    }

    @Test
    public void k4_pauseMenuMovesResumesAndOpensOptions() throws Exception {
        toMenu();
        play();
        // The pause menu opens on entry 0; DOWN gives 1, and two UPs go through 0 to 5, so it has
        // six entries.
        tap(RIGHT_SOFT);
        assertEquals(0, num(game, "pauseIndex"));
        assertEquals(0x16364C, pixel(160, 12));
        tap(DOWN);
        assertEquals(1, num(game, "pauseIndex"));
        tap(UP);
        tap(UP);
        assertEquals(5, num(game, "pauseIndex"));
        // DOWN wraps 5 to 0, whose SELECT resumes play with pauseIndex -1; '3' maps to the same
        // action as the right soft key and pauses again.
        tap(DOWN);
        tap(SELECT);
        assertEquals(-1, num(game, "pauseIndex"));
        tap('3');
        assertEquals(0, num(game, "pauseIndex"));
        // Entry 1 opens screen 7; the right soft key goes back to the pause menu on entry 1, and
        // pressed once more it resumes.
        tap(DOWN);
        tap(SELECT);
        await(() -> screen() == 7, 3000);
        tap(RIGHT_SOFT);
        await(() -> screen() == 4 && num(game, "pauseIndex") == 1, 3000);
        tap(RIGHT_SOFT);
        assertEquals(-1, num(game, "pauseIndex"));
    }

    @Test
    public void k5_topTenScoreAsksForANameAndIsKept() throws Exception {
        toMenu();
        play();
        // Runs right until the score is 100, then loses every life, which leads to screen 8 where
        // a name is entered.
        press(RIGHT);
        await(() -> num(game, "score") == 100, 5000);
        release(RIGHT);
        loseAllLives();
        await(() -> screen() == 8, 10000);
        sleep(300);
        // UP then SELECT puts "Z" in the name, and the right soft key deletes it; DOWN then SELECT
        // stores the score and opens the table on screen 6 with row 0 highlighted.
        tap(UP);
        tap(SELECT);
        assertEquals("Z", get(game, "nameBuffer").toString());
        tap(RIGHT_SOFT);
        assertEquals("", get(game, "nameBuffer").toString());
        tap(DOWN);
        tap(SELECT);
        await(() -> screen() == 6, 3000);
        assertEquals(0, num(game, "highlight"));
        // A fresh HighScores reads the stored table: PLAYER with 100 is first and DEBUZ has moved
        // to second.
        HighScores kept = new HighScores();
        assertEquals("PLAYER", kept.names[0]);
        assertEquals(100, kept.scores[0]);
        assertEquals("DEBUZ", kept.names[1]);
        // Row 0 blinks red; opening the table again from the menu shows no highlight, -1.
        await(() -> shows(0xFF0000, 20, 29, 40, 12), 3000);
        await(() -> !shows(0xFF0000, 20, 29, 40, 12), 3000);
        tap(SELECT);
        await(() -> screen() == 3, 3000);
        sleep(300);
        open(1);
        await(() -> screen() == 6, 3000);
        assertEquals(-1, num(game, "highlight"));
    }

    @Test
    public void k6_optionsSwitchMusicAndLanguageAndAreKept() throws Exception {
        toMenu();
        // 400 with music on; SELECT on the first option gives 300 and musicOn false, and the
        // second switches langPath to /t.th, changing string 3.
        assertEquals(400, musicState());
        open(2);
        await(() -> screen() == 7, 3000);
        assertEquals("Music", ((String[]) get(game, "strings"))[3]);
        tap(SELECT);
        assertFalse((Boolean) get(get(game, "highScores"), "musicOn"));
        assertEquals(300, musicState());
        tap(DOWN);
        tap(SELECT);
        assertEquals("/t.th", get(game, "langPath"));
        assertEquals("\u0E14\u0E19\u0E15\u0E23\u0E35", ((String[]) get(game, "strings"))[3]);
        tap(RIGHT_SOFT);
        await(() -> screen() == 3, 3000);
        // Both settings are stored, and a new start through toTitle(true) reads them back.
        HighScores kept = new HighScores();
        assertFalse(kept.musicOn);
        assertEquals(1, kept.language);
        toTitle(true);
        assertEquals("/t.th", get(game, "langPath"));
        assertEquals(300, musicState());
    }

    @Test
    public void k7_helpAndAboutTurnTheirPagesUntilAnotherKey() throws Exception {
        toMenu();
        // Help is screen 5 with titleIndex 3; DOWN and UP turn its pages, and SELECT closes it.
        open(3);
        await(() -> screen() == 5, 3000);
        assertEquals(3, num(game, "titleIndex"));
        assertEquals("Keys:", ((String[]) get(game, "strings"))[0]);
        tap(DOWN);
        assertEquals("8 or down: crouch", ((String[]) get(game, "strings"))[0]);
        tap(UP);
        assertEquals("Keys:", ((String[]) get(game, "strings"))[0]);
        tap(SELECT);
        await(() -> screen() == 3, 3000);
        sleep(300);
        // About uses the same screen with titleIndex 4, and the left soft key closes it.
        open(4);
        await(() -> screen() == 5, 3000);
        assertEquals(4, num(game, "titleIndex"));
        assertEquals("Version 1.0", ((String[]) get(game, "strings"))[1]);
        tap(LEFT_SOFT);
        await(() -> screen() == 3, 3000);
    }

    @Test
    public void k8_exitInTheMenuEndsTheMIDlet() throws Exception {
        toMenu();
        // Entry 5, the last one, ends the MIDlet.
        open(5);
        await(() -> ended(), 5000);
    }

    @Test
    public void k8_quitInThePauseMenuEndsTheMIDlet() throws Exception {
        toMenu();
        play();
        tap(RIGHT_SOFT);
        // UP from entry 0 wraps to entry 5 of the pause menu, which ends the MIDlet.
        tap(UP);
        tap(SELECT);
        await(() -> ended(), 5000);
    }
}
