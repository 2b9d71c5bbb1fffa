import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The world map: a new game, walking, the nodes, the bosses and their regions, the endings, the cheats. */
public class WorldMapTest extends GameDriver {

    /**
     * Typed on the first menu, this sequence opens form 9 and turns the cheats on.
     */
    static final int[] CHEAT = {'2', '6', '8', '2', '7', '2', '8', '4', '2'};

    @Before
    public void newPlayer() {
        // Each test begins a new game with no saved progress.
        forgetRecords();
    }


    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object form(int n) throws Exception {
        return ((Object[]) get("DCTuxedo", "forms"))[n];
    }

    /**
     * As these tests read them, 0 is locked, 1 open, 4 finished with three stars and 5 a beaten
     * boss.
     */
    static byte node(int n) throws Exception {
        return ((byte[]) get("DCTuxedo", "levelStates"))[n];
    }

    /** From the program's start (cheats typed on the first menu or not) through Play onto the map. */
    static void toMap(boolean cheat) throws Exception {
        startToMenu();
        if (cheat) {
            keys(CHEAT);
            waitForm(9);
            key(SOFT_RIGHT, "Back");
            waitForm(2);
        }
        // This reads the menu's private cursor directly; row 1 is Play.
        while (((Integer) field(form(2), "cur")).intValue() != 1) {
            key(DOWN); // to Play
        }
        key(FIRE);
        waitState(18); // the trial prompt
        key(SOFT_LEFT, "OK");
        // The intro and the pan are skipped as they come, for at most 20 seconds. waitState then
        // fails if the map never shows.
        long end = System.currentTimeMillis() + 20000;
        while (state() != 13 && System.currentTimeMillis() < end) {
            if (state() == 3 || state() == 22) {
                key(FIRE); // skip the intro and the pan
            }
            Thread.sleep(100);
        }
        waitState(13);
    }

    static void walk(int dir, int to) throws Exception {
        key(dir);
        waitInt("DCTuxedo", "currentNode", to);
        // The next key is sent only after the walk has stopped, with moveDir back to -1.
        waitInt("DCTuxedo", "moveDir", -1);
    }

    /** Walks to the node and completes it with the map cheat. */
    static void complete(int dir, int to) throws Exception {
        walk(dir, to);
        // On the map, '*' completes the node the player stands on.
        key('*');
        waitState(13);
    }

    @Test
    public void newGamePlaysIntroPansToTheFirstRegionAndShowsTheMap() throws Exception {
        startToMenu();
        ((Object[]) get("DCTuxedo", "splashImages"))[3] = null; // a device without the optional splash: loading still ends
        keys(new int[] {DOWN, FIRE});
        waitState(18);
        key(SOFT_LEFT, "OK");
        waitState(3); // the intro
        waitInt("DCTuxedo", "introStep", 1);
        key(FIRE);
        waitState(22); // the pan starts at the region's boss, far right, and comes home
        // During the pan, the camera starts right of home, at the boss.
        int boss = getInt("DCTuxedo", "cameraX");
        assertTrue(boss > 0);
        waitState(13);
        frames(5);
        assertEquals(0, getInt("DCTuxedo", "cameraX"));
        // Node 39 is home.
        assertEquals(39, getInt("DCTuxedo", "currentNode"));
        assertEquals(0, getInt("DCTuxedo", "starCount"));
        assertEquals(5, ((Integer) call("DCTuxedo", "getStarThreshold")).intValue());
        assertEquals(1, node(1)); // open, the rest locked
        assertEquals(0, node(2));
        assertEquals("Walk right to the first level.", field(get("DCTuxedo", "dialogForm"), "title"));
        assertEquals(9, ((int[]) get("Platform", "shownKeys"))[1]); // Menu; no Start on the home node
        assertEquals(-1, ((int[]) get("Platform", "shownKeys"))[0]);
        keys(new int[] {'*', '7', '5'}); // no cheats, and home is no level
        frames(8);
        assertEquals(13, state());
        assertEquals(1, node(1));
        assertEquals(0, getInt("DCTuxedo", "starCount"));
    }

