/*
 * Drives the running game with simulated key presses and checks the high-score table, the trial
 * prompt, the More games link pages and the Tell a friend message flow. It reads and writes the
 * game's fields through reflection. Each test begins at the main menu from startToMenu and steps
 * through forms and states, waiting on each before the next key. The helpers here fetch forms from
 * DCTuxedo's forms array, call one-int methods on them, read display text by id and poll
 * conditions with a fifteen-second limit. forgetRecords runs before every test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** High scores, the upsell (trial) screen, "More games" and "Tell a friend", played from the start. */
public class ScoresAndLinksTest extends GameDriver {

    @Before
    public void newPlayer() {
        forgetRecords();
    }


    /**
     * Only fields declared on the object's own class are found; one inherited from a superclass
     * makes getDeclaredField throw NoSuchFieldException. setAccessible lets private fields be read
     * too.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Index 2 is the main menu that pick steps through, and 22 is the About form. An index past
     * the array's end throws ArrayIndexOutOfBoundsException.
     */
    private static Object form(int n) throws Exception {
        return ((Object[]) get("DCTuxedo", "forms"))[n];
    }

    /**
     * The lookup matches a public method taking a primitive int exactly. One declared with an
     * Integer parameter would not be found.
     */
    private static Object invoke(Object o, String method, int arg) throws Exception {
        return o.getClass().getMethod(method, int.class).invoke(o, arg);
    }

    /**
     * getText is called with a null receiver, so it must be static. The tests compare menu labels
     * against these text ids rather than literal strings.
     */
    private static String text(int id) throws Exception {
        return (String) cls("Platform").getMethod("getText", int.class).invoke(null, id);
    }

