/*
 * Calls the Aden canvas's private rule methods directly through Phone.call and checks their
 * results and the fields they change. One MIDlet is started for the whole class and left waiting
 * in state 32. All tests share the canvas and its arrays, so each sets the cells, bombs, boxes and
 * player values it reads before the call. Board indices wrap at 35, and scores go to a record
 * store that starts empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static phone.Phone.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of BoneGameCanvas that the Aden jobs rest on, with the game waiting on its title. */
public class AdenRulesTest {
    private static Object canvas;

    @BeforeClass
    public static void startOnTheTitle() throws Exception {
        start("Aden");
        canvas = canvas();
        await(() -> num(canvas, "state") == 32, 10000);
    }

    private static Object call(String method, Object... args) throws Exception {
        // Methods are found by name and argument count; reflection unboxes the Integer arguments
        // into int parameters.
        return phone.Phone.call(canvas, method, args);
    }

    @Test
    public void boardWrapsAcrossItsSeam() throws Exception {
        // Indices wrap modulo 35: -1 gives 34 and 35 gives 0. wrappedDelta takes the shorter way
        // round, so 1 to 34 is -2 across the seam, 34 to 1 is +2, and 8 to 5 is -3.
        assertEquals(34, call("wrapIndex", -1));
        assertEquals(0, call("wrapIndex", 35));
        assertEquals(17, call("wrapIndex", 17));
        assertEquals(-2, call("wrappedDelta", 1, 34));
        assertEquals(2, call("wrappedDelta", 34, 1));
        assertEquals(-3, call("wrappedDelta", 8, 5));
        // True only when the wrapped distance is above the limit of 4: 0 and 31 are 4 apart across
        // the seam, 0 and 30 are 5; 34 and 3 are 4, 34 and 4 are 5.
        assertFalse((Boolean) call("isFarApart", 0, 31, 4));
        assertTrue((Boolean) call("isFarApart", 0, 30, 4));
        assertFalse((Boolean) call("isFarApart", 34, 3, 4));
        assertTrue((Boolean) call("isFarApart", 34, 4, 4));
        assertTrue((Boolean) call("isFarApart", 10, 15, 4));
    }

    @Test
    public void movingForwardCountsAcrossTheSeam() throws Exception {
        // True when the short way from the first value to the second is backward: 8 to 5 is -3,
        // and 1 to 33 is -3 across the seam; the reversed pairs are +3 and give false.
        assertTrue((Boolean) call("isMovingForward", 1, 33));
        assertFalse((Boolean) call("isMovingForward", 33, 1));
        assertTrue((Boolean) call("isMovingForward", 8, 5));
        assertFalse((Boolean) call("isMovingForward", 5, 8));
    }

    @Test
    public void stonesScoreOneToThreeAndTheHeartGivesALifeUpToThree() throws Exception {
        // collectPickup reads the cell under the player, grid[player[1]][player[0]], here row 6,
        // column 5.
        int[][] grid = (int[][]) get(canvas, "grid");
        int[] player = (int[]) get(canvas, "player");
        player[0] = 5;
        player[1] = 6;
        set(canvas, "collectedScore", 0);
        // Stones 4 and 6 score 1 and 3, giving 1 and then 4, and each is taken off the grid.
        grid[6][5] = 4;
        call("collectPickup");
        assertEquals(1, num(canvas, "collectedScore"));
        assertEquals(0, grid[6][5]);
        grid[6][5] = 6;
        call("collectPickup");
        assertEquals(4, num(canvas, "collectedScore"));
        // A 1 scores nothing and stays.
        grid[6][5] = 1;
        call("collectPickup");
        assertEquals(4, num(canvas, "collectedScore"));
        assertEquals(1, grid[6][5]);
        // A 7 raises lives in player[2] from 2 to 3 and is cleared; at 3 it is still cleared, but
        // lives stay 3.
        player[2] = 2;
        grid[6][5] = 7;
        call("collectPickup");
        assertEquals(3, player[2]);
        assertEquals(0, grid[6][5]);
        grid[6][5] = 7;
        call("collectPickup");
        assertEquals(3, player[2]);
        assertEquals(0, grid[6][5]);
    }

