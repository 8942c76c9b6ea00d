package com.draveto.sdk.care.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.draveto.sdk.care.CareTestBase;
import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.base.storage.CareStorage;

import java.io.File;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CareManagerTest extends CareTestBase {

    // Job 1: SDK start (101) from APKCare.init.
    @Test
    public void startInstallsZipsSetsHeartAndChecksForUpdates() throws Exception {
        start(answer("[]"));
        assertTrue(events.contains("ready demo true"));
        assertTrue(events.contains("ready res true"));
        assertEquals(1, APKCare.getInstance().getConfig().getCareZip("demo").getConfig().getVersionCode());
        assertNotNull(APKCare.getInstance().getPlugin("demo").getPluginManager());
        final CareStorage storage = APKCare.getInstance().getStorage();
        await(() -> new File(storage.getHistoryPluginZipPath("demo", 1, "1.0.1")).exists()
                && new File(storage.getResourceUnpackedPath("res", 1, "1.0.1"), "banner.txt").exists());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());

        RecordedRequest request = server.takeRequest();
        assertEquals("/version/heartbeat", request.getPath());
        JSONObject body = new JSONArray(request.getBody().readUtf8()).getJSONObject(0);
        assertEquals(20147, body.getInt("appVersionCode"));
        assertEquals("tester", body.getString("loginUser"));
        assertEquals("demo", body.getJSONArray("pluginInfoList").getJSONObject(0).getString("pluginCode"));
    }
}
