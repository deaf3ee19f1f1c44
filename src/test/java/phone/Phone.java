package phone;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Drives a MIDlet of the suite inside MicroEmulator, in the test's JVM. The suite's classes live in
 * the emulator's class loader, so their objects are reached through reflection.
 */
public final class Phone {
    /**
     * Key codes as the emulator sends them for the arrows, select and soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with fresh, in-memory record stores and waits for its canvas. */
    public static Object start(String midletClass) throws Exception {
        // A MIDlet left by an earlier test is ended first. A new Headless emulator then gives
        // fresh stores.
        stop();
        Headless.main(new String[] {midletClass});
        return shown(midletClass);
    }

    /** Starts the MIDlet again in the same emulator, so the record stores are kept. */
    public static Object restart(String midletClass) throws Exception {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return shown(midletClass);
    }

    private static Object shown(final String midletClass) throws Exception {
        // The launcher can be current between MIDlets, so both the named MIDlet and a shown canvas
        // are awaited.
        await(() -> midlet().getClass().getName().equals(midletClass) && canvas() != null
                && canvas().isShown(), 10000);
        return midlet();
    }

    private static void stop() throws Exception {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // The emulator's own launcher is current when no suite MIDlet runs, and it is left alone.
        if (m != null && !m.getClass().getName().startsWith("org.microemu")) {
            MIDletBridge.getMIDletAccess(m).destroyApp(true);
            m.notifyDestroyed();
        }
    }

    /** True once the running MIDlet has ended and the emulator's launcher is back. */
    public static boolean ended() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("org.microemu");
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static javax.microedition.lcdui.Canvas canvas() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // There is no display once the MIDlet has ended. The cast assumes a Canvas is current.
        return display == null ? null : (javax.microedition.lcdui.Canvas) display.getCurrent();
    }

    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    /** A key let go; a MIDlet that the press ended has nothing left to take it. */
    public static void release(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (display != null)
            display.keyReleased(key);
    }

    /** The colour (0xRRGGBB) the phone's screen shows at x, y. */
    public static int pixel(int x, int y) {
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, and the alpha byte is dropped.
        return rgb[0] & 0xFFFFFF;
    }

    /** True when some pixel of the rectangle has the colour. */
    public static boolean shows(int colour, int x, int y, int w, int h) {
        // Stops at the first match; a rectangle with no match gives false.
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++)
                if (pixel(i, j) == colour)
                    return true;
        return false;
    }

    /** A class of the suite, as the emulator loaded it. */
    public static Class<?> type(String name) throws ClassNotFoundException {
        // Loaded by the MIDlet's class loader, so it is the same Class as the suite's objects; the
        // test's own loader would give another.
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    public static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so inherited private fields are found. Given a Class, it
        // reaches that class's static fields.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method, private or not, by name and argument count; o is a Class for a static one. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only, so the first of two overloads of equal
                // length wins. invoke unboxes the boxed arguments.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void await(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A condition that already holds returns at once. Otherwise it is polled every 20 ms and
        // fails with AssertionError once the time is up.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not reached in " + millis + " ms");
            Thread.sleep(20);
        }
    }

    public static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
