import static org.junit.Assert.*;


import org.junit.Before;
import org.junit.Test;

/** The penguin-launch levels (1002): launching, results, stars, upgrades, the pause menu and the kept progress. */
public class LaunchLevelTest extends GameDriver {

    @Before
    public void newPlayer() {
        // Runs before every test, so no stars, scores or upgrades carry over from another test.
        forgetRecords();
    }

    static int playerX() throws Exception {
        // posX keeps 16 fraction bits; the shift gives whole pixels.
        return ((Integer) WorldMapTest.field(get("Level", "player"), "posX")).intValue() >> 16;
    }

    static int hits() throws Exception {
        short[] counts = (short[]) get("Level", "statCounters");
        int n = 0;
        // Hits are the odd counters from 9 to 27, ten in all.
        for (int i = 9; i <= 27; i += 2) {
            n += counts[i];
        }
        return n;
    }

    static boolean sparks;

    /**
     * Launches the sliding penguin as it passes x (fire in each frame from there until it has left, and released only
     * then: a press and its release taken in one frame launch nothing), then plays until its flight is over (noting sparks).
     */
    static void shot(int x) throws Exception {
        sparks = false;
        final boolean[] fired = {false};
        assertTrue("no penguin passed " + x, until(500, () -> {
            // Fires only inside a 30-pixel window from x, and only while no launch is pending;
            // pressNow tells whether the press was taken.
            if (getInt("Level", "pendingPhase") == 0 && getInt("LevelController", "state") == 1 && playerX() >= x && playerX() < x + 30) {
                fired[0] = pressNow('5');
            }
            // A launch has started once pendingPhase leaves 0.
            return fired[0] && getInt("Level", "pendingPhase") != 0;
        }));
        // Released only after the launch has taken, because a press and its release in one frame
        // launch nothing.
        release('5');
        assertTrue(until(500, () -> {
            // Each frame is sampled, so a spark seen in any frame of the flight counts.
            sparks |= getInt("LevelController", "sparkTimer") > 0;
            return getInt("Level", "pendingPhase") == 0 || getInt("LevelController", "state") != 1;
        }));
    }

    static void shots(int[] xs) throws Exception {
        // Stops as soon as the level leaves state 1, even if x positions remain.
        for (int i = 0; i < xs.length && getInt("LevelController", "state") == 1; i++) {
            shot(xs[i]); // until the penguins or the bears run out
        }
    }

    /**
     * Launch positions, one for each of the five penguins (one on the ledge and four waiting).
     */
    static final int[] NODE1 = {85, 100, 160, 200, 240}, NODE2 = {120, 120, 120, 120, 120};

    /** Walks right to the node (unless there) and starts its level. */
    static void enter(int node) throws Exception {
        if (getInt("DCTuxedo", "currentNode") != node) {
            WorldMapTest.walk('6', node);
        }
        key(SOFT_LEFT, "Start");
        waitState(1002);
        waitInt("LevelController", "state", 1);
    }

    /** On a finished node: plays its level again. */
    static void again() throws Exception {
        key('5');
        waitState(21);
        key(SOFT_LEFT, "Yes");
        waitState(1002);
        waitInt("LevelController", "state", 1);
    }

    /** OK on the result screen, then waits for the next state. */
    static void ok(int next) throws Exception {
        waitInt("LevelController", "state", 3);
        key(SOFT_LEFT, "OK");
        waitState(next);
    }

    static int stars(int node) throws Exception {
        // A node's byte is 0 or 1 before it is finished and stars + 1 after it, e.g. 4 means 3
        // stars.
        return Math.max(0, WorldMapTest.node(node) - 1);
    }

    @Test
    public void aLaunchedPenguinFliesBouncesKnocksOverBearsAndTheNextOneComes() throws Exception {
        WorldMapTest.toMap(false);
        WorldMapTest.walk('6', 1);
        key(SOFT_LEFT, "Start");
        waitState(1002);
        assertEquals(0, getInt("LevelController", "state"));
        assertTrue(getInt("Level", "cameraX") > 100); // the intro pans from the bears back to the ledge
        waitInt("LevelController", "state", 1);
        assertTrue(getInt("Level", "cameraX") < 30);
        assertEquals(4, getInt("LevelController", "lives")); // one on the ledge, four waiting
        int x = playerX();
        key('5'); // too early: still on its ledge, no launch
        assertEquals(0, getInt("Level", "pendingPhase"));
        assertTrue(playerX() > x); // it slides on
        shot(85);
        assertTrue(hits() > 0);
        assertEquals(3, getInt("LevelController", "lives"));
        assertTrue(playerX() < 85); // the next penguin slides
    }

