/*
 * Checks the inputs for which parseConfig returns null, and the fields it reads from a full
 * config.
 */
package com.draveto.sdk.care.base.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PluginZipTest {

    // A zip whose config.json is missing or broken is not a plug-in; "{}" is one not read yet, version 0.
    @Test
    public void parseConfigRejectsMissingOrBrokenJson() {
        assertNull(PluginZip.Config.parseConfig(null));
        assertNull(PluginZip.Config.parseConfig(""));
        // Truncated JSON makes the JSONObject constructor throw, which parseConfig turns into
        // null.
        assertNull(PluginZip.Config.parseConfig("{\"versionCode\":"));
        PluginZip.Config config = PluginZip.Config.parseConfig(
                "{\"uuid\":\"u\",\"versionCode\":3,\"versionName\":\"1.0.3\",\"hostVersionList\":[7],"
                        + "\"pluginList\":[{\"partKey\":\"demo\",\"apkName\":\"plugin.apk\"}]}");
        assertEquals(3, config.getVersionCode());
        assertEquals(Integer.valueOf(7), config.getHostVersionList().get(0));
        assertEquals("plugin.apk", config.getPluginList().get(0).getApkName());
        // optInt's default gives 0 for the absent versionCode.
        assertEquals(0, PluginZip.Config.parseConfig("{}").getVersionCode());
    }
}
