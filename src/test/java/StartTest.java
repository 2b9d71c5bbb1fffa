import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameDriver {

    @Test
    public void startsToTheMenuAndExitAsksFirst() throws Exception {
        startToMenu();
        key(UP); // the cursor wraps around to Exit, the last row
        key(FIRE);
        waitForm(3);
        key(SOFT_RIGHT); // No
        waitForm(2);
        key(FIRE);
        waitForm(3);
        Object canvas = call("BaseCanvas", "getInstance");
        key(SOFT_LEFT); // Yes
        Thread.sleep(300);
        assertTrue(canvas.getClass().getField("exitPending").getBoolean(canvas));
    }
}
