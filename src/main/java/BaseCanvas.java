/*
 * Runs the game loop on its own thread in a full-screen canvas, and passes input and visibility
 * changes from the event thread to that loop through a shared queue of int pairs. Each frame, run
 * drains the queue and dispatches each pair to handleKey or onStateEvent. It then calls
 * updateFrame with the elapsed milliseconds and repaints synchronously. paint lets the subclass
 * draw, then overlays a soft-key bar built from Platform's shown keys. The static midlet must be
 * set, and a subclass constructed, before the static helpers are used, because they go through
 * midlet and the single instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends Canvas implements Runnable {

    /**
     * Must be assigned before openUrl, show or the end of run, which all call through it.
     */
    public static MIDlet midlet;
    /**
     * Set by the constructor, so it refers to the most recently constructed canvas.
     */
    private static BaseCanvas instance;

    /**
     * Checked once per frame, so setting it ends run after the current frame and then destroys the
     * midlet.
     */
    public boolean exitPending;
    /**
     * Milliseconds between the starts of the last two frames; this is the value passed to
     * updateFrame.
     */
    private int frameTime;

    // ── Key queue: filled by the event thread, handed over on the loop thread ──
    private int[] keyQueue = new int[64];
    /**
     * Count of ints used in keyQueue. It is always even because queue writes pairs, so the array
     * holds at most 32 events. Read and written only under keyQueue's lock.
     */
    private int keyCount;

    /**
     * Registers this canvas as the shared instance that the static helpers use.
     */
    protected BaseCanvas() {
        instance = this;
        setFullScreenMode(true);
    }

    public abstract MenuWidget createMenu();

    public abstract void handleKey(int k0, int k1);

    public abstract void onStateEvent(int id);

    public abstract String[][] getLabelTable();

    public abstract String formatNumber(int key, int pad, int value);

    public abstract void resetFrameClock();

    public abstract void updateFrame(int ms);

    public abstract void paintScreen(Graphics g);

    public static BaseCanvas getInstance() {
        return instance;
    }

    /**
     * Only requests an asynchronous repaint of the shared instance; nothing is drawn before it
     * returns.
     */
    public static void beginUpdate() {
        instance.repaint();
    }

    public static void flushFrame() {
        beginUpdate();
    }

    /**
     * Returns false only when platformRequest throws; true means the request was accepted.
     */
    public static boolean openUrl(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void show(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }

    public int getFrameTime() {
        return frameTime;
    }

    public void run() {
        // State event 2 reaches the subclass before the frame clock is reset and the first frame
        // runs.
        onStateEvent(2);
        resetFrameClock();
        long last = System.currentTimeMillis();
        while (!exitPending) {
            long now = System.currentTimeMillis();
            frameTime = (int) (now - last);
            last = now;
            int[] keys;
            int count;
            // Copies and clears the queue under the lock, so the event thread can keep queueing
            // while this frame dispatches without holding it.
            synchronized (keyQueue) {
                count = keyCount;
                keys = new int[count];
                System.arraycopy(keyQueue, 0, keys, 0, count);
                keyCount = 0;
            }
            // The second value of a pair selects the handler: -1 marks a state event (0 hidden, 1
            // shown), while 0 means pressed, 1 released and 3 soft key go to handleKey.
            for (int i = 0; i < count; i += 2) {
                if (keys[i + 1] == -1) {
                    onStateEvent(keys[i]);
                } else {
                    handleKey(keys[i], keys[i + 1]);
                }
            }
            updateFrame(frameTime);
            repaint();
            serviceRepaints();
            // Paces frames at 40 ms. If the work took 15 ms, it sleeps 25 ms. If it took 45 ms,
            // wait is -5 and it still sleeps 1 ms.
            long wait = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * When the queue is full, the pair is dropped silently until the loop drains it.
     */
    private void queue(int k0, int k1) {
        synchronized (keyQueue) {
            if (keyCount < keyQueue.length) {
                keyQueue[keyCount++] = k0;
                keyQueue[keyCount++] = k1;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Key -6 maps to slot 0 (drawn left) and -7 to slot 1 (drawn right). Soft keys queue the
        // id shown in that slot with 3, and nothing if the slot is empty (-1). Their releases are
        // never queued.
        int side = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
        if (side == -1) {
            queue(keyCode, 0);
        } else if (Platform.shownKeys[side] != -1) {
            queue(Platform.shownKeys[side], 3);
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            queue(keyCode, 1);
        }
    }

    protected void hideNotify() {
        // Sound is switched off at once on the event thread; the hide itself reaches the subclass
        // later as state event 0.
        Sound.setEnabled(false);
        queue(0, -1);
    }

    protected void showNotify() {
        queue(1, -1);
    }

    protected void paint(Graphics g) {
        paintScreen(g);
        // With neither soft-key slot shown, no footer is drawn over the subclass's output.
        if (Platform.shownKeys[0] == -1 && Platform.shownKeys[1] == -1) {
            return;
        }
        int h = Platform.getFooterHeight();
        int w = getWidth();
        int y = getHeight() - h;
        // Resets the clip to the whole canvas so the footer draws whatever clip paintScreen left
        // behind.
        g.setClip(0, 0, w, getHeight());
        g.setColor(0x102040);
        g.fillRect(0, y, w, h);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for (int side = 0; side < 2; side++) {
            int id = Platform.shownKeys[side];
            if (id == -1) {
                continue;
            }
            // Slot 0 is anchored 2 px from the left edge, slot 1 2 px from the right. Icons are
            // centred vertically in the bar; text labels start 2 px below its top.
            int x = side == 0 ? 2 : w - 2;
            int anchor = (side == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.VCENTER;
            if (Platform.keyIcons[id] != null) {
                g.drawImage(Platform.keyIcons[id], x, y + (h >> 1), anchor);
            } else if (Platform.keyLabels[id] != null) {
                g.drawString(Platform.keyLabels[id], x, y + 2, (side == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.TOP);
            }
        }
    }
}
