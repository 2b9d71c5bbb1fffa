import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The Ice Battle strategy game (state 1004): difficulty menu, board, wrong moves, win/lose/campaign, quitting. */
public class IceBattleTest extends GameDriver {

    /**
     * The opposite of DIR[d] is DIR[(d + 2) % 4]; a 0 in territories[i][6 + d] means no neighbour
     * that way.
     */
    static final int[] DIR = {'2', '6', '8', '4'}; // up, right, down, left = territories[i][6 + dir]
    static final int BATTLE = 65552;

    /** From the main menu through "Ice Battle" to the difficulty menu. */
    static void toDifficultyMenu() throws Exception {
        // Two DOWN from row 0 reach "Ice Battle", row 2 of the main menu.
        keys(new int[] {DOWN, DOWN, FIRE});
        waitState(1004);
        waitInt("Level", "uiState", 13);
    }

    /** From the start to the board of difficulty row d. */
    static void toBoard(int d) throws Exception {
        startToMenu();
        toDifficultyMenu();
        // Rows count from Easy at 0, so d runs 0 (Easy) to 3 (Campaign).
        for (int i = 0; i < d; i++) {
            key(DOWN);
        }
        key(FIRE);
        // uiState 0 is the board waiting for our move; play() waits for it as our turn too.
        waitInt("Level", "uiState", 0);
    }

    static int[][] board() throws Exception {
        // This is the game's own array, so writes through it change the live board.
        return (int[][]) get("Level", "territories");
    }

    static int floes() throws Exception {
        return getInt("Level", "territoryTotal");
    }

    static int sel() throws Exception {
        return getInt("Level", "selectedIndex");
    }

