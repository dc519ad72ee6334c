/*
 * Checks that launching MainActivity registers all seven named plugins with the bridge:
 * removeAllListeners, which every Capacitor plugin inherits, succeeds for each name and fails for
 * a name nobody registered.
 */
package com.torlavel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchExposesTheSevenPluginsByName() throws Exception {
        WebPage page = WebPage.launch();
        for (String name : new String[] {"TorlavelWidget", "TorlavelPerms", "TorlavelHotspot",
                "TorlavelAutoConnect", "TorlavelTrack", "TorlavelVoice", "TorlavelCompanion"}) {
            assertTrue(name, page.call(name, "removeAllListeners", "{}").getBoolean("success"));
        }
        assertFalse(page.call("TorlavelMissing", "removeAllListeners", "{}").getBoolean("success"));
    }
}
