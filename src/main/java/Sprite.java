import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite; also the record of an entity or a particle (pos, vel, type, life).
 * An animation is {frameCount, frameDuration, frame...}; a frame is
 * rectCount, rects {id, x, y, w, h} (rect 0 = the frame's bounds), partCount, parts {image, srcX, srcY, x, y, w, h},
 * pointCount, points {id, x, y, r}; positions are relative to the anchor given to draw.
 * A part's image is the resource IMAGES + image.
 */
public class Sprite {
    /**
     * Part image i is the resource IMAGES + i.
     */
    private static final int IMAGES = 0x70000;
    private static Image[] images;

    public int posX, posY, velX, velY, type, life;
    /** Index of the current frame's rect block in getData(). */
    public int frameStart;

    private short[][] anims;
    private short[] data;
    private int anim, loops, time, duration, frame;

    public Sprite(short[] data, boolean loop) {
        this(new short[][] { data }, loop);
    }

    /** Animation 0 plays, looping or once. */
    public Sprite(short[][] anims, boolean loop) {
        this.anims = anims;
        // restart is set so this first call never reaches isFinished, which would read data before
        // it is set.
        setAnimation(0, loop ? -1 : 1, true);
    }

    public static void initAll() {
        // Part image indices must stay below 64; each image is loaded on its first draw and kept.
        images = new Image[64];
    }

    /** Resource: s16 count, then count s16 values. */
    public static short[] loadSprite(int id) {
        try {
            DataInputStream in = Platform.openStream(id);
            short[] d = new short[in.readShort()];
            for (int i = 0; i < d.length; i++) {
                d[i] = in.readShort();
            }
            in.close();
            return d;
        } catch (IOException e) {
            return null;
        }
    }

    public static short[][] loadSprites(int[] ids) {
        short[][] a = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            a[i] = loadSprite(ids[i]);
        }
        return a;
    }

    /** The picture resource id (the other two arguments are not used). */
    public static Image loadImage(int id, int unused, int unused2) {
        return Platform.loadImage(id);
    }

    /** Switches to animation anim, played loops times (-1 for ever; 0 and 1 once, then the last frame stays).
     *  The running animation is left alone unless it is another one, has finished, or restart is set. */
    public void setAnimation(int anim, int loops, boolean restart) {
        if (restart || anim != this.anim || isFinished()) {
            this.anim = anim;
            data = anims[anim];
            // Duration comes from the animation; setFrameDuration holds only until the next
            // switch.
            duration = data[1];
            this.loops = loops;
            setTime(0);
        }
    }

    public void setFrameDuration(int ms) {
        duration = ms;
    }

    public void update(int ms) {
        setTime(time + ms);
    }

    public void setTime(int t) {
        int n = data[0];
        // Length of the whole play: 4 frames of 100 ms with loops 3 give 1200; loops -1, 0 and 1
        // count one round.
        int total = n * duration * (loops > 1 ? loops : 1);
        if (loops < 0) {
            // A looping animation wraps its time round.
            t %= total;
        } else if (t > total) {
            // A finite play stops at its end and stays there.
            t = total;
        }
        time = t;
        int f = t / duration;
        // With 4 frames, 100 ms and loops 2, t 500 shows frame 1 and t 800 shows the last frame,
        // 3.
        seek(f < n ? f : t < total ? f % n : n - 1);
    }

    public boolean isFinished() {
        // Never true for a looping animation.
        return loops >= 0 && time >= data[0] * duration * (loops > 1 ? loops : 1);
    }

    public void setFrame(int f) {
        // Time moves to the frame's start, so update goes on from there.
        time = f * duration;
        seek(f);
    }

    public int getFrame() {
        return frame;
    }

    private void seek(int f) {
        frame = f;
        int o = 2;
        while (--f >= 0) {
            // Skips each earlier frame's rects (5 shorts each), parts (7) and points (4), each
            // block after its count; o starts past frameCount and frameDuration. The cost grows
            // with the frame number.
            o += data[o] * 5 + 1;
            o += data[o] * 7 + 1;
            o += data[o] * 4 + 1;
        }
        frameStart = o;
    }

    public short[] getData() {
        return data;
    }

    public int rectOffset() {
        return frameStart;
    }

    /** Index of the current frame's point block (its count) in getData(). */
    public int pointOffset() {
        int o = frameStart + data[frameStart] * 5 + 1;
        return o + data[o] * 7 + 1;
    }

    public int getWidth() {
        // Rect 0 sits at frameStart + 1..5 as id, x, y, w, h.
        return data[frameStart + 4];
    }

    public int getHeight() {
        return data[frameStart + 5];
    }

    /** Rect 0's y: the top of the frame relative to the anchor. */
    public int getOffsetY() {
        return data[frameStart + 3];
    }

    /** The widest frame of the animation. */
    public int getMaxWidth() {
        int w = 0;
        // seek moves frameStart, so the shown frame is put back afterwards.
        int f = frame;
        for (int i = 0; i < data[0]; i++) {
            seek(i);
            w = Math.max(w, getWidth());
        }
        seek(f);
        return w;
    }

    /** Draws the frame's image parts; a frame without parts is a plain box of its size in the current colour. */
    public void draw(Graphics g, int x, int y) {
        int o = frameStart + data[frameStart] * 5 + 1;
        int n = data[o++];
        if (n == 0) {
            // Uses rect 0's x, y, w and h.
            g.fillRect(x + data[frameStart + 2], y + data[frameStart + 3], data[frameStart + 4], data[frameStart + 5]);
        }
        for (; n > 0; n--, o += 7) {
            int i = data[o];
            if (images[i] == null) {
                images[i] = Platform.loadImage(IMAGES + i);
            }
            // Source rect is srcX, srcY, w, h; it is placed at x, y from the anchor, with no
            // transform.
            g.drawRegion(images[i], data[o + 1], data[o + 2], data[o + 5], data[o + 6], 0, x + data[o + 3], y + data[o + 4],
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
