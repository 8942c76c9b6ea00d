/*
 * Tests the SDK's own update cycle against a mock web server: the startup run (101), the check
 * before entering (102), the heartbeat alarm, trimming of history zips by free space, the heart
 * interval taken from the answer, and clearing of zips that do not support the host version. Each
 * check posts a heartbeat, so request counts and recorded bodies show how many checks and retries
 * ran.
 */
package com.draveto.sdk.care.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import com.draveto.sdk.care.CareTestBase;
import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.base.storage.CareStorage;

import java.io.File;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class CareManagerTest extends CareTestBase {

    // SDK start (101) from APKCare.init.
    @Test
    public void startInstallsZipsSetsHeartAndChecksForUpdates() throws Exception {
        start(answer("[]"));
        // Startup reports readiness for each configured zip, plug-in "demo" and resource "res".
        assertTrue(events.contains("ready demo true"));
        assertTrue(events.contains("ready res true"));
        assertEquals(1, APKCare.getInstance().getConfig().getCareZip("demo").getConfig().getVersionCode());
        assertNotNull(APKCare.getInstance().getPlugin("demo").getPluginManager());
        final CareStorage storage = APKCare.getInstance().getStorage();
        // Copying demo into history and unpacking res finish asynchronously after start.
        await(() -> new File(storage.getHistoryPluginZipPath("demo", 1, "1.0.1")).exists()
                && new File(storage.getResourceUnpackedPath("res", 1, "1.0.1"), "banner.txt").exists());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Start schedules the heartbeat alarm with AlarmManager.
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());

        RecordedRequest request = server.takeRequest();
        assertEquals("/version/heartbeat", request.getPath());
        // The heartbeat body is a JSON array; its first element carries the host version code,
        // login user and the plug-in list.
        JSONObject body = new JSONArray(request.getBody().readUtf8()).getJSONObject(0);
        assertEquals(20147, body.getInt("appVersionCode"));
        assertEquals("tester", body.getString("loginUser"));
        assertEquals("demo", body.getJSONArray("pluginInfoList").getJSONObject(0).getString("pluginCode"));
    }

    // Check before entering (102): the callback completes and closes once on a good answer,
    // and once more after 3 failed tries.
    @Test
    public void checkBeforeEnterCompletesOnGoodAnswerAndAfterThreeFailedTries() throws Exception {
        start(answer("[]"));
        awaitCheckDone();
        server.enqueue(answer("[]"));
        events.clear();
        APKCare.getInstance().getPlugin("demo").getPluginManager().enter(app, 102L, new Bundle(), callback());
        await(() -> events.contains("close"));
        assertEquals(Arrays.asList("show", "complete", "close"), events);
        // Two requests: the heartbeat from start and the one from this check.
        assertEquals(2, server.getRequestCount());

        for (int i = 0; i < 3; i++) {
            // Three 500 answers make every try fail; the callback still ends with complete and
            // close.
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        events.clear();
        APKCare.getInstance().getPlugin("demo").getPluginManager().enter(app, 102L, new Bundle(), callback());
        await(() -> events.contains("close"));
        assertEquals(Arrays.asList("show", "complete", "close"), events);
        // 2 earlier requests plus 3 failed tries gives 5, so the check stops after three tries.
        assertEquals(5, server.getRequestCount());
    }

    // The alarm HeartUtil set fires CareHeartReceiver, which checks for updates.
    @Test
    public void heartAlarmSendsHeartbeat() throws Exception {
        start(answer("[]"));
        awaitCheckDone();
        server.enqueue(answer("[]"));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm's PendingIntent stands in for the alarm firing.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        await(() -> server.getRequestCount() == 2);
        // The first request is start's heartbeat, and the alarm's heartbeat is the second.
        server.takeRequest();
        assertEquals("/version/heartbeat", server.takeRequest().getPath());
    }

    // More than 3 history zips are cut to 3, and to 1 under 2 GiB free.
    @Test
    public void storageCheckCutsHistory() throws Exception {
        start(answer("[]"));
        CareStorage storage = APKCare.getInstance().getStorage();
        await(() -> new File(storage.getHistoryPluginZipPath("demo", 1, "1.0.1")).exists());
        // History zips for versions 2 to 5 are written next to version 1, giving five in all, each
        // with a matching config.
        for (int v = 2; v <= 5; v++) {
            writeZip(new File(storage.getHistoryPluginZipPath("demo", v, "1.0." + v)),
                    "{\"versionCode\":" + v + ",\"versionName\":\"1.0." + v + "\"}");
        }
        // ShadowStatFs blocks are 4096 bytes: 1,000,000 free blocks is about 4 GB, above 2 GiB, so
        // the five zips are cut to the three newest (3, 4, 5).
        ShadowStatFs.registerStats(storage.getRootDirPath(), 2000000, 1000000, 1000000);
        check(answer("[]"));
        assertArrayEquals(new String[]{"3_1.0.3.zip", "4_1.0.4.zip", "5_1.0.5.zip"}, historyOf("demo"));
        // 1000 free blocks is about 4 MB, under 2 GiB, so history is cut to the newest zip only.
        ShadowStatFs.registerStats(storage.getRootDirPath(), 2000000, 1000, 1000);
        check(answer("[]"));
        assertArrayEquals(new String[]{"5_1.0.5.zip"}, historyOf("demo"));
    }

    // The answer's intervalTime sets the heart interval, below 5 is ignored, read as at least 10.
    @Test
    public void heartIntervalFollowsAnswer() throws Exception {
        start(answer("[]"));
        awaitCheckDone();
        // 15 is the interval in place after start's answer, which has no intervalTime.
        assertEquals(15, CareManager.getInstance().getHeartInterval());
        check(new MockResponse().setBody("{\"code\":1,\"intervalTime\":3,\"data\":[]}"));
        assertEquals(15, CareManager.getInstance().getHeartInterval());
        // An intervalTime of 7 is at least 5 so it is taken, but it is raised to 10.
        check(new MockResponse().setBody("{\"code\":1,\"intervalTime\":7,\"data\":[]}"));
        assertEquals(10, CareManager.getInstance().getHeartInterval());
    }

    // A zip that does not support the host version is cleared and not ready.
    @Test
    public void startClearsZipNotSupportingHost() throws Exception {
        // A host version code of 1 is not in the zip's supported list, so startup reports it not
        // ready and deletes the current copy.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(1);
        start(answer("[]"));
        assertTrue(events.contains("ready demo false"));
        assertFalse(APKCare.getInstance().isReady("demo"));
        assertFalse(new File(APKCare.getInstance().getStorage().getCurrentPluginPath("demo")).exists());
    }

    private static String[] historyOf(String id) {
        // Version 0 and "" only serve to find the history directory; the list is sorted because
        // File.list gives no order.
        String[] names = new File(APKCare.getInstance().getStorage().getHistoryPluginZipPath(id, 0, "")).getParentFile().list();
        Arrays.sort(names);
        return names;
    }
}
