/*
 * Checks that App.getContext() resolves the app_name string to "Jubilar" in a Robolectric run.
 */
package lv.welritor.jubilar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appHoldsTheContextOfItsOwnResources() {
        assertEquals("Jubilar", App.getContext().getString(R.string.app_name));
    }
}
