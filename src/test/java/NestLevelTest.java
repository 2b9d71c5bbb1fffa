import static org.junit.Assert.*;


import org.junit.Before;
import org.junit.Test;

/**
 * The special nest levels (game 1001) from the world map's node 3. The level (tools/make_levels.py challenge_level):
 * floor row 18, nests at columns 5, 8, 11, 14, 17 (x = 20 * col), a gap at columns 9-10, the goal at column 20.
 */
public class NestLevelTest extends GameDriver {

    /**
     * x = 20 * col, so the gap at columns 9-10 spans 180-219 and a jump from 165 clears it.
     */
    static final int GAP = 165, OVER_14 = 255, OVER_17 = 315; // where a jump clears the gap / nest 14 / nest 17

    @Before
    public void newPlayer() {
        forgetRecords();
    }


    /** From the start: the cheat, Play, '*' on nodes 1 and 2, then node 3 (special) started; the cheat stays on if asked. */
    static void toNest(boolean cheat) throws Exception {
        startToMenu();
        // Typing the code sets cheatActivated, which makes '*' on nodes 1 and 2 finish them.
        keys(new int[] {'2', '6', '8', '2', '7', '2', '8', '4', '2'});
        waitForm(9);
        key(SOFT_RIGHT, "Back");
        waitForm(2);
        Object menu = ((Object[]) get("DCTuxedo", "forms"))[2];
        // Moves by the selected row rather than by a fixed count of DOWN presses.
        while (((Integer) menu.getClass().getMethod("getSelected").invoke(menu)).intValue() != 1) {
            key(DOWN);
        }
        key(FIRE); // Play
        waitState(18);
        // FIRE passes the trial prompt (18) and then the intro (3).
        key(FIRE);
        waitState(3);
        key(FIRE);
        waitState(13);
        for (int n = 1; n <= 3; n++) {
            key(RIGHT);
            waitInt("DCTuxedo", "currentNode", n);
            waitInt("DCTuxedo", "moveDir", -1);
            if (n < 3) {
                // Key code 42 is '*'.
                key(42);
                waitInt("DCTuxedo", "state", 13);
                // stars() here returns the raw node byte, so 4 means 3 stars.
                assertEquals(4, stars(n));
            }
        }
        set("DCTuxedo", "cheatActivated", Boolean.valueOf(cheat)); // off: the results count and are saved
        start3();
    }

    /** Start on node 3 (answering Yes when it asks to play a finished level again). */
    static void start3() throws Exception {
        key(SOFT_LEFT, "Start");
        // A byte of 2 or more marks a finished node, and Start then asks to play it again (state
        // 21).
        if (stars(3) >= 2) {
            waitState(21);
            key(SOFT_LEFT, "Yes");
        }
        waitState(1001);
        waitInt("GameState", "mode", 1);
    }

    static int stars(int node) throws Exception {
        return ((byte[]) get("DCTuxedo", "levelStates"))[node];
    }

    static int mode() throws Exception {
        return getInt("GameState", "mode");
    }

    /** Nests broken (Level.getNestsBroken(); read as a field: a method called by reflection in a loop breaks the MIDlet loader). */
    static int nests() throws Exception {
        // Counter 29 holds the nests broken, and counter 28 the nests present.
        return ((short[]) get("Level", "statCounters"))[29];
    }

    static int penguin(String field) throws Exception {
        Object p = get("GameState", "penguin");
        // A public field with 16 fraction bits; the shift gives pixels.
        return p.getClass().getField(field).getInt(p) >> 16;
    }

    static boolean onGround() throws Exception {
        return ((Boolean) get("GameState", "onGround")).booleanValue();
    }

    /**
     * Holds right, jumping in the frame after the penguin passes each x (up held until it is off the ground), until the
     * level ends (5) or fails (2); returns the mode.
     */
    static int run(int[] jumpAt) throws Exception {
        display.keyPressed(RIGHT);
        for (int j = 0; j < jumpAt.length; j++) {
            final int x = jumpAt[j];
            // The || short-circuits, so UP is pressed only past x and only while mode is 1, and
            // the wait retries until the press is taken.
            until(5000, () -> mode() != 1 || penguin("posX") >= x && pressNow(UP));
            if (mode() != 1) {
                break;
            }
            until(100, () -> !onGround());
            display.keyReleased(UP);
        }
        until(5000, () -> mode() != 1);
        display.keyReleased(RIGHT);
        // Waits up to 400 frames for a fail (2) or a finish (5).
        return waitMode(new int[] {2, 5});
    }

