import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameDriver {

    @Test
    public void startsToTheMenuAndExitAsksFirst() throws Exception {
        startToMenu();
        key(UP); // the cursor wraps around to Exit, the last row
        key(FIRE);
        waitForm(3);
        key(SOFT_RIGHT, "No");
        waitForm(2);
        key(FIRE);
        waitForm(3);
        key(SOFT_LEFT, "Yes");
        // join returns after 15 s even if the loop still runs; exitPending is the real check.
        loop.join(15000); // the game ends
        assertTrue(canvas.getClass().getField("exitPending").getBoolean(canvas));
    }
}