    /** Moves the main menu's cursor down to the row and picks it. */
    private static void pick(int row) throws Exception {
        Object menu = form(2);
        // The Integer is unboxed before the != test, so values are compared, not references. The
        // loop has no time limit, unlike waitUntil, so a row the menu never reaches keeps it
        // pressing DOWN.
        while (((Integer) menu.getClass().getMethod("getSelected").invoke(menu)) != row) {
            key(DOWN);
        }
        key(FIRE);
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Polls every 40 ms. The assertion fails the test on the first check after 15000 ms
        // instead of letting it hang.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("waited too long", System.currentTimeMillis() < end);
            Thread.sleep(40);
        }
    }

    /** Waits for the phone-number Form, types the number and gives the command as the host does. */
    private static void answerForm(String number, String command) throws Exception {
        // The Form appears some time after the soft key that asks for it, so the wait comes before
        // reading getCurrent.
        waitUntil(() -> display.getCurrent() instanceof Form);
        Form f = (Form) display.getCurrent();
        ((TextField) f.get(0)).setString(number);
        // The Command passed is the object SmsSender holds in the named field (sendCommand or
        // cancelCommand), not a newly built one.
        display.commandAction((Command) get("SmsSender", command), f);
    }

    /** Waits until Tell a friend shows its page n (its soft keys are then live). */
    private static void smsPage(int n) throws Exception {
        waitInt("SmsSender", "state", n);
        // Reaching the state is not enough: the test also waits until the current screen is
        // screens[n] by identity, and only then presses soft keys.
        waitUntil(() -> get("SmsSender", "current") == ((Object[]) get("SmsSender", "screens"))[n]);
    }

    @Test
    public void highScoresShowTheFinishedLevelsTotalAfterARestart() throws Exception {
        startToMenu();
        // Row 4 carries the label with text id 142, and it is the row pick(4) opens later to show
        // the scoreboard.
        assertEquals(text(142), invoke(form(2), "getLabel", 4));
        keys(new int[] {50, 54, 56, 50, 55, 50, 56, 52, 50}); // the cheat, to finish a level at once
        waitForm(9);
        key(SOFT_RIGHT, "Back");
        waitForm(2);
        pick(1); // Play
        waitState(18);
        key(FIRE);
        waitState(3);
        key(FIRE);
        waitState(13);
        key(RIGHT); // walk to the first level
        waitInt("DCTuxedo", "currentNode", 1);
        waitInt("DCTuxedo", "moveDir", -1);
        key(FIRE);
        waitState(1002);
        waitInt("LevelController", "state", 1);
        key(42); // '*': every bear down
        waitInt("LevelController", "state", 3);
        set("DCTuxedo", "cheatActivated", Boolean.FALSE); // the cheat keeps no score; this win is to count
        key(FIRE);
        waitState(13);
        // The expected total is the sum of every entry in levelScores after the one counted win.
        // It must be above zero, or the scoreboard check after the restart would prove nothing.
        int[] levels = (int[]) get("DCTuxedo", "levelScores");
        int total = 0;
        for (int i = 0; i < levels.length; i++) {
            total += levels[i];
        }
        assertTrue(total > 0);

        startToMenu(); // the game closed and started again
        pick(4);
        waitState(15);
        Object board = get("DCTuxedo", "scoreboard");
        // After the restart the board holds exactly one entry: that summed total, in first place.
        assertEquals(1, field(board, "count"));
        assertEquals(total, ((int[]) field(board, "scores"))[0]);
        key(SOFT_RIGHT, "Back");
        waitForm(2);
    }

    @Test
    public void theTableKeepsTheBestFirstAndDropsTheLowestWhenFull() throws Exception {
        startToMenu();
        Object board = get("DCTuxedo", "scoreboard");
        java.lang.reflect.Method record = board.getClass().getMethod("record", int.class, int[].class, String.class);
        // Six totals go into a table that keeps five. Sorted highest first, the 10 is pushed out,
        // leaving 60, 50, 40, 30, 20.
        int[] totals = {30, 50, 10, 40, 20, 60};
        for (int i = 0; i < totals.length; i++) {
            record.invoke(board, 0, new int[] {totals[i]}, "");
        }
        record.invoke(board, -1, new int[] {99}, ""); // one game's score is not a kept total
        assertArrayEquals(new int[] {60, 50, 40, 30, 20}, (int[]) field(board, "scores"));
        assertEquals(5, field(board, "count"));
    }

    @Test
    public void theUpsellShowsAtStartBeforePlayAndFromItsRow() throws Exception {
        startToMenu(); // dismisses the prompt shown at start
        Object trial = get("DCTuxedo", "saveMenu");
        // Row 0 of the main menu is labelled with the trial screen's title while the game is
        // unpaid.
        assertEquals(trial.getClass().getMethod("getTitle").invoke(trial), invoke(form(2), "getLabel", 0));
        pick(0);
        waitState(18);
        key(FIRE);
        waitForm(2);
        pick(8); // About
        waitForm(22);
        assertEquals(text(24), invoke(form(22), "getLabel", 0));
        key(SOFT_RIGHT, "Back");
        waitForm(2);
        pick(1); // Play
        waitState(18);
        // From Play the prompt is left with OK and the game goes on to state 3. From the upsell
        // row, FIRE led back to the menu form instead.
        key(SOFT_LEFT, "OK");
        waitState(3); // went on to the game
    }

    @Test
    public void aPaidGameGoesStraightToPlay() throws Exception {
        startToMenu();
        // setPaid sets a static flag that would outlive this test. The finally block sets it back
        // even when the assertion fails.
        cls("TrialScreen").getMethod("setPaid", boolean.class).invoke(null, Boolean.TRUE);
        try {
            pick(1);
            // Waiting for either state means a prompt that wrongly appears (18) ends the wait at
            // once and fails the assertion, rather than running into the time limit.
            waitUntil(() -> state() == 3 || state() == 18);
            assertEquals(3, state());
        } finally {
            cls("TrialScreen").getMethod("setPaid", boolean.class).invoke(null, Boolean.FALSE);
        }
    }

    @Test
    public void moreGamesTurnsPagesOpensTheLinkAndGoesBack() throws Exception {
        startToMenu();
        pick(6);
        waitState(16);
        // The link page object is set after the state change, so the test waits for
        // LinkMenu.current before pressing keys.
        waitUntil(() -> get("LinkMenu", "current") != null);
        key(LEFT); // wraps around to the last page: "nolink"
        assertEquals(2, getInt("LinkMenu", "index"));
        key(SOFT_LEFT, "Go");
        // Go on a page with no link leaves the index negative while its message shows, here -2
        // from page 2. OK then restores it.
        assertEquals(-2, getInt("LinkMenu", "index"));
        key(SOFT_LEFT, "OK"); // back to its page
        assertEquals(2, getInt("LinkMenu", "index"));
        key(RIGHT);
        key(RIGHT);
        // Two RIGHT presses from page 2 wrap past the end: 2, then 0, then 1.
        assertEquals(1, getInt("LinkMenu", "index"));
        key(SOFT_LEFT, "Go"); // the host is asked to open the link
        waitForm(2);
        assertEquals("http://localhost/games?id=2&aid=APP_ID&clk=0&car=demo&lng=en", get("LinkMenu", "url"));
        pick(6);
        waitState(16);
        waitUntil(() -> get("LinkMenu", "current") != null);
        key(SOFT_RIGHT, "Back");
        waitForm(2);
    }

    @Test
    public void tellAFriendSendsTheMessageToTheNumber() throws Exception {
        startToMenu();
        pick(7);
        waitState(14);
        smsPage(0);
        key(SOFT_LEFT, "OK");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for an autoflushing buffer so the sent message can be read back.
        // The finally block restores the real stream even if a wait fails.
        System.setOut(new PrintStream(printed, true));
        try {
            answerForm("5551234", "sendCommand");
            smsPage(3);
        } finally {
            System.setOut(out);
        }
        // The output must contain the number, a colon and a space, then the text with id 26. The
        // whole printed output serves as the failure message.
        assertTrue(printed.toString(), printed.toString().indexOf("5551234: " + text(26)) >= 0);
        key(SOFT_LEFT, "OK"); // on "sent"
        waitForm(2);
    }

    @Test
    public void tellAFriendAsksAgainForAnEmptyNumberAndCancelGoesToTheMenu() throws Exception {
        startToMenu();
        pick(7);
        waitState(14);
        smsPage(0);
        key(SOFT_LEFT, "OK");
        answerForm("", "sendCommand");
        // An empty number leads to page 5 instead of page 3, the page reached after a real number
        // was sent.
        smsPage(5); // "please enter a number"
        key(SOFT_LEFT, "OK");
        // Cancel on the repeated form goes straight back to the main menu.
        answerForm("", "cancelCommand"); // the form again
        waitForm(2);
        pick(7);
        waitState(14);
        smsPage(0);
        key(SOFT_RIGHT, "Back"); // on the question
        waitForm(2);
    }
}
