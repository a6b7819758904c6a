/*
 * Starts the app through Host, then checks that the bridge has both the Scanner and Device plugins
 * and that an "info" call succeeds and reports training as false.
 */
package com.zenrevan.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsWithBothPluginsAndAnswersInfo() throws Exception {
        Host host = new Host();
        assertNotNull(host.activity.getBridge().getPlugin("Scanner"));
        assertNotNull(host.activity.getBridge().getPlugin("Device"));
        JSONObject reply = host.call("info", "{}");
        assertEquals(true, reply.getBoolean("success"));
        assertEquals(false, reply.getJSONObject("data").getBoolean("training"));
    }
}