    @Test
    public void bombBlastsInThreeStagesAndChainsToItsNeighbour() throws Exception {
        int[][] grid = (int[][]) get(canvas, "grid");
        int[][] bombs = (int[][]) get(canvas, "bombs");
        int[][] boxes = (int[][]) get(canvas, "boxes");
        int[] player = (int[]) get(canvas, "player");
        // Empties rows 8 to 12, columns 8 to 13, then puts a 1 at row 9 column 9, a 2 at row 11
        // column 12, and a 5 at row 11 column 10, under the player.
        for (int row = 8; row <= 12; row++)
            for (int col = 8; col <= 13; col++)
                grid[row][col] = 0;
        grid[9][9] = 1;
        grid[11][12] = 2;
        grid[11][10] = 5;
        // Every bomb is cleared to -1, then bomb 0 goes to column 10 row 10 and bomb 1 beside it
        // at column 11; index 3 is the stage the blast counts through.
        for (int[] bomb : bombs)
            bomb[0] = bomb[1] = -1;
        int[][] set = {{10, 10, 1, 0, 1, 1}, {11, 10, 0, 0, 0, 0}};
        System.arraycopy(set[0], 0, bombs[0], 0, 6);
        System.arraycopy(set[1], 0, bombs[1], 0, 6);
        // All boxes are parked at 30,30, then box 0 is placed at column 11 row 9 with index 2 set
        // to 6.
        for (int[] box : boxes) {
            box[0] = 30;
            box[1] = 30;
        }
        boxes[0] = new int[] {11, 9, 6, 8};
        System.arraycopy(new int[] {10, 11, 3, 0, 0, 0, 0}, 0, player, 0, 7);
        // explodeBomb draws, so it takes a Graphics; an off-screen 176 by 208 image supplies one.
        Graphics g = Image.createImage(176, 208).getGraphics();

        // Stage 1 clears the 5 under the player, costs one life (3 to 2) and sets the neighbour
        // bomb's stage to 1 as well.
        call("explodeBomb", 0, g);
        assertEquals(0, grid[11][10]);
        assertEquals(2, player[2]);
        assertEquals(1, bombs[0][3]);
        assertEquals(1, bombs[1][3]);
        // Stage 2 advances both bombs without costing a second life.
        call("explodeBomb", 0, g);
        assertEquals(2, bombs[0][3]);
        assertEquals(2, bombs[1][3]);
        assertEquals(2, player[2]);
        // Stage 3 removes both bombs; the 1 and the 2 end as empty or as a stone, and the box's
        // cell holds a 6 with box index 2 at 0.
        call("explodeBomb", 0, g);
        assertEquals(-1, bombs[0][0]);
        assertEquals(-1, bombs[1][0]);
        assertEquals(0, player[3]);
        assertTrue(grid[9][9] == 0 || grid[9][9] >= 4 && grid[9][9] <= 6);
        assertTrue(grid[11][12] == 0 || grid[11][12] >= 4 && grid[11][12] <= 6);
        assertEquals(6, grid[9][11]);
        assertEquals(0, boxes[0][2]);
        // The box has been moved more than 4 cells from the player in at least one coordinate.
        assertTrue((Boolean) call("isFarApart", boxes[0][0], player[0], 4)
                || (Boolean) call("isFarApart", boxes[0][1], player[1], 4));
    }

    @Test
    public void bestDayIsReplacedOnlyByALargerOne() throws Exception {
        // The store is fresh, so the first load gives 0. saveScore(new, old) changes the stored
        // day only when new is above old: 2 and 3 against 3 leave 3, while 5 replaces it.
        assertEquals(0, call("loadScore"));
        call("saveScore", 3, 0);
        assertEquals(3, call("loadScore"));
        call("saveScore", 2, 3);
        call("saveScore", 3, 3);
        assertEquals(3, call("loadScore"));
        call("saveScore", 5, 3);
        assertEquals(5, call("loadScore"));
    }

    private String line(int i) throws Exception {
        // textLines holds wrapText's lines; only the first lineCount are current.
        return ((StringBuffer[]) get(canvas, "textLines"))[i].toString();
    }

    @Test
    public void textWrapsAtA160PixelLine() throws Exception {
        Font font = (Font) get(canvas, "font");
        StringBuffer full = new StringBuffer();
        // Builds the widest run of 'a' that fits 160 pixels, then pads it with 'i' until not even
        // a space more would fit, so " bb" has to start a new line.
        while (font.stringWidth(full + "a") <= 160)
            full.append('a');
        while (font.stringWidth(full + "i") <= 160)
            full.append('i');
        assertTrue(160 - font.stringWidth(full.toString()) < font.stringWidth(" "));
        call("wrapText", full + " bb");
        assertEquals(2, num(canvas, "lineCount"));
        assertEquals(full.toString(), line(0));
        assertEquals("bb", line(1));

        // A word wider than a line is split with a hyphen ending every line but the last; a line
        // may exceed 160 pixels only by the hyphen's width, and removing the hyphens gives the
        // word back.
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        call("wrapText", word);
        int lines = num(canvas, "lineCount");
        assertTrue(lines > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines; i++) {
            String l = line(i);
            assertTrue(font.stringWidth(l) <= 160 + font.stringWidth("-"));
            if (i < lines - 1) {
                assertTrue(l.endsWith("-"));
                l = l.substring(0, l.length() - 1);
            }
            joined.append(l);
        }
        assertEquals(word, joined.toString());
    }

    @Test
    public void scoreIsSplitIntoDigitsAbove99() throws Exception {
        int[] digits = (int[]) get(canvas, "scoreDigits");
        // Digits are stored lowest first: 137 gives 7, 3, 1, and 42 leaves 0 in the hundreds
        // place.
        call("setScoreDigits", 137);
        assertEquals(7, digits[0]);
        assertEquals(3, digits[1]);
        assertEquals(1, digits[2]);
        call("setScoreDigits", 42);
        assertEquals(2, digits[0]);
        assertEquals(4, digits[1]);
        assertEquals(0, digits[2]);
    }
}
