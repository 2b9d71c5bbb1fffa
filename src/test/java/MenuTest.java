/*
 * Drives the running game from outside with key presses and reflective reads of its static fields,
 * checking the start-up sound question, the main menu rows, help paging, the About page, the typed
 * cheat, hiding and showing by the host, and the tune of each screen. The helpers chain:
 * startAnswering gets past the trial prompt and sound question to the splash screens, toMenu skips
 * both splashes onto form 2, the main menu, and toMap goes on from that menu to state 13, the
 * world map. Each test starts the game again, but records are cleared only once, before the whole
 * class.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up, main menu, help, about, the cheat, the host's hide/show and the music of each screen. */
public class MenuTest extends GameDriver {

    /**
     * Tune ids compared with Sound.playing; the tests read 0 there as nothing playing.
     */
    static final int TITLE = 65548, MAP = 65550, BATTLE = 65552;

    /**
     * Runs once for the class, not before each test.
     */
    @BeforeClass
    public static void newPlayer() {
        forgetRecords();
    }


    /** Starts the game and answers the sound question with softKey (left Yes, right No). */
    static void startAnswering(int softKey) throws Exception {
        start();
        waitState(18); // the trial prompt
        key(SOFT_LEFT, "OK");
        waitForm(1);
        // The expected label must match the key: Yes on the left soft key, No on the right.
        key(softKey, softKey == SOFT_LEFT ? "Yes" : "No");
        waitState(2); // splash screens
    }

    static void toMenu(int softKey) throws Exception {
        startAnswering(softKey);
        // The first 5 skips the first splash to the second and the second 5 leaves it, ending on
        // the main menu.
        key('5');
        key('5');
        waitForm(2);
    }

    /**
     * The forms array is indexed by the same numbers that waitForm and activeForm use.
     */
    static Object form(int n) throws Exception {
        return ((Object[]) get("DCTuxedo", "forms"))[n];
    }

