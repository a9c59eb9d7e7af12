/*
 * Checks that interrupting a started BackgroundHelper thread makes it end: the test waits up to 5
 * seconds in join and then expects the thread to be dead.
 */
package cc.catalysts.cp.android.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BackgroundHelperTest {

    @Test
    public void anInterruptFromItsOwnerEndsTheThread() throws Exception {
        BackgroundHelper helper = new BackgroundHelper(2);
        helper.start();
        helper.interrupt();
        helper.join(5000);
        assertFalse(helper.isAlive());
    }
}
