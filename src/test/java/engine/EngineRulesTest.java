/*
 * Starts unnamed.KhunKrabi once and waits until its screen field is 3. It then checks, through
 * reflection, how ResourceLoader reads image and string packs, and how the game object queues keys
 * and maps key codes to actions.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static phone.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** ResourceLoader's packs and GameMidlet's keys, with unnamed.KhunKrabi waiting on its title. */
public class EngineRulesTest {
    /**
     * The running MIDlet as start returns it; the key methods are called on it.
     */
    private static Object game;

    @BeforeClass
    public static void startOnTheTitle() throws Exception {
        game = start("unnamed.KhunKrabi");
        await(() -> num(game, "screen") == 3, 20000);
    }

    @Test
    public void packIsReadFromTheAskedEntryAndClampedToWhatRemains() throws Exception {
        // Loaded through the emulator's class loader, where the suite's classes live.
        Class<?> loader = type("engine.ResourceLoader");
        // loadImages takes a path, a first entry and a count: entry 10 of /d is 80 pixels wide, 5
        // from entry 29 of /tile.bin yields only the 3 that remain, count 0 from entry 25 of /d
        // yields the 4 left, and a missing file yields null.
        assertEquals(80, ((Image[]) call(loader, "loadImages", "/d", 10, 1))[0].getWidth());
        assertEquals(3, ((Image[]) call(loader, "loadImages", "/tile.bin", 29, 5)).length);
        assertEquals(4, ((Image[]) call(loader, "loadImages", "/d", 25, 0)).length);
        assertNull(call(loader, "loadImages", "/none.bin", 0, 1));
        assertEquals("Stage", ((String[]) call(loader, "loadStrings", "/t.en", 67, 1))[0]);
        assertEquals("\u0E14\u0E48\u0E32\u0E19", ((String[]) call(loader, "loadStrings", "/t.th", 67, 1))[0]);
    }

    private boolean down(int key) throws Exception {
        // The argument is an action number from mapKey, not a phone key code: RIGHT is 15 and UP
        // is 12.
        return (Boolean) call(game, "isKeyDown", key);
    }

    @Test
    public void keyQueueKeepsPressesAndReleasesUntilFull() throws Exception {
        press(RIGHT);
        await(() -> down(15), 3000);
        release(RIGHT);
        await(() -> !down(15), 3000);

        Canvas canvas = canvas();
        // The canvas is hidden before queueKey is called by hand, and the checks below rely on the
        // indices changing only through these calls.
        Display.getDisplay(midlet()).setCurrent(new Form(""));
        await(() -> !canvas.isShown(), 3000);
        sleep(300);
        int write = num(game, "writeIndex");
        // With 2 as the second argument, key -1 becomes down without taking a slot; with 1 it is
        // released and takes one slot, writeIndex wrapping at 64.
        call(game, "queueKey", -1, 2);
        assertEquals(write, num(game, "writeIndex"));
        assertTrue(down(12));
        call(game, "queueKey", -1, 1);
        assertEquals((write + 1) % 64, num(game, "writeIndex"));
        assertFalse(down(12));
        // 70 presses into the 64-slot ring stop once writeIndex sits one slot behind readIndex, so
        // one slot always stays free.
        for (int i = 0; i < 70; i++)
            call(game, "queueKey", -5, 0);
        assertEquals((num(game, "readIndex") + 63) % 64, num(game, "writeIndex"));
        Display.getDisplay(midlet()).setCurrent(canvas);
    }

    @Test
    public void keysMapToTheirActions() throws Exception {
        // Soft keys, arrows, digits, '#' and '*' map to actions 10 to 18; '0' and '7' give -1.
        int[][] map = {{-7, 18}, {'3', 18}, {-6, 17}, {-5, 17}, {'1', 17}, {'5', 17}, {-4, 15}, {'6', 15},
                {-3, 14}, {'4', 14}, {-2, 13}, {'8', 13}, {-1, 12}, {'2', 12}, {'#', 10}, {'*', 11},
                {'0', -1}, {'7', -1}};
        for (int[] pair : map)
            assertEquals(pair[1], call(game, "mapKey", pair[0]));
    }
}
