/*
 * Drives the SDK end to end as a host app would, inside one Robolectric test that main() runs
 * through JUnitCore and turns into an exit code. The test starts a local update server over a
 * package folder and points env mode 9 at it. It then initialises APKCare with two packages and
 * waits for an update, enters the demo activity through CareBridge, binds the demo service, fires
 * the scheduled heartbeat alarm and closes the plug-in. Each step blocks in await(), which
 * advances the main looper so SDK posts there run, and polls the volatile flags that the SDK
 * callbacks set.
 */
package com.draveto.sdk.care.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.api.bridge.CareBridge;
import com.draveto.sdk.care.api.config.CareConfig;
import com.draveto.sdk.care.api.config.CareZip;
import com.draveto.sdk.care.api.enter.CareEnter;
import com.draveto.sdk.care.api.listener.ICareListener;
import com.draveto.sdk.care.dynamic.runtime.PluginDefaultContainerActivity;
import com.draveto.sdk.care.manager.network.CareNetworkConfig;
import com.draveto.sdk.care.server.CareUpdateServer;
import com.tencent.shadow.core.loader.managers.ComponentManager;
import com.tencent.shadow.dynamic.host.EnterCallback;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host app, run once under Robolectric (Android) with the Shadow stand-in and the update
 * server stand-in on 127.0.0.1. It does what a host app does with the SDK and prints what it gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Plug-in class names inside demo.zip: the activity goes into the enter request and the
     * service into the bind bundle.
     */
    private static final String DEMO_ACTIVITY = "com.draveto.sdk.care.demo.DemoActivity";
    private static final String DEMO_SERVICE = "com.draveto.sdk.care.demo.DemoService";

    /**
     * Set from SDK callbacks, which may run on threads other than the test body, and read by
     * await() polls; volatile makes those writes visible to the polling thread.
     */
    private volatile boolean mUpdated;
    private volatile boolean mServiceConnected;
    private volatile boolean mEntered;

    /**
     * Runs this class's single test without a build tool; each failure's stack trace is printed,
     * and the process exits with 1 on any failure, otherwise 0.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The system property "care.packages" must name the folder the server serves; if it is
        // unset, new File(null) throws NullPointerException.
        CareUpdateServer server = new CareUpdateServer(new File(System.getProperty("care.packages")), 30);
        // Env mode 9 is mapped to the local server's URL, so setEnvMode(9) below makes the SDK
        // talk to it.
        CareNetworkConfig.URL_MAP.put(9, server.getBaseUrl());
        final Application app = RuntimeEnvironment.getApplication();
        // demo gets a plug-in process service, while res is a resource package with none; the
        // login fields are what heartbeats report.
        CareConfig config = new CareConfig()
                .addCareZip(new CareZip("demo", "demo.zip", "com.draveto.sdk.care.example.PluginProcessService"))
                .addCareZip(new CareZip("res", "res.zip", null))
                .setEnvMode(9)
                .setAppCode("example")
                .setLogin("pin", "example-user", "driver", "1");
        // Plug-in activities with no entry of their own in this map start in
        // PluginDefaultContainerActivity.
        APKCare.getInstance().setLaunchConfig(Collections.singletonMap("default", PluginDefaultContainerActivity.class.getName()));
        // init copies the bundled apks and starts the manager; these callbacks only print, except
        // update success, which ends the first wait.
        APKCare.getInstance().init(app, config, new ICareListener() {
            @Override
            public void onPluginZipFileReady(String id, boolean ready) {
                print("zip file ready: " + id + " " + ready);
            }

            @Override
            public void onPluginHasNewVersion(String id, int versionCode, String versionName) {
                print("new version: " + id + " " + versionName + " (" + versionCode + ")");
            }

            @Override
            public void onPluginUpdateSuccess(String id, int versionCode, String versionName) {
                print("update success: " + id + " " + versionName + " (" + versionCode + ")");
                mUpdated = true;
            }

            @Override
            public void onPluginUpdateFailure(String id, int versionCode, String versionName) {
                print("update failure: " + id + " " + versionName + " (" + versionCode + ")");
            }

            @Override
            public void onPluginDegradeSuccess(String id, int versionCode, String versionName) {
                print("degrade success: " + id + " " + versionName);
            }

            @Override
            public void onPluginDegradeFailure(String id, int versionCode, String versionName) {
                print("degrade failure: " + id + " " + versionName);
            }
        });
        // Waits for any one successful update; a single success releases it, so the ready line
        // below may still show false for a package.
        await(() -> mUpdated);
        CareZip demo = APKCare.getInstance().getPlugin("demo");
        print("ready: demo=" + APKCare.getInstance().isReady("demo") + ", res=" + APKCare.getInstance().isReady("res")
                + "; demo installed: " + demo.getConfig().getVersionName() + " (" + demo.getConfig().getVersionCode() + ")");

        // 302 is the enter type handed to the manager side through CareBridge; if nothing has
        // registered with CareBridge yet, the call is dropped and the next wait times out.
        CareBridge.call("enter", new CareEnter(app, 302L, "demo", DEMO_ACTIVITY, null, new EnterCallback() {
            @Override
            public void onShowLoadingView() {
                print("enter: show loading view");
            }

            @Override
            public void onCloseLoadingView() {
                print("enter: close loading view");
                // Closing the loading view is what marks the enter step done; onEnterComplete
                // alone does not release the wait.
                mEntered = true;
            }

            @Override
            public void onEnterComplete() {
                print("enter: complete");
            }
        }));
        // Robolectric records activity starts on the application instead of launching them; peek
        // leaves the intent queued, and getNext below takes it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent container = shadowOf(app).getNextStartedActivity();
        // The container intent carries the real plug-in class and its part key as ComponentManager
        // extras.
        print("started " + container.getComponent().getClassName() + " carrying plug-in "
                + container.getStringExtra(ComponentManager.EXTRA_PLUGIN_CLASS_NAME)
                + " (part " + container.getStringExtra(ComponentManager.EXTRA_PART_KEY) + ")");
        await(() -> mEntered);
        // Builds the container activity from the recorded intent and drives it through create,
        // start and resume with setup().
        print("container screen opened: " + Robolectric.buildActivity(PluginDefaultContainerActivity.class, container)
                .setup().get().getClass().getSimpleName()
                + "; plug-in package " + demo.getPackageInfo().packageName + " " + demo.getPackageInfo().versionName);

        // Bind parameters are passed by string key: the part key, the zip path and the service
        // class.
        Bundle bundle = new Bundle();
        bundle.putString("KEY_PLUGIN_PART_KEY", "demo");
        bundle.putString("KEY_PLUGIN_ZIP_PATH", demo.getPath());
        bundle.putString("KEY_PLUGIN_CLASSNAME", DEMO_SERVICE);
        demo.getPluginManager().bind(app, 304L, bundle, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Reports whether the connection callback arrived on the main thread.
                print("service connected on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
                mServiceConnected = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                print("service disconnected");
            }
        });
        await(() -> mServiceConnected);

        // The count is taken before firing, so the wait below needs at least one new heartbeat.
        final int heartbeats = server.getHeartbeatCount();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sends the PendingIntent of the next scheduled alarm at once instead of waiting for its
        // time; this throws NullPointerException if nothing was scheduled.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        await(() -> server.getHeartbeatCount() > heartbeats);
        print("heart alarm fired: heartbeats " + heartbeats + " -> " + server.getHeartbeatCount());

        // State comes from the "state_demo" preference and is 0 if it was never set.
        print("plug-in state before close: " + APKCare.getInstance().getPluginState("demo"));
        // closePlugin sends type 401 to the demo package's manager; the next line prints the state
        // afterwards.
        APKCare.getInstance().closePlugin("demo");
        print("plug-in state after close: " + APKCare.getInstance().getPluginState("demo"));
        server.stop();
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Polls up to 2000 rounds, each advancing the main looper by 10 ms and sleeping 10 ms of real
     * time, so it gives up after about 20 s. The sleep lets SDK worker threads progress, and the
     * idle runs what they post to the main looper.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            // The main looper's clock follows the time waited, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Checks once more after the loop, since the last round's idle may have satisfied the
        // condition; otherwise it throws.
        if (!condition.call()) {
            throw new IllegalStateException("the SDK did not answer in time");
        }
    }
}
