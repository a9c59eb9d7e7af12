/*
 * Creates three version folders under the cache's export directory, two for issuer 1 and one for
 * issuer 12. checkMaxVersionDirectory must return the highest version for each issuer and leave
 * the other issuer's folders alone.
 */
package cc.catalysts.eeuro.android.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The downloaded data folders in the cache, export{issuerId}_{version}. */
@RunWith(RobolectricTestRunner.class)
public class AppDataUtilsTest {

    @Test
    public void eachIssuerCountsAndCleansOnlyItsOwnFolders() {
        Context context = RuntimeEnvironment.getApplication();
        File export = new File(context.getCacheDir(), "export");
        for (String name : new String[]{"export1_2", "export1_3", "export12_5"}) {
            assertTrue(new File(export, name).mkdirs());
        }
        // Issuer 1 has versions 2 and 3, so the result is 3. The folder export12_5 must survive
        // that call even though its name also begins with export1.
        assertEquals(3L, (long) AppDataUtils.checkMaxVersionDirectory(context, 1));
        assertTrue(new File(export, "export12_5").isDirectory());
        // Issuer 12 gives 5, and issuer 1's newest folder must still exist after that call.
        assertEquals(5L, (long) AppDataUtils.checkMaxVersionDirectory(context, 12));
        assertTrue(new File(export, "export1_3").isDirectory());
    }
}