    static int waitMode(int[] modes) throws Exception {
        for (int i = 0; i < 400; i++) {
            for (int k = 0; k < modes.length; k++) {
                if (mode() == modes[k]) {
                    return modes[k];
                }
            }
            frames(1);
        }
        throw new AssertionError("GameState.mode is " + mode());
    }

    /** The result page's title. */
    static String title() throws Exception {
        Object info = get("Level", "infoMenu");
        return (String) info.getClass().getMethod("getLabel", new Class[] {int.class}).invoke(info, new Object[] {new Integer(0)});
    }

    static String text(int id) throws Exception {
        return (String) cls("Platform").getMethod("getText", new Class[] {int.class}).invoke(null, new Object[] {new Integer(id)});
    }

    /** OK on the result page, through the upgrade menu if the stars earned one, to the map. */
    static void okToMap() throws Exception {
        key(SOFT_LEFT, "OK");
        while (state() != 13) {
            if (state() == 20) {
                key(FIRE);
            }
            Thread.sleep(100);
        }
    }

    static void waitNests(int n) throws Exception {
        assertTrue("nests broken: " + nests() + ", waited for " + n, until(400, () -> nests() == n));
    }

    static int tile(int col, int row) throws Exception {
        // Row-major: the nest at column 5, row 18 is at index 18 * mapCols + 5; tile 4 is a nest
        // and 0 a broken one.
        return ((byte[]) get("Level", "tileMap"))[row * getInt("Level", "mapCols") + col];
    }

    /** The lowest y of the penguin (its top of a jump), seen after each frame until it is on the ground again. */
    static int jumpTop() throws Exception {
        // y grows downward, so the top of a jump is the minimum.
        final int[] top = {penguin("posY")};
        until(100, () -> {
            top[0] = Math.min(top[0], penguin("posY"));
            return onGround();
        });
        return top[0];
    }

    @Test
    public void job1EntersFromTheMapMovesJumpsAndBreaksNests() throws Exception {
        toNest(false);
        assertEquals(5, ((short[]) get("Level", "statCounters"))[28]); // nests present
        assertEquals(4, tile(5, 18));
        int x = penguin("posX"), y = penguin("posY");
        display.keyPressed(RIGHT);
        waitNests(1);
        display.keyReleased(RIGHT);
        assertEquals(0, tile(5, 18)); // the nest is broken
        assertTrue(penguin("posX") > x + 50);
        x = penguin("posX");
        key(LEFT);
        assertTrue(penguin("posX") < x);
        key(UP);
        assertTrue(jumpTop() < y - 30);
        key(FIRE);
        assertTrue(jumpTop() < y - 30);
        assertEquals(1, mode());
    }

    @Test
    public void job2GoalShowsResultAndScoreThenTheMapWithTheStarsSaved() throws Exception {
        toNest(false);
        // Jumping only the gap breaks all 5 nests.
        assertEquals(5, run(new int[] {GAP}));
        assertEquals(5, nests());
        assertEquals(text(134), title()); // Perfect!
        key(SOFT_RIGHT, "Score");
        waitInt("GameState", "mode", 6);
        key(SOFT_RIGHT, "Back");
        waitInt("GameState", "mode", 5);
        okToMap();
        // 9 stars = 3 on each of nodes 1, 2 and 3; 25 points = 5 per nest.
        assertEquals(4, stars(3)); // 3 stars
        assertEquals(9, getInt("DCTuxedo", "starCount"));
        assertEquals(25, ((int[]) get("DCTuxedo", "levelScores"))[3]);
        startToMenu(); // the game closed and started again
        assertEquals(4, stars(3));
        assertEquals(9, getInt("DCTuxedo", "starCount"));
    }

    @Test
    public void job3FallingOpensThePopupRetryRestartsMapLeaves() throws Exception {
        toNest(false);
        // With no jump the penguin breaks the nests at columns 5 and 8 and falls into the gap at
        // 9-10.
        assertEquals(2, run(new int[0])); // into the gap
        assertEquals(2, nests());
        key(SOFT_LEFT, "Retry");
        waitInt("GameState", "mode", 1);
        assertEquals(0, nests());
        assertEquals(4, tile(5, 18));
        // A retry puts the penguin back at x 50 with every nest whole.
        assertEquals(50, penguin("posX"));
        assertEquals(2, run(new int[0]));
        key(FIRE); // 5 on the popup = its left soft key
        waitInt("GameState", "mode", 1);
        assertEquals(0, nests());
        assertEquals(2, run(new int[0]));
        key(SOFT_RIGHT, "Map");
        waitState(13);
        assertEquals(3, getInt("DCTuxedo", "currentNode"));
        assertTrue(stars(3) < 2); // not finished
    }