    @Test
    public void theResultShowsItsPagesAndOkKeepsStarsAndBestScoreOnTheMap() throws Exception {
        WorldMapTest.toMap(false);
        enter(1);
        shots(NODE1);
        assertFalse(sparks); // no upgrade, no sparks
        waitInt("LevelController", "state", 3);
        int hits = hits();
        assertArrayEquals(new int[] {1, 200}, (int[]) get("Platform", "shownKeys")); // OK, Score
        key(SOFT_RIGHT, "Score");
        waitInt("LevelController", "state", 4);
        key(SOFT_RIGHT, "Back");
        ok(13);
        // 6 hits give 3 stars, 4 or 5 give 2, 3 gives 1 and fewer give none.
        int stars = hits == 6 ? 3 : hits >= 4 ? 2 : hits == 3 ? 1 : 0;
        assertEquals(stars, stars(1));
        assertEquals(stars, getInt("DCTuxedo", "starCount"));
        // At least 5 points for each hit.
        assertTrue(((int[]) get("DCTuxedo", "levelScores"))[1] >= hits * 5);
        assertNotNull(cls("Platform").getMethod("loadRecord", new Class[] {String.class}).invoke(null, new Object[] {"g"}));
    }

    @Test
    public void starsCountOncePerNodeAndTheBetterResultIsKept() throws Exception {
        WorldMapTest.toMap(true);
        enter(1);
        shots(NODE1);
        ok(13);
        assertTrue(stars(1) > 0);
        assertEquals(stars(1), getInt("DCTuxedo", "starCount"));
        again(); // better
        // '*' ends the level at its best result: node byte 4, 3 stars.
        key('*');
        ok(13);
        assertEquals(4, WorldMapTest.node(1));
        assertEquals(3, getInt("DCTuxedo", "starCount"));
        again(); // worse
        // The same spot for every shot does worse; the node keeps its earlier 3 stars and the
        // total does not grow.
        shots(new int[] {170, 170, 170, 170, 170});
        ok(13);
        assertEquals(4, WorldMapTest.node(1));
        assertEquals(3, getInt("DCTuxedo", "starCount"));
    }

    @Test
    public void starsBringTheUpgradeMenuAndTheUpgradeChangesThePlay() throws Exception {
        WorldMapTest.toMap(true);
        enter(1);
        key('*');
        ok(13); // 3 stars: below the first threshold
        enter(2);
        key('*');
        // State 20 is the upgrade menu, offered once the total reaches 6 stars.
        ok(20); // 6 stars
        assertEquals(0, ((Integer) WorldMapTest.field(get("DCTuxedo", "currentMenu"), "cur")).intValue()); // Spark Penguin
        key(SOFT_LEFT, "Choose");
        waitState(13);
        assertEquals(1, getInt("DCTuxedo", "unlockBits"));
        // After the first upgrade the next threshold is 10 stars.
        assertEquals(10, ((Integer) call("DCTuxedo", "getStarThreshold")).intValue());
        again();
        shot(120); // its bounces leave sparks
        assertTrue(sparks);
    }

    @Test
    public void pauseMenuRestartsTheLevelAndAFinishedLevelGoesIntoTheScoreTable() throws Exception {
        WorldMapTest.toMap(false);
        enter(1);
        shot(85);
        key(SOFT_RIGHT, "Menu");
        waitForm(4);
        keys(new int[] {DOWN, DOWN, DOWN});
        // Three DOWN from Continue (row 3) lands on row 6.
        assertEquals(6, ((Integer) WorldMapTest.field(WorldMapTest.form(4), "cur")).intValue()); // Restart level
        key(FIRE);
        waitState(1002);
        waitInt("LevelController", "state", 1);
        assertEquals(4, getInt("LevelController", "lives"));
        assertEquals(0, hits());
        shots(NODE1);
        ok(13);
        int best = ((int[]) get("DCTuxedo", "levelScores"))[1];
        assertTrue(best > 0);
        // The level's best score heads the score table.
        assertEquals(best, ((int[]) WorldMapTest.field(get("DCTuxedo", "scoreboard"), "scores"))[0]);
    }

    @Test
    public void mapStarsAndUpgradesAreKeptWhenTheGameStartsAgain() throws Exception {
        WorldMapTest.toMap(false);
        enter(1);
        shots(NODE1);
        ok(13);
        enter(2);
        shots(NODE2);
        ok(20); // five stars
        key(SOFT_LEFT, "Choose");
        waitState(13);
        byte[] nodes = (byte[]) get("DCTuxedo", "levelStates");
        int[] scores = (int[]) get("DCTuxedo", "levelScores");
        startToMenu(); // closed and started again
        keys(new int[] {DOWN, FIRE});
        waitState(18);
        key(SOFT_LEFT, "OK");
        waitState(13); // no intro for a started game
        assertArrayEquals(nodes, (byte[]) get("DCTuxedo", "levelStates"));
        assertArrayEquals(scores, (int[]) get("DCTuxedo", "levelScores"));
        assertEquals(5, getInt("DCTuxedo", "starCount"));
        assertEquals(1, getInt("DCTuxedo", "unlockBits"));
        assertEquals(1, getInt("DCTuxedo", "difficulty"));
        assertEquals(2, getInt("DCTuxedo", "currentNode"));
        key(SOFT_LEFT, "Start");
        waitState(21);
        key(SOFT_LEFT, "Yes");
        waitState(1002);
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp(); // hidden in a level: the pause menu
        waitForm(4);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
    }
}