    /**
     * Reads a field of any visibility by reflection; name must be declared on the object's own
     * class, not inherited.
     */
    static Object value(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Unboxes the field, so it throws ClassCastException if the field is not an int.
     */
    static int field(Object o, String name) throws Exception {
        return ((Integer) value(o, name)).intValue();
    }

    static Object label(Object form, int row) throws Exception {
        return form.getClass().getMethod("getLabel", new Class[] {int.class}).invoke(form, new Object[] {new Integer(row)});
    }

    static int playing() throws Exception {
        return getInt("Sound", "playing");
    }

    static int volume() throws Exception {
        // 0 means silent; answering Yes at start-up gives 3.
        return ((Integer) call("Platform", "getVolume")).intValue();
    }

    /** From the main menu (cursor on row 0) through Play and the trial prompt onto the world map. */
    static void toMap() throws Exception {
        // DOWN moves from row 0 to Play, row 1.
        keys(new int[] {DOWN, FIRE});
        waitState(18);
        key(SOFT_LEFT, "OK");
        // Polls every 100 ms for up to 15 seconds, pressing fire whenever state 3 or 22 shows;
        // waitState below then fails the test if the map was not reached.
        long end = System.currentTimeMillis() + 15000;
        while (state() != 13 && System.currentTimeMillis() < end) {
            if (state() == 3 || state() == 22) {
                key(FIRE); // skip the intro
            }
            Thread.sleep(100);
        }
        waitState(13);
    }

    @Test
    public void startUpAsksForSoundNoLeavesMusicOffYesTurnsItOn() throws Exception {
        toMenu(SOFT_RIGHT);
        assertEquals(0, volume());
        // Eight frames give the menu time to start a tune if it wrongly would.
        frames(8);
        assertEquals(0, playing());
        startAnswering(SOFT_LEFT);
        assertEquals(3, volume());
        key('5'); // first splash skipped to the second
        assertEquals(2, state());
        assertTrue(getInt("DCTuxedo", "stateTime") >= 3000);
        key('5');
        waitForm(2);
        waitInt("Sound", "playing", TITLE);
    }

    @Test
    public void hidingTheGameStopsMusicAndPausesALevel() throws Exception {
        toMenu(SOFT_LEFT);
        waitInt("Sound", "playing", TITLE);
        // The host hiding the game must stop the music at once and keep it stopped over the next
        // frames.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(0, playing());
        frames(8);
        assertEquals(0, playing());
        MIDletBridge.getMIDletAccess().startApp();
        waitInt("Sound", "playing", TITLE);
        assertEquals(2, getInt("DCTuxedo", "activeForm"));

        toMap();
        key(RIGHT);
        waitInt("DCTuxedo", "currentNode", 1);
        waitInt("DCTuxedo", "moveDir", -1);
        key(SOFT_LEFT, "Start");
        waitState(1002);
        waitInt("Sound", "playing", TITLE);
        MIDletBridge.getMIDletAccess().pauseApp();
        // Hidden during a level, the game opens the pause menu, form 4, which stays up after
        // startApp until Continue is chosen.
        waitForm(4);
        assertEquals(0, playing());
        MIDletBridge.getMIDletAccess().startApp();
        frames(8);
        assertEquals(4, getInt("DCTuxedo", "activeForm"));
        key(FIRE); // Continue
        waitState(1002);
        waitInt("Sound", "playing", TITLE);
    }

    @Test
    public void mainMenuRowsOpenTheirScreensAndComeBack() throws Exception {
        toMenu(SOFT_RIGHT);
        Object menu = form(2);
        String[] labels = {"Full version", "Play", "Ice Battle", "Help", "Total score", "Options", "More games", "Tell a friend", "About", "Exit"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], label(menu, i));
        }
        // rows 3.. opened with 5, fire and the left soft key in turn: {row, state, form}
        int[][] rows = {{3, 0, 10}, {4, 15, -1}, {5, 0, 5}, {6, 16, -1}, {7, 14, -1}, {8, 0, 22}, {9, 0, 3}};
        // open[i % 3] cycles, so row 3 opens with 5, row 4 with fire, row 5 with Select, row 6
        // with 5 again, and so on.
        int[] open = {'5', FIRE, SOFT_LEFT}; // the left soft key: Select
        keys(new int[] {DOWN, DOWN, DOWN});
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], field(menu, "cur"));
            if (open[i % 3] == SOFT_LEFT) {
                key(SOFT_LEFT, "Select");
            } else {
                key(open[i % 3]);
            }
            // A state of 0 means the row opens a form; otherwise only the state is awaited and the
            // form -1 is unused.
            if (rows[i][1] == 0) {
                waitForm(rows[i][2]);
            } else {
                waitState(rows[i][1]);
            }
            key(SOFT_RIGHT, rows[i][2] == 3 ? "No" : "Back"); // No on the exit question
            waitForm(2);
            // After row 9, Exit, this DOWN wraps the cursor to row 0.
            key(DOWN);
        }
        assertEquals(0, field(menu, "cur")); // wrapped around
    }

    @Test
    public void helpIndexOpensFivePagesLongPageScrolls() throws Exception {
        toMenu(SOFT_RIGHT);
        // Three DOWNs from row 0 reach Help, row 3, which opens the help index, form 10.
        keys(new int[] {DOWN, DOWN, DOWN, FIRE});
        waitForm(10);
        // Index row k opens form 11 + k; after the fifth DOWN the cursor is back on row 0.
        for (int page = 11; page <= 15; page++) {
            key(FIRE);
            waitForm(page);
            key(SOFT_RIGHT, "Back");
            waitForm(10);
            key(DOWN);
        }
        key(FIRE); // the cursor wrapped to "How to play", the long page
        waitForm(11);
        Object page = form(11);
        frames(5);
        assertTrue(field(page, "maxScroll") > 0);
        keys(new int[] {DOWN, DOWN});
        int down = field(page, "scroll");
        assertTrue(down > 0);
        key(UP);
        assertTrue(field(page, "scroll") < down);
        // At most 20 presses, so a page that never reaches maxScroll fails the assertion instead
        // of looping.
        for (int i = 0; i < 20 && field(page, "scroll") < field(page, "maxScroll"); i++) {
            key(DOWN);
        }
        key(DOWN); // never past the end
        assertEquals(field(page, "maxScroll"), field(page, "scroll"));
        key(SOFT_RIGHT, "Back");
        waitForm(10);
        key(SOFT_RIGHT, "Back");
        waitForm(2);
    }

    @Test
    public void aboutShowsTextAndBanner() throws Exception {
        toMenu(SOFT_RIGHT);
        // From row 0, UP wraps to Exit, row 9, and a second UP reaches About, row 8.
        keys(new int[] {UP, UP, FIRE});
        waitForm(22);
        assertNotNull(get("DCTuxedo", "bannerImage"));
        assertEquals("About", value(form(22), "title"));
        // The Java literal \\n matches a backslash followed by n, the two characters in the label,
        // not a line break.
        assertTrue(((String) label(form(22), 0)).startsWith("Tuxedo\\nVersion 1.0 (trial)"));
        key(FIRE); // nothing to select here
        assertEquals(22, getInt("DCTuxedo", "activeForm"));
        key(SOFT_RIGHT, "Back");
        waitForm(2);
    }

    @Test
    public void cheatCodeOpensCheatPageOnlyWhenTypedWhole() throws Exception {
        toMenu(SOFT_RIGHT);
        // Nine keys with only the ninth differing from the full code.
        keys(new int[] {'2', '6', '8', '2', '7', '2', '8', '4', '1'}); // last key wrong
        frames(5);
        assertEquals(2, getInt("DCTuxedo", "activeForm"));
        assertFalse(((Boolean) get("DCTuxedo", "cheatActivated")).booleanValue());
        keys(new int[] {'2', '6', '8', '2', '7', '2', '8', '4', '2'});
        waitForm(9);
        assertTrue(((Boolean) get("DCTuxedo", "cheatActivated")).booleanValue());
        key(SOFT_RIGHT, "Back");
        waitForm(2);
    }

    @Test
    public void eachScreenPlaysItsTuneAndVolumeZeroStopsIt() throws Exception {
        toMenu(SOFT_LEFT);
        waitInt("Sound", "playing", TITLE);
        keys(new int[] {DOWN, DOWN, FIRE}); // Ice Battle
        waitState(1004);
        waitInt("Sound", "playing", BATTLE);
        key(SOFT_RIGHT, "Back"); // from the difficulty menu
        waitForm(2);
        waitInt("Sound", "playing", TITLE);
        toMap();
        waitInt("Sound", "playing", MAP);
        key(SOFT_RIGHT, "Menu"); // the pause menu
        waitForm(4);
        // Opening the pause menu silences the map tune.
        assertEquals(0, playing());
        // The volume starts at 3 because sound was answered Yes; three LEFTs take it to 0 one step
        // at a time.
        keys(new int[] {DOWN, LEFT, LEFT, LEFT, UP, FIRE}); // volume 3 -> 0, Continue
        waitState(13);
        assertEquals(0, volume());
        // Twelve frames back on the map show the tune does not restart at volume 0.
        frames(12);
        assertEquals(0, playing());
    }
}