    static String text(int id) throws Exception {
        return (String) cls("Platform").getMethod("getText", new Class[] {int.class}).invoke(null, new Object[] {new Integer(id)});
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The message bar's text. */
    static String message() throws Exception {
        return (String) field(get("DCTuxedo", "dialogForm"), "title");
    }

    /** The result dialog's text. */
    static String result() throws Exception {
        Object dialog = get("Level", "dialog");
        // Row 1 of the dialog holds the result text.
        return (String) dialog.getClass().getMethod("getLabel", new Class[] {int.class}).invoke(dialog, new Object[] {new Integer(1)});
    }

    /** Every floe (and the unused slot 0) to units, then the floe c to cu and one of its neighbours to nu; returns the neighbour's direction. */
    static int setBoard(int units, int c, int cu, int nu) throws Exception {
        // Positive units are penguins and negative ones bears, e.g. setBoard(2, c, 6, -1) gives
        // every floe 2 penguins, c 6 and c's first neighbour one bear.
        int[][] t = board();
        for (int i = 0; i < floes(); i++) {
            t[i][2] = i == 0 ? 0 : units;
        }
        t[c][2] = cu;
        // c must have a neighbour; d is the first direction, in DIR order, that has one.
        int d = 0;
        while (t[c][6 + d] == 0) {
            d++;
        }
        t[t[c][6 + d]][2] = nu;
        return d;
    }

    /** Moves the cursor off the floe under it and back, so that it reads the floe's (changed) units again. */
    static void reselect() throws Exception {
        // The floe under the cursor must have a neighbour, and the way back must lead to it again,
        // which the assert checks.
        int s = sel(), d = 0;
        while (board()[s][6 + d] == 0) {
            d++;
        }
        key(DIR[d]);
        key(DIR[(d + 2) % 4]);
        assertEquals(s, sel());
    }

    /** On a board of the difficulty, the selected floe of 6 penguins takes the last bear floe, of one bear. */
    static void winWithOneAttack(int difficulty) throws Exception {
        toBoard(difficulty);
        // All other floes hold 2 penguins, so the single bear next door is the last bear floe and
        // taking it wins.
        int d = setBoard(2, sel(), 6, -1);
        reselect();
        // '5' picks the floe, and the direction key attacks.
        keys(new int[] {'5', DIR[d]});
        // uiState 3 shows the result dialog.
        waitInt("Level", "uiState", 3);
    }

    /** Plays frame by frame (skipping the animations and reinforcements with the left soft key) until uiState is v on turn turn. */
    static void play(int v, int turn) throws Exception {
        // The turn check keeps an earlier visit to uiState v from counting; 1500 frames bound the
        // wait.
        boolean done = until(1500, () -> {
            int s = getInt("Level", "uiState");
            if (s == v && getInt("Level", "turnCounter") == turn) {
                return true;
            }
            // Only these uiStates offer "Skip", and pressing it shortens the animations and
            // reinforcements.
            if ((s == 5 || s == 11 || s == 12) && "Skip".equals(softKey(0))) {
                pressNow(SOFT_LEFT);
            }
            return false;
        });
        assertTrue("uiState " + getInt("Level", "uiState"), done);
    }

    @Test
    public void difficultyMenuOffersFourLevelsBackLeavesHardGivesBearsMoreFloes() throws Exception {
        startToMenu();
        toDifficultyMenu();
        Object menu = get("Level", "difficultyMenu");
        String[] rows = {"Easy", "Normal", "Hard", "Campaign"};
        for (int i = 0; i < 4; i++) {
            assertEquals(rows[i], menu.getClass().getMethod("getLabel", new Class[] {int.class}).invoke(menu, new Object[] {new Integer(i)}));
        }
        key(SOFT_RIGHT, "Back");
        waitForm(2);
        toDifficultyMenu();
        keys(new int[] {DOWN, DOWN, FIRE}); // Hard
        waitInt("Level", "uiState", 0);
        assertEquals(2, getInt("Level", "difficulty"));
        int bears = 0;
        // Slot 0 is not a floe; on Hard the bears hold more than half of floes 1 and up.
        for (int i = 1; i < floes(); i++) {
            bears += board()[i][2] < 0 ? 1 : 0;
        }
        assertTrue(bears > floes() - 1 - bears);
    }

    @Test
    public void cursorMovesFiveSelectsDirectionAttacksEndTurnReinforcesAndBearsPlay() throws Exception {
        start();
        waitState(18);
        key(SOFT_LEFT, "OK");
        waitForm(1);
        key(SOFT_LEFT, "Yes"); // sound on: the battle music must outlive the battle's sound effect
        waitForm(2);
        toDifficultyMenu();
        key(FIRE); // Easy
        waitInt("Level", "uiState", 0);
        int[][] t = board();
        // s is the selected floe, c its first neighbour and n c's first neighbour; n may be s
        // itself.
        int s = sel(), d0 = 0;
        while (t[s][6 + d0] == 0) {
            d0++;
        }
        int c = t[s][6 + d0], d = 0;
        while (t[c][6 + d] == 0) {
            d++;
        }
        int n = t[c][6 + d];
        t[c][2] = 6;
        t[n][2] = -1;
        key(DIR[d0]); // the cursor moves to c
        assertEquals(c, sel());
        key('5');
        assertTrue(((Boolean) get("Level", "pendingMove")).booleanValue());
        key(DIR[d]); // 6 penguins (6 dice of 1-5) against one bear (one die): always taken
        waitInt("Level", "uiState", 0);
        // 6 = 1 left behind + 5 moved in.
        assertEquals(1, t[c][2]);
        assertEquals(5, t[n][2]);
        frames(5); // the cursor stays where it was (no direction left latched)
        assertEquals(c, sel());
        waitInt("Sound", "playing", BATTLE);

        int before = 0, after = 0;
        for (int i = 1; i < floes(); i++) {
            // Bear floes hold negative counts; max(…, 0) counts penguins only.
            before += Math.max(t[i][2], 0);
        }
        key(SOFT_LEFT, "End turn");
        // Reinforcements come at the end of our turn, so uiState 4 on turn 1 must show more
        // penguins.
        play(4, 1);
        for (int i = 1; i < floes(); i++) {
            after += Math.max(t[i][2], 0);
        }
        assertTrue(after > before);
        play(0, 2); // the bears' turn, then ours again
    }

    @Test
    public void wrongMovesExplainThemselves() throws Exception {
        toBoard(0);
        int c = sel();
        board()[c][2] = -3;
        key('5');
        assertEquals(text(129), message()); // a bear floe
        board()[c][2] = 1;
        key('5');
        assertEquals(text(131), message()); // a lone penguin
        // Every floe holds a penguin, so no bear is next to c.
        setBoard(1, c, 3, 1); // nobody next to it but penguins
        key('5');
        assertEquals(text(130), message());
        assertFalse(((Boolean) get("Level", "pendingMove")).booleanValue());

        // c holds 2 penguins, one attack's worth; the other floes hold 1 and cannot attack.
        int d = setBoard(1, c, 2, -1); // one attack left; another bear floe far away
        int far = 1;
        // Starts at 1, past slot 0, and skips c and its four neighbours.
        while (far == c || far == board()[c][6] || far == board()[c][7] || far == board()[c][8] || far == board()[c][9]) {
            far++;
        }
        // A second bear floe keeps the attack below from winning the game.
        board()[far][2] = -1;
        reselect();
        key('5');
        // (d + 1) % 4 and (d + 3) % 4 are the two sideways directions, whose floes hold penguins.
        key(DIR[(d + 1) % 4]); // no bear there: refused
        key(DIR[(d + 3) % 4]);
        assertEquals(0, getInt("Level", "uiState"));
        // After the attack c keeps 1 penguin, so no floe can attack and messageState 7 shows text
        // 124.
        key(DIR[d]); // won or lost, no floe of two penguins is left
        waitInt("Level", "messageState", 7);
        assertEquals(text(124), message());
    }

    @Test
    public void takingEveryFloeWinsLosingEveryFloeLoses() throws Exception {
        winWithOneAttack(0);
        assertEquals(text(120), result());
        key(FIRE);
        waitForm(2);

        ((boolean[]) get("DCTuxedo", "shownTips"))[32] = true; // a player who knows End turn
        toDifficultyMenu();
        key(FIRE);
        waitInt("Level", "uiState", 0);
        int c = sel(), most = 0;
        for (int i = 1; i < floes(); i++) { // the floe with the most neighbours: the surest loss
            int k = 0;
            for (int j = 6; j < 10; j++) {
                k += board()[i][j] != 0 ? 1 : 0;
            }
            if (k > most) {
                most = k;
                c = i;
            }
        }
        // Every floe holds 6 bears except c, which holds one penguin.
        setBoard(-6, c, 1, -6);
        key(SOFT_LEFT, "End turn"); // our one floe gets a penguin, then the bears take it
        // uiState 8 on turn 1 is the lost dialog, shown after the bears' first turn.
        play(8, 1);
        assertEquals(text(121), result());
        key(SOFT_LEFT, "OK");
        waitForm(2);
    }

    @Test
    public void campaignGoesOnWithFewerPenguinFloes() throws Exception {
        winWithOneAttack(3);
        assertEquals("You won round 1!", result());
        key(FIRE);
        waitInt("Level", "roundNumber", 1);
        assertEquals(0, getInt("Level", "uiState"));
        assertEquals(1004, state());
        int penguins = 0;
        for (int i = 0; i < floes(); i++) {
            penguins += board()[i][2] > 0 ? 1 : 0;
        }
        // floes() counts slot 0; e.g. 21 gives 21 * 65 / 100 = 13 with integer division, minus 1 =
        // 12 penguin floes.
        assertEquals(floes() * 65 / 100 - 1, penguins);
        // Three units per floe, with slot 0 counted among the bears: 21 floes and 12 penguin floes
        // give "bears = 27 penguins = 36".
        assertEquals("bears = " + (floes() - penguins) * 3 + " penguins = " + penguins * 3, get("Config", "text"));
    }

    @Test
    public void menuQuitAsksNoStaysYesLeaves() throws Exception {
        toBoard(0);
        key(SOFT_RIGHT, "Menu");
        waitForm(4);
        key(SOFT_RIGHT, "Quit");
        // Form 25 is the quit question; No goes back to the pause menu, form 4.
        waitForm(25);
        key(SOFT_RIGHT, "No");
        waitForm(4);
        key(FIRE); // Continue
        waitState(1004);
        assertEquals(0, getInt("Level", "uiState"));
        key(SOFT_RIGHT, "Menu");
        waitForm(4);
        key(SOFT_RIGHT, "Quit");
        waitForm(25);
        key(SOFT_LEFT, "Yes");
        waitForm(2);
    }
}
