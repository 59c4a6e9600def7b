/*
 * Checks, through Start.launch(), that the activity behind the app's launcher entry shows the
 * expected component name in its root view.
 */
package com.evvitix.sclmuseoba;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherEntryStartsTheMNBAChileComponent() throws Exception {
        assertEquals("MNBAChile", Start.launch());
    }
}
