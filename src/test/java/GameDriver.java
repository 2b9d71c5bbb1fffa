import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's display-less host and plays it with keys, as a player does. */
public class GameDriver {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Starts (or starts again, with fresh classes and the kept record stores) the game. */
    public static void start() throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        if (old != null) {
            Object canvas = call("BaseCanvas", "getInstance");
            canvas.getClass().getField("exitPending").setBoolean(canvas, true);
            Thread.sleep(300);
        }
        System.setProperty("user.home", System.getProperty("java.io.tmpdir") + "/dctuxedo-test-home");
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "--propertiesjad", "app.jad", "TuxedoMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == old || call("BaseCanvas", "getInstance") == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
    }

    /** Forgets the kept record stores: the next start() is a new player. */
    public static void forgetRecords() {
        delete(new java.io.File(System.getProperty("java.io.tmpdir"), "dctuxedo-test-home"));
    }

    private static void delete(java.io.File f) {
        java.io.File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    /** Starts the game and goes through the trial prompt and the sound question ("No") to the main menu. */
    public static void startToMenu() throws Exception {
        start();
        waitState(18);
        key(SOFT_LEFT);
        waitForm(1);
        key(SOFT_RIGHT);
        waitForm(2);
    }

    public static Class cls(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    public static Object get(String cls, String field) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void set(String cls, String field, Object value) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static int getInt(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    public static Object call(String cls, String method) throws Exception {
        Method m = cls(cls).getDeclaredMethod(method, new Class[0]);
        m.setAccessible(true);
        return m.invoke(null, new Object[0]);
    }

    /** Presses and releases a key through the host, then lets a few frames pass. */
    public static void key(int code) throws Exception {
        // a soft key does something only once the page shows it, as for a player who reads the bar first
        long end = System.currentTimeMillis() + 1000;
        while ((code == SOFT_LEFT || code == SOFT_RIGHT) && System.currentTimeMillis() < end
                && ((int[]) get("Platform", "shownKeys"))[code == SOFT_LEFT ? 0 : 1] == -1) {
            Thread.sleep(20);
        }
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(code);
        Thread.sleep(60);
        d.keyReleased(code);
        // the frame loop takes the queued keys and handles them before its next update
        Object canvas = get("BaseCanvas", "instance");
        Field queued = cls("BaseCanvas").getDeclaredField("keyCount");
        queued.setAccessible(true);
        end = System.currentTimeMillis() + 5000;
        while (queued.getInt(canvas) > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    public static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    public static int state() throws Exception {
        return getInt("DCTuxedo", "state");
    }

    /** Waits for the state, with no other state asked for in the same frame. */
    public static void waitState(int state) throws Exception {
        waitInt("DCTuxedo", "state", state);
        while (getInt("DCTuxedo", "pendingState") != -1 || state() != state) {
            waitInt("DCTuxedo", "state", state);
            Thread.sleep(40);
        }
    }

    public static void waitForm(int form) throws Exception {
        waitState(0);
        waitInt("DCTuxedo", "activeForm", form);
    }

    public static void waitInt(String cls, String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        int now;
        while ((now = getInt(cls, field)) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + field + " is " + now + ", waited for " + value);
            }
            Thread.sleep(40);
        }
    }
}