    @Test
    public void walkingFollowsThePathsAndStopsAtAnUnfinishedNode() throws Exception {
        toMap(true);
        keys(new int[] {'8', '4', '2'}); // no path up, left or down from home
        assertEquals(39, getInt("DCTuxedo", "currentNode"));
        walk('6', 1);
        assertEquals(205, ((int[]) get("Platform", "shownKeys"))[0]); // Start
        key('6'); // node 1 unfinished: no way past it
        frames(8);
        assertEquals(1, getInt("DCTuxedo", "currentNode"));
        walk('4', 39); // back home is open
        walk('6', 1);
        key('*');
        waitState(13);
        assertEquals(1, node(2)); // the next one opens
        walk('6', 2);
        walk('4', 1); // back to the finished node: play again?
        key(SOFT_LEFT, "Start");
        // State 21 asks whether to replay a finished node.
        waitState(21);
        key(SOFT_RIGHT, "No");
        waitState(13);
        // The '5' key starts the node just as the Start soft key does.
        key('5');
        waitState(21);
        key(SOFT_LEFT, "Yes");
        waitState(1002);
        assertEquals(1, getInt("DCTuxedo", "currentNode"));
    }

    @Test
    public void bossesOpenTheRegionsAndTheLastOneShowsTheEndingWithItsResetOffer() throws Exception {
        toMap(true);
        // Region 1 is nodes 1 to 12, with its boss at node 13.
        for (int n = 1; n <= 12; n++) {
            complete('6', n);
        }
        LaunchLevelTest.enter(13);
        assertTrue(((Boolean) get("DCTuxedo", "hasFleeingBear")).booleanValue());
        assertEquals(3, getInt("Level", "bearHitsLeft"));
        LaunchLevelTest.shot(100); // hits the fleeing bear: it hops on along its path, the bar runs down
        assertEquals(2, getInt("Level", "bearHitsLeft"));
        assertEquals(340, ((Integer) field(get("Level", "activeSprite"), "posX")).intValue());
        key('*');
        LaunchLevelTest.ok(20); // 33 stars: an upgrade first
        key(SOFT_LEFT, "Choose");
        waitState(22); // then the pan over the new region
        // The beaten boss is 5, which opens region 2 and its first node, 14.
        assertEquals(5, node(13));
        assertEquals(2, getInt("DCTuxedo", "regionsOpen"));
        assertEquals(1, node(14));
        waitState(13);
        // Region 2 leaves the boss upward to 14, then runs left.
        complete('8', 14);
        for (int n = 15; n <= 24; n++) {
            complete('4', n);
        }
        walk('4', 25);
        key('*');
        // back on the map with the pan over region 2 asked for: a key in that frame does nothing
        assertTrue(until(500, () -> state() == 13 && getInt("DCTuxedo", "pendingState") == 1000 && pressNow('8')));
        release('8');
        // The pan still happens after the ignored key.
        waitInt("DCTuxedo", "regionsOpen", 3);
        waitState(13);
        assertEquals(25, getInt("DCTuxedo", "currentNode"));
        complete('8', 26);
        for (int n = 27; n <= 35; n++) {
            complete('6', n);
        }
        walk('6', 36);
        key('*'); // the last boss
        waitState(8);
        // 96 is every star in the game.
        assertEquals(96, getInt("DCTuxedo", "starCount"));
        key(FIRE);
        waitState(9); // the ending for all 96 stars
        key(SOFT_RIGHT, "No"); // not playing on: reset?
        waitState(6);
        key(SOFT_LEFT, "Yes");
        waitForm(2);
        assertEquals(0, getInt("DCTuxedo", "starCount"));
        assertEquals(0, node(13));
        assertEquals(39, getInt("DCTuxedo", "currentNode"));
    }

    @Test
    public void cheatsEndALevelCompleteANodeAndShowTheEnding() throws Exception {
        toMap(true);
        LaunchLevelTest.enter(1);
        LaunchLevelTest.shot(85);
        assertTrue(LaunchLevelTest.hits() > 0);
        key('*'); // knocks over the bears still standing
        waitInt("LevelController", "state", 3);
        // Six hits means every bear in the level is down.
        assertEquals(6, LaunchLevelTest.hits());
        LaunchLevelTest.ok(13);
        assertEquals(4, node(1)); // three stars
        assertEquals(3, getInt("DCTuxedo", "starCount"));
        complete('6', 2);
        assertEquals(4, node(2));
        // Three more stars from node 2 make 3 + 3 = 6.
        assertEquals(6, getInt("DCTuxedo", "starCount"));
        // On the map, '7' jumps to the ending; below 96 stars it is state 7, not 9.
        key('7');
        waitState(8);
        key(FIRE);
        waitState(7); // the ending below 96 stars
        assertEquals("The bears are beaten! Collect all 96 stars for a special ending. Keep playing?", ((String[]) field(form(17), "text"))[1]);
        key(SOFT_RIGHT, "No");
        waitState(6);
        key(SOFT_RIGHT, "No"); // no reset
        waitForm(2);
        assertEquals(6, getInt("DCTuxedo", "starCount"));
    }
}