    @Test
    public void job4PauseMenuContinuesRestartsAndQuits() throws Exception {
        toNest(false);
        display.keyPressed(RIGHT);
        waitNests(1);
        display.keyReleased(RIGHT);
        key(SOFT_RIGHT, "Menu");
        waitForm(4);
        key(FIRE); // Continue
        waitState(1001);
        assertEquals(1, nests());
        key(SOFT_RIGHT, "Menu");
        waitForm(4);
        keys(new int[] {DOWN, DOWN, DOWN, FIRE}); // Restart level
        waitState(1001);
        waitInt("GameState", "mode", 1);
        assertEquals(0, nests());
        assertEquals(4, tile(5, 18));
        key(SOFT_RIGHT, "Menu");
        waitForm(4);
        key(SOFT_RIGHT, "Quit");
        waitForm(24);
        key(SOFT_RIGHT, "No");
        waitForm(4);
        key(SOFT_RIGHT, "Quit");
        waitForm(24);
        key(SOFT_LEFT, "Yes");
        waitForm(2);
    }

    @Test
    public void job5CheatStarFinishesWithEveryNest() throws Exception {
        toNest(true);
        key(42);
        waitInt("GameState", "mode", 5);
        assertEquals(5, nests());
        assertEquals(text(134), title());
        okToMap();
        assertEquals(4, stars(3));
    }

    @Test
    public void starsFollowTheNestsBrokenAndAReplayKeepsTheBest() throws Exception {
        toNest(false);
        // Jumping over nests 14 and 17 leaves 3 broken, which is 1 star (byte 2); the total is 3 +
        // 3 + 1 = 7.
        assertEquals(5, run(new int[] {GAP, OVER_14, OVER_17}));
        assertEquals(3, nests());
        assertEquals(text(132), title()); // Level complete!
        okToMap();
        assertEquals(2, stars(3)); // 1 star
        assertEquals(7, getInt("DCTuxedo", "starCount"));
        start3();
        // 4 nests give 2 stars (byte 3), 8 stars in total and 20 points.
        assertEquals(5, run(new int[] {GAP, OVER_14}));
        assertEquals(4, nests());
        okToMap();
        assertEquals(3, stars(3)); // 2 stars
        assertEquals(8, getInt("DCTuxedo", "starCount"));
        assertEquals(20, ((int[]) get("DCTuxedo", "levelScores"))[3]);
        start3();
        assertEquals(5, run(new int[] {GAP, OVER_14, OVER_17}));
        assertEquals(3, nests());
        okToMap();
        assertEquals(3, stars(3)); // the better result kept
        assertEquals(8, getInt("DCTuxedo", "starCount"));
        assertEquals(20, ((int[]) get("DCTuxedo", "levelScores"))[3]);
    }

    @Test
    public void theMoverCarriesThePenguinOverTheGap() throws Exception {
        toNest(false);
        display.keyPressed(RIGHT);
        waitNests(1);
        // Stops just short of GAP, before the gap starts at x 180.
        until(400, () -> penguin("posX") >= 150);
        display.keyReleased(RIGHT);
        // At most 40 jumps to get onto the mover.
        for (int i = 0; !((Boolean) get("GameState", "onMover")).booleanValue(); i++) {
            assertTrue("never got onto the mover", i < 40);
            key(UP);
            until(100, () -> onGround());
        }
        // At 230 the penguin is past the gap, which ends at x 219, without walking.
        assertTrue("not carried", until(200, () -> penguin("posX") >= 230)); // standing still, carried right
        assertEquals(1, mode());
        assertTrue(((Boolean) get("GameState", "onMover")).booleanValue());
        assertEquals(5, run(new int[0]));
    }

    @Test
    public void theFanLiftsAndDoesNotCutAJump() throws Exception {
        toNest(false);
        until(100, () -> onGround()); // landed
        int floor = penguin("posY");
        key(UP); // a jump in place, beside the fan
        int plain = jumpTop();
        assertTrue(plain < floor - 30);
        display.keyPressed(RIGHT);
        key(UP); // a jump into the fan
        // Smaller y is higher, so the fan may add height but must not take any away.
        assertTrue(jumpTop() <= plain);
        display.keyReleased(RIGHT);
        display.keyPressed(LEFT); // walking back into it
        final int[] top = {floor};
        until(400, () -> {
            top[0] = Math.min(top[0], penguin("posY"));
            return penguin("posX") <= 70;
        });
        display.keyReleased(LEFT);
        // Walking back through the fan, with no jump pressed, must lift the penguin more than 10
        // pixels.
        assertTrue(top[0] < floor - 10);
    }
}
