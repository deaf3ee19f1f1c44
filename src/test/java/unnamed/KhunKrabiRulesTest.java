/*
 * Checks single rules of unnamed.KhunKrabi by calling its private methods on the object that Play
 * keeps in game: stage objects, map text layers, bitmap font widths and the high-score table.
 * Objects are added with spawnObject while the pause menu holds play, and SELECT then resumes so
 * the game can act on them. The score test works on the stored table and checks that a fresh
 * HighScores reads it back unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static phone.Phone.*;
import static unnamed.Play.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** Rules of the stage, the font and the score table that the KhunKrabi jobs rest on. */
public class KhunKrabiRulesTest {

    private int count(int type) throws Exception {
        // Only the first objectCount entries of objectType are live.
        byte[] types = (byte[]) get(game, "objectType");
        int n = 0;
        for (int i = 0; i < num(game, "objectCount"); i++)
            if (types[i] == type)
                n++;
        return n;
    }

    /** Adds an object beside the hero while the stage is paused. */
    private int spawn(int type, int dx, int state, int dir) throws Exception {
        // The type goes as a byte and the rest as shorts to match spawnObject's parameters, since
        // reflection does not narrow Integer arguments.
        call(game, "spawnObject", (byte) type, (short) (num(game, "playerX") + dx),
                (short) num(game, "playerY"), (short) state, (short) dir);
        // The new object is the last one, at objectCount - 1.
        return num(game, "objectCount") - 1;
    }

    @Test
    public void teleportMovesTheHeroToItsTarget() throws Exception {
        toMenu();
        play();
        tap(RIGHT_SOFT);
        // A type-22 object under the hero with state 80 and dir 48 moves the hero to x 80 and is
        // removed.
        spawn(22, 0, 5 * 16, 3 * 16);
        tap(SELECT);
        await(() -> num(game, "playerX") == 5 * 16, 3000);
        assertEquals(0, count(22));
    }

    @Test
    public void mapTextLayersAreRead() throws Exception {
        toTitle(false);
        File dir = Files.createTempDirectory("map").toFile();
        // 1x1 map: an empty tile, one text layer holding "Hi", no entities.
        Files.write(new File(dir, "text.map").toPath(), new byte[] {1, 1, 0, 0, 0, 0, 0, 1, -1, 1, 2, 'H', 'i', 0});
        ((MIDletClassLoader) game.getClass().getClassLoader()).addURL(dir.toURI().toURL());
        // The temp folder is added to the MIDlet's class loader so that loadMap can find /text.map
        // as a resource.
        call(game, "loadMap", "/text.map");
        assertEquals("Hi", ((String[][]) get(game, "mapText"))[0][0]);
    }

    @Test
    public void beatenBossLeavesTheExit() throws Exception {
        toMenu();
        play();
        tap(RIGHT_SOFT);
        // A type-12 object 32 pixels right of the hero with 1 health; once play resumes it is gone
        // and two type-14 objects remain.
        int boss = spawn(12, 32, 1, 0);
        ((short[]) get(game, "objectHealth"))[boss] = 1;
        tap(SELECT);
        tap(SELECT);
        await(() -> count(14) == 2, 3000);
        assertEquals(0, count(12));
    }

    @Test
    public void fontMeasuresBaseGlyphsAndNotMarks() {
        // A height of 12 and the widths below are enough for load with a null image; marks after a
        // base glyph add nothing, so U+0E01 measures 9 alone and with U+0E48 or U+0E31.
        byte[] metrics = new byte[5 + 256];
        metrics[0] = 12;
        metrics[2] = 4;
        metrics[3] = 1;
        metrics[5 + 'A'] = 7;
        metrics[5 + 0xA1] = 8;
        metrics[5 + 0xD1] = 4;
        metrics[5 + 0xD2] = 5;
        metrics[5 + 0xE8] = 3;
        metrics[5 + 0xED] = 2;
        BitmapFont font = new BitmapFont(new int[] {0xFFFFFF});
        font.load(null, metrics);
        assertEquals(12, font.getHeight());
        assertEquals(12, font.measure("A "));
        assertEquals(9, font.measure("\u0E01"));
        assertEquals(9, font.measure("\u0E01\u0E48"));
        assertEquals(9, font.measure("\u0E01\u0E31"));
        assertEquals(6, font.measure("\u0E33"));
        assertEquals(15, font.measure(new byte[] {(byte) 0xA1, (byte) 0xD3}));
    }

    @Test
    public void scoresRankOnAStrictWinAndTheTenthDropsOut() throws Exception {
        toTitle(false);
        // insert(null, 50) returns rank 0 but leaves DEBUZ with 0 in place, and a tie with 0
        // returns -1, so a score must strictly win to rank.
        HighScores table = new HighScores();
        assertEquals(0, table.insert(null, 50));
        assertEquals("DEBUZ", table.names[0]);
        assertEquals(0, table.scores[0]);
        assertEquals(-1, table.insert("TIE", 0));
        for (int i = 0; i < 10; i++)
            table.insert("P" + i, 100 - i * 10);
        // After P0 to P9 hold 100 down to 10, a 10 ties the last entry and gets -1; MID's 50 lands
        // after P5's 50 at rank 6, pushing P9 out and leaving P8 with 20 last.
        assertEquals(-1, table.insert("LAST", 10));
        assertEquals(6, table.insert("MID", 50));
        assertEquals("MID", table.names[6]);
        assertEquals("P5", table.names[5]);
        assertEquals("P8", table.names[9]);
        assertEquals(20, table.scores[9]);
        HighScores kept = new HighScores();
        for (int i = 0; i < 10; i++) {
            assertEquals(table.names[i], kept.names[i]);
            assertEquals(table.scores[i], kept.scores[i]);
        }
    }
}
