import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's display-less host and plays it with keys, as a player does. Every wait is on the
 * game's own state: a key is held until the frame loop has taken and handled it, a frame is counted when the loop comes
 * round to its key queue.
 */
public class GameDriver {

    /**
     * Host key codes for display.keyPressed: soft keys and arrows are negative codes.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** The running game: its host display, its canvas, the canvas's key queue and count, and the thread of its frame loop. */
    static DisplayAccess display;
    static Object canvas, keyQueue;
    static Field keyCount;
    static Thread loop;

    /** Starts (or starts again, with fresh classes and the kept record stores) the game. */
    public static void start() throws Exception {
        if (loop != null) {
            // The old frame loop ends at its next turn; join waits at most 15 s.
            canvas.getClass().getField("exitPending").setBoolean(canvas, true);
            loop.join(15000); // the old loop has ended and its MIDlet is destroyed
        }
        // File record stores go under this home, so they outlast a restart until forgetRecords
        // deletes it.
        System.setProperty("user.home", System.getProperty("java.io.tmpdir") + "/dctuxedo-test-home");
        // 240x320 screen; app.jad supplies the app properties.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "--propertiesjad", "app.jad", "TuxedoMIDlet"});
        long end = System.currentTimeMillis() + 15000;
        // If the old loop outlived the join, findLoop passes over it.
        Thread old = loop;
        while ((loop = findLoop(old)) == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = get("BaseCanvas", "instance");
        keyCount = cls("BaseCanvas").getDeclaredField("keyCount");
        keyCount.setAccessible(true);
        Field f = cls("BaseCanvas").getDeclaredField("keyQueue");
        f.setAccessible(true);
        keyQueue = f.get(canvas);
    }

    /** The live thread, other than old, that runs a canvas's frame loop (BaseCanvas.run), once the canvas exists; else null. */
    private static Thread findLoop(Thread old) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null || get("BaseCanvas", "instance") == null) {
            return null;
        }
        Iterator it = Thread.getAllStackTraces().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            StackTraceElement[] s = (StackTraceElement[]) e.getValue();
            // The old thread's stack is not searched at all.
            for (int i = 0; i < s.length && e.getKey() != old; i++) {
                if (s[i].getClassName().equals("BaseCanvas") && s[i].getMethodName().equals("run")) {
                    return (Thread) e.getKey();
                }
            }
        }
        return null;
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
        key(SOFT_LEFT, "OK");
        waitForm(1);
        key(SOFT_RIGHT, "No");
        waitForm(2);
    }

    public static Class cls(String name) throws Exception {
        // Goes through the running MIDlet's loader, so after a restart each lookup reaches the
        // fresh classes and not the first copy.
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

    /** Presses and releases a key through the host; each is held until the frame loop has taken and handled it. */
    public static void key(int code) throws Exception {
        display.keyPressed(code);
        taken();
        release(code);
    }

    /** Releases a key through the host and waits until the frame loop has taken and handled that. */
    public static void release(int code) throws Exception {
        display.keyReleased(code);
        taken();
    }

    /** Presses a soft key once the page shows the label the test means on that side, as a player who reads the bar first. */
    public static void key(int code, String label) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        String shown;
        // SOFT_LEFT reads side 0, any other code side 1.
        while (!label.equals(shown = softKey(code == SOFT_LEFT ? 0 : 1))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("soft key " + shown + " shown, waited for " + label);
            }
            Thread.sleep(20);
        }
        key(code);
    }

    /** The label of the soft key shown on the side (0 left, 1 right), or null. */
    static String softKey(int side) throws Exception {
        int id = ((int[]) get("Platform", "shownKeys"))[side];
        return id == -1 ? null : ((String[]) get("Platform", "keyLabels"))[id];
    }

    public static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Waits until the host has handed the keys sent so far to the canvas and the frame loop has taken them and ended that frame. */
    private static void taken() throws Exception {
        sync();
        long end = System.currentTimeMillis() + 15000;
        // Keys left in the queue mean the loop has not taken them yet.
        while (keyCount.getInt(canvas) > 0 && !ended()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the frame loop took no key");
            }
            Thread.sleep(2);
        }
        // The frame that took them must then end before they count as handled.
        frames(1);
    }

    /** Waits until the host's event thread has run everything sent to it so far. */
    static void sync() throws Exception {
        if (ended()) {
            return; // nobody takes its events
        }
        final boolean[] done = {false};
        // callSerially runs after the events already queued, so its run proves they were
        // delivered.
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            if (!done[0]) {
                // Gives up quietly after 15 s.
                done.wait(15000);
            }
        }
    }

    /** Waits until the frame loop has ended the frame it is in and n - 1 more (or has ended). */
    public static void frames(int n) throws Exception {
        until(n, () -> false);
    }

    /**
     * Lets the frame loop run frame by frame, at most the given number of frames, until done() holds after a frame;
     * returns whether it did. The loop is held at its key queue while done() looks, so that no frame passes unseen while
     * the test is slow, and a key that done() presses with pressNow is taken by the very next frame. The queue is taken
     * only between two frames: within one the loop may wait for the host's event thread, which may wait for the queue.
     */
    public static boolean until(int frames, Callable done) throws Exception {
        sync(); // no key of the test's may wait for the queue while the test holds it
        long end = System.currentTimeMillis() + 15000;
        for (int frame = 0; frame < frames && !ended(); frame++) {
            while (true) {
                synchronized (keyQueue) {
                    // Holding the queue lock keeps a loop that reaches it blocked there, so no
                    // frame starts while done() looks.
                    if (atQueue() || resting()) {
                        while (!atQueue()) { // the loop ends its rest and comes to the queue
                            if (ended()) {
                                return false;
                            }
                            Thread.sleep(1);
                        }
                        if (((Boolean) done.call()).booleanValue()) {
                            return true;
                        }
                        break;
                    }
                }
                if (ended()) {
                    return false;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the frame loop did not come round: " + loop.getState() + " in "
                            + java.util.Arrays.asList(loop.getStackTrace()));
                }
                Thread.sleep(1);
            }
            // Waits for the loop to leave the queue so the next round sees the next frame, not
            // this one again.
            while (atQueue()) { // the loop takes the queue and begins the next frame
                Thread.sleep(1);
            }
            // Each frame gets its own 15 s.
            end = System.currentTimeMillis() + 15000;
        }
        return false;
    }

    /** Presses the key on the canvas at once, as the host's event thread does; from until()'s done(), for the next frame. True. */
    public static boolean pressNow(int code) throws Exception {
        Method m = Canvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class}); // the MIDlet's own override runs
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {new Integer(code)});
        return true;
    }

    /** True once the frame loop has ended or ends at its next turn (the game exits). */
    static boolean ended() throws Exception {
        // Once exitPending is set, the loop ends at its next turn.
        return !loop.isAlive() || canvas.getClass().getField("exitPending").getBoolean(canvas);
    }

    /** True while the frame loop rests (sleeps) between two frames. */
    private static boolean resting() {
        // Resting means sleeping in a call made from BaseCanvas.
        if (loop.getState() != Thread.State.TIMED_WAITING) {
            return false;
        }
        StackTraceElement[] s = loop.getStackTrace();
        return s.length > 1 && s[0].getMethodName().equals("sleep") && s[1].getClassName().equals("BaseCanvas");
    }

    /** True while the frame loop waits for the key queue, between two frames. */
    private static boolean atQueue() {
        if (loop.getState() != Thread.State.BLOCKED) {
            return false;
        }
        StackTraceElement[] s = loop.getStackTrace();
        // Blocked in BaseCanvas.run itself is the wait on keyQueue.
        return s.length > 0 && s[0].getClassName().equals("BaseCanvas") && s[0].getMethodName().equals("run");
    }

    public static int state() throws Exception {
        return getInt("DCTuxedo", "state");
    }

    /** Waits for the state, with no other state asked for: both read between two frames, as the next frame finds them. */
    public static void waitState(int state) throws Exception {
        waitInt("DCTuxedo", "state", state);
        // Up to 3000 frames; pendingState must also be -1, so state is not about to change.
        if (!until(3000, () -> state() == state && getInt("DCTuxedo", "pendingState") == -1)) {
            throw new AssertionError("DCTuxedo.state is " + state() + ", pending " + getInt("DCTuxedo", "pendingState") + ", waited for " + state);
        }
    }

    public static void waitForm(int form) throws Exception {
        // Forms show in state 0.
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
