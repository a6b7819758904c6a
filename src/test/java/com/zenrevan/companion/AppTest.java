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
        host.post("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"Scanner\",\"methodName\":\"info\",\"options\":{}}");
        JSONObject reply = Host.reply("1");
        assertEquals(true, reply.getBoolean("success"));
        assertEquals(false, reply.getJSONObject("data").getBoolean("training"));
    }
}
