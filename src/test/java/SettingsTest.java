/*
 * Drives the Options form and checks three things: the volume slider, the sound-effects toggle,
 * and Reset game. It confirms both settings are still in place when Options is reached again, and
 * that Reset game's No keeps saved progress while Yes clears it. MenuTest.newPlayer runs once for
 * the class, not before each test, so settings left by one test can be seen by the next. Each test
 * reaches the menu through MenuTest.toMenu with a chosen answer key, then walks up to Options.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options: the volume slider, sound effects, both kept between runs, and Reset game. */
public class SettingsTest extends GameDriver {

    @BeforeClass
    public static void newPlayer() {
        MenuTest.newPlayer();
    }

    static void toOptions(int soundAnswer) throws Exception {
        MenuTest.toMenu(soundAnswer);
        keys(new int[] {UP, UP, UP, UP, UP, FIRE}); // Options, from Exit upwards
        waitForm(5);
    }

    static boolean sfx() throws Exception {
        return ((Boolean) call("Platform", "isSfxOn")).booleanValue();
    }

    /**
     * Row 3 of the options form holds the volume and row 5 the sound-effects setting, as the
     * checks below pair them.
     */
    static int value(int row) throws Exception {
        Object f = MenuTest.form(5);
        return ((Integer) f.getClass().getMethod("getValue", new Class[] {int.class}).invoke(f, new Object[] {new Integer(row)})).intValue();
    }

    @Test
    public void volumeAndSoundEffectsAreKeptAfterARestart() throws Exception {
        toOptions(SOFT_LEFT);
        // Five LEFT presses pin the slider at 0 whatever it was before, then two RIGHT presses
        // give exactly 2.
        keys(new int[] {LEFT, LEFT, LEFT, LEFT, LEFT, RIGHT, RIGHT}); // volume 2
        key(DOWN);
        // FIRE changes the toggle, and its starting value depends on earlier tests, so it is
        // pressed only when the effects are on.
        if (sfx()) {
            key(FIRE); // sound effects Off
        }
        assertEquals(2, MenuTest.volume());
        assertFalse(sfx());
        key(SOFT_RIGHT, "Back"); // keeps them
        waitForm(2);
        toOptions(SOFT_LEFT);
        assertEquals(2, MenuTest.volume());
        assertFalse(sfx());
        assertEquals(2, value(3));
        assertEquals(0, value(5));
        key(DOWN);
        key(RIGHT); // sound effects On again
        assertTrue(sfx());
    }

    @Test
    public void volumeSliderStopsAtZeroAndFive() throws Exception {
        toOptions(SOFT_LEFT);
        // Six presses reach 5 from any start, and the extra press shows the slider takes no step
        // past it.
        for (int i = 0; i < 6; i++) {
            key(RIGHT);
        }
        assertEquals(5, MenuTest.volume());
        assertEquals(5, value(3));
        waitInt("Sound", "playing", 65549); // the slider's sample tune
        for (int i = 0; i < 6; i++) {
            key(LEFT);
        }
        assertEquals(0, MenuTest.volume());
        assertEquals(0, value(3));
        assertEquals(0, MenuTest.playing());
        key(SOFT_RIGHT, "Back");
        waitForm(2);
        frames(8);
        assertEquals(0, MenuTest.playing()); // no title music at volume 0
    }

    @Test
    public void resetGameNoKeepsProgressYesErasesIt() throws Exception {
        MenuTest.toMenu(SOFT_RIGHT);
        ((byte[]) get("DCTuxedo", "levelStates"))[1] = 4; // a finished first level, as if played
        set("DCTuxedo", "starCount", new Integer(3));
        // Progress is written straight into the fields and saved, so Options sees a finished level
        // without one being played.
        call("DCTuxedo", "saveProgress");
        toOptions(SOFT_RIGHT);
        assertEquals(4, ((byte[]) get("DCTuxedo", "levelStates"))[1]);
        keys(new int[] {DOWN, DOWN, FIRE}); // Reset game
        waitForm(20);
        key(SOFT_RIGHT, "No");
        waitForm(5);
        assertEquals(4, ((byte[]) get("DCTuxedo", "levelStates"))[1]);
        // No returns to Options with the level state and star count unchanged.
        assertEquals(3, getInt("DCTuxedo", "starCount"));
        key(FIRE);
        waitForm(20);
        key(SOFT_LEFT, "Yes");
        waitForm(2);
        assertEquals(0, ((byte[]) get("DCTuxedo", "levelStates"))[1]);
        assertEquals(0, getInt("DCTuxedo", "starCount"));
        // The check is repeated after the menu is entered anew, so the erase holds beyond the
        // Options form.
        MenuTest.toMenu(SOFT_RIGHT);
        assertEquals(0, ((byte[]) get("DCTuxedo", "levelStates"))[1]);
    }
}
