package com.torlavel.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, outside the test run (mvn test -Dtest=StartApp): the launcher opens the app, and the
 * page asks TorlavelAutoConnect for its status through the bridge and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        WebPage page = WebPage.launch();
        System.out.println("TorlavelAutoConnect.status() -> "
                + page.call("TorlavelAutoConnect", "status", "{}").toString(2));
    }
}
