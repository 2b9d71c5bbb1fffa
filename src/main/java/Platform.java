import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The static platform layer: texts, resources, record stores, soft keys, key mapping, sound settings, app properties.
public class Platform {

    // Soft keys, read by BaseCanvas: label/icon/type by soft key id, and the id shown on each side (0 left, 1 right).
    public static String[] keyLabels = new String[256];
    public static Image[] keyIcons = new Image[256];
    public static int[] keyTypes = new int[256];
    public static int[] shownKeys = { -1, -1 };

    // Music may play (false while an exit is pending); read by Sound.
    static boolean music = true;

    private static final String[][] LANGUAGES = { { "English", "en" } };
    /**
     * Indexed by getProperty's n.
     */
    private static final String[] PROPERTIES = { null, null, "Carrier", null, null, "More-Games", "Tell-A-Friend", "Language-Preset" };
    private static String[] texts;
    private static int language;
    private static int volume = 3;
    private static boolean sfxOn = true;

    /**
     * Loads texts.txt once, as "id=text" lines with LF or CRLF ends. A line without '=', or
     * starting with it, is skipped. An error stops parsing but keeps the lines before it, and the
     * file is not read again.
     */
    public static String getText(int id) {
        if (texts == null) {
            texts = new String[256];
            try {
                String all = new String(read("texts.txt"), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end == -1) {
                        end = all.length();
                    }
                    String line = all.substring(start, end);
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        texts[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
                    }
                    start = end + 1;
                }
            } catch (Exception e) {
            }
        }
        // Unknown or negative ids give "", never null.
        return id < 0 || texts[id] == null ? "" : texts[id];
    }

    // Puts values[n] in place of each {n}.
    public static String formatText(String text, String[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only one-digit placeholders count: "Score {0}" with {"12"} gives "Score 12". A brace
            // not followed by a digit and '}', or with a number past values, is copied as it is.
            int n = i + 2 < text.length() && text.charAt(i + 2) == '}' ? text.charAt(i + 1) - '0' : -1;
            if (c == '{' && n >= 0 && n < values.length) {
                sb.append(values[n]);
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // {name, code} of each language.
    public static String[][] getLanguages() {
        return LANGUAGES;
    }

    public static int getSelectedLanguage() {
        return language;
    }

    public static void setLanguage(int lang) {
        language = lang;
    }

    // Option 0 is the language code; with one language there is nothing to switch.
    public static void setOption(int option, String value) {
    }

    // The note shown after the language changed.
    public static String getMessage() {
        return getText(12);
    }

    public static int getWidth() {
        return BaseCanvas.getInstance().getWidth();
    }

    public static int getHeight() {
        return BaseCanvas.getInstance().getHeight();
    }

    // Resource id as a PNG image; null when it can't be had.
    public static Image loadImage(int id) {
        try {
            return Image.createImage(openStream(id));
        } catch (Exception e) {
            return null;
        }
    }

    // Resource id read whole (so skip is exact); empty when missing, never null.
    public static DataInputStream openStream(int id) {
        byte[] data;
        try {
            data = read(Integer.toString(id));
        } catch (IOException e) {
            // A missing resource reads as empty, so the first read meets end of stream.
            data = new byte[0];
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static byte[] read(String name) throws IOException {
        InputStream in = Platform.class.getResourceAsStream("/res/" + name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // Tunes are opened when played: nothing to load ahead.
    public static void preload(int id) {
    }

    // Nothing is cached per pack: let the memory go.
    public static void collect(int pack) {
        System.gc();
    }

    public static void endLoad() {
        System.gc();
    }

    // App property n from the .jad; null when absent.
    public static String getProperty(int n) {
        return BaseCanvas.midlet.getAppProperty(PROPERTIES[n]);
    }

    // Keeps data as the one record of store name; null deletes the store.
    public static void saveRecord(String name, byte[] data) {
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            // The store keeps a single record, id 1: the first save adds it and later saves
            // overwrite it. Any failure drops the save silently.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // The record of store name; null when absent.
    public static byte[] loadRecord(String name) {
        try {
            // With false a missing store is not created; opening it throws and null is returned.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Soft key id: label text textId, icon image (drawn instead of the label), type 0 left, 2 and 3 right.
    public static void bindKey(int id, int textId, Image image, int type) {
        keyLabels[id] = getText(textId);
        keyIcons[id] = image;
        keyTypes[id] = type;
    }

    // Shows soft key id on its side.
    public static void addSoftKey(int id, int mode) {
        // Type 2 or more goes right, anything else left, replacing what that side showed; mode is
        // not used.
        shownKeys[keyTypes[id] >= 2 ? 1 : 0] = id;
    }

    // Clears both soft keys.
    public static void clearSoftKeys() {
        shownKeys[0] = -1;
        shownKeys[1] = -1;
    }

    // Digits, * and # as they are; up/down/left/right/fire as 2/8/4/6/5; else 0.
    public static int keyToAction(int code) {
        // '0'..'9', '*' and '#' pass through; directions become the keypad digits '2', '8', '4',
        // '6' and '5'.
        if (code >= 48 && code <= 57 || code == 42 || code == 35) {
            return code;
        }
        int action = 0;
        try {
            // A code with no game action throws and maps to 0.
            action = BaseCanvas.getInstance().getGameAction(code);
        } catch (Exception e) {
        }
        switch (action) {
        case Canvas.UP:
            return 50;
        case Canvas.DOWN:
            return 56;
        case Canvas.LEFT:
            return 52;
        case Canvas.RIGHT:
            return 54;
        case Canvas.FIRE:
            return 53;
        default:
            return 0;
        }
    }

    public static int getFooterHeight() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 4;
    }

    // Music volume 0..5 (0 = no music).
    public static int getVolume() {
        return volume;
    }

    public static void setLevel(int v) {
        volume = v;
    }

    public static void setVolume(int v) {
        setLevel(v);
    }

    // Plays tune id loops times from the start (the volume slider's preview).
    public static void playTune(int id, int loops) {
        // Stopping first makes the preview start over even when the same tune was playing, which
        // play alone would leave running.
        Sound.setEnabled(false);
        Sound.play(id, loops, false);
    }

    public static boolean isSfxOn() {
        return sfxOn;
    }

    public static void setSfxOn(boolean on) {
        sfxOn = on;
    }

    // Whether music may play; false stops the tune.
    public static void setMusic(boolean on) {
        music = on;
        // Turning music on starts nothing; the next play does.
        if (!on) {
            Sound.setEnabled(false);
        }
    }

    public static void vibrate(int ms) {
        if (sfxOn) {
            // Vibration follows the sound-effects setting.
            Display.getDisplay(BaseCanvas.midlet).vibrate(ms);
        }
    }

    // true shows the game canvas again (after the SMS form).
    public static void setActive(boolean on) {
        if (on) {
            BaseCanvas.show(BaseCanvas.getInstance());
        }
    }

    // Before an SMS is sent: nothing to get ready here.
    public static void prepare() {
    }

    // Text appended to link labels.
    public static String getSuffix(int n) {
        return "";
    }

    public static Screen createScreen() {
        return new TrialScreen();
    }

    public static Leaderboard createScoreboard() {
        return new Leaderboard();
    }
}
