/*
 * Tests how the host hears from a running plug-in: the crash handler's report and close, error
 * messages, and restart requests sent through CareBasic.onPluginCallHost. A recording default
 * handler is installed before each test so the test can see whether CareUncaughtExceptionHandler
 * passes the crash on. The original handler is restored afterwards.
 */
package com.draveto.sdk.care.manager.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.draveto.sdk.care.CareTestBase;
import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.base.CareBasic;
import com.draveto.sdk.care.base.messenger.ICareMessengerCallback;
import com.tencent.shadow.core.runtime.CareUncaughtExceptionHandler;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CareManagerMessengerTest extends CareTestBase {

    /**
     * Thread-safe list because the default handler may be called from a thread other than the
     * test's.
     */
    private final List<Throwable> defaultHandled = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void setDefaultHandler() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        // Records each throwable instead of letting it end the test runner.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                defaultHandled.add(e);
            }
        });
    }

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    // The plug-in application starts (301): its crash hook connects and the host marks it running.
    private void startPlugin() throws Exception {
        // Three empty answers are queued for start's heartbeat and later checks; start's request
        // is taken at once so later takeRequest calls see only what came after.
        start(answer("[]"), answer("[]"), answer("[]"));
        server.takeRequest();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_PLUGIN_PART_KEY", "demo");
        bundle.putString("KEY_PLUGIN_ZIP_PATH", APKCare.getInstance().getPlugin("demo").getPath());
        // Entry 301 with the part key and zip path, with no callback, starts the plug-in
        // application; state 3 marks it running.
        APKCare.getInstance().getPlugin("demo").getPluginManager().enter(app, 301L, bundle, null);
        await(() -> APKCare.getInstance().getPluginState("demo") == 3);
    }

    // Start → state 3; a crash → error recorded and reported, state 4, closed, then the default handler.
    @Test
    public void pluginCrashIsRecordedReportedAndClosedBeforeTheDefaultHandler() throws Exception {
        startPlugin();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CareUncaughtExceptionHandler);
        IllegalStateException crash = new IllegalStateException("boom");

        // The handler is called directly on the test thread instead of throwing, and it reaches
        // the recorded default handler asynchronously.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        await(() -> !defaultHandled.isEmpty());

        assertEquals(crash, defaultHandled.get(0));
        assertEquals(4, APKCare.getInstance().getPluginState("demo"));
        // The crash is also logged under tag JDMA with the configured login user.
        assertTrue(ShadowLog.getLogsForTag("JDMA").toString().contains("event_id=Care-onPluginCrash, pin=tester"));
        JSONArray errors = new JSONArray();
        // Up to three heartbeats are read, each waiting up to 5 s, stopping at the first whose
        // runtimeErrors is not empty; a timeout returns null and fails the test.
        for (int i = 0; i < 3 && errors.length() == 0; i++) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            errors = new JSONArray(request.getBody().readUtf8()).getJSONObject(0).getJSONArray("runtimeErrors");
        }
        // Runtime errors are grouped by part key, and each one records the exception's class name
        // and message.
        JSONObject error = errors.getJSONObject(0).getJSONArray("demo").getJSONObject(0);
        assertEquals(IllegalStateException.class.getName(), error.getString("className"));
        assertEquals("boom", error.getString("message"));
    }

    // An error message that carries no error still marks the plug-in exited.
    @Test
    public void errorMessageWithoutErrorStillClosesPlugin() throws Exception {
        startPlugin();
        HashMap<String, Object> values = new HashMap<>();
        values.put("partKey", "demo");
        // The values hold only the part key and no error, and no callback is given; the host still
        // sets state 4.
        CareBasic.onPluginCallHost("onPluginError", values, null);
        await(() -> APKCare.getInstance().getPluginState("demo") == 4);
    }

    // A restart request answers 0 (started) then 1 (entered); an unknown plug-in answers -1.
    @Test
    public void restartRequestAnswersStatesBack() throws Exception {
        startPlugin();
        final List<Object> states = new CopyOnWriteArrayList<>();
        // Collects the "state" of each answer; answers with no result are skipped.
        ICareMessengerCallback callback = new ICareMessengerCallback() {
            @Override
            public void onFinish(int code, HashMap<String, Object> result) {
                if (result != null) {
                    states.add(result.get("state"));
                }
            }
        };
        HashMap<String, Object> restart = new HashMap<>();
        restart.put("partKey", "demo");
        restart.put("enterName", PLUGIN_ACTIVITY);
        CareBasic.onPluginCallHost("onPluginRestart", restart, callback);
        // Restart answers twice, 0 and then 1, so the test waits for 1 and checks the order.
        await(() -> states.contains(1));
        assertEquals(0, states.get(0));

        states.clear();
        HashMap<String, Object> unknown = new HashMap<>();
        // The map names a plug-in the host does not have, which is answered with -1.
        unknown.put("pluginId", "nobody");
        CareBasic.onPluginCallHost("onPluginRestart", unknown, callback);
        await(() -> states.contains(-1));
    }

    // A crash with no host messenger to hear it still reaches the default handler.
    @Test
    public void crashWithoutHostStillRunsDefaultHandler() throws Exception {
        IllegalStateException crash = new IllegalStateException("alone");
        // Built without startPlugin, so no host connection exists; it wraps the recording handler
        // and must still pass the crash to it.
        new CareUncaughtExceptionHandler(app, "demo", Thread.getDefaultUncaughtExceptionHandler())
                .uncaughtException(Thread.currentThread(), crash);
        await(() -> defaultHandled.contains(crash));
    }
}
