/*
 * Gives each Robolectric test a fresh SDK host. setUpHost clears the SDK's static singletons and
 * messenger registry, starts a MockWebServer, points env mode 9 at it and builds the CareConfig.
 * start() then queues heartbeat answers and runs APKCare init with a listener that writes each
 * callback into events as a short string. Tests drive the main looper through await, which polls a
 * condition; check() and awaitCheckDone use it to wait for CareNetwork's static sIsChecking flag
 * and for an enter callback's "close". tearDownHost waits out any running check and restarts
 * RxJava's schedulers before stopping the server.
 */
package com.draveto.sdk.care;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.api.config.CareConfig;
import com.draveto.sdk.care.api.config.CareZip;
import com.draveto.sdk.care.api.listener.ICareListener;
import com.draveto.sdk.care.base.CareBasic;
import com.draveto.sdk.care.base.messenger.CareMessenger;
import com.draveto.sdk.care.manager.CareManager;
import com.draveto.sdk.care.manager.bridge.CareBridgeImpl;
import com.draveto.sdk.care.manager.network.CareNetwork;
import com.draveto.sdk.care.manager.network.CareNetworkConfig;
import com.tencent.shadow.dynamic.host.EnterCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.reactivex.schedulers.Schedulers;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host app of the tests: the build's host assets (demo.zip, res.zip and the manager, runtime and
 * loader apks), a heartbeat server on loopback under env mode 9, and a listener that records what it hears.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CareTestBase {

    protected static final String PLUGIN_ACTIVITY = "com.draveto.sdk.care.demo.DemoActivity";
    protected static final String PLUGIN_SERVICE = "com.draveto.sdk.care.demo.DemoService";
    protected static final File PACKAGES = new File("target/update-packages");

    /**
     * A CopyOnWriteArrayList lets callbacks add from any thread while the test thread iterates it
     * without ConcurrentModificationException.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected Application app;
    protected MockWebServer server;
    protected CareConfig config;

    @Before
    public void setUpHost() throws Exception {
        // The SDK's singletons outlive a test in Robolectric's sandbox: each test starts a new host.
        ReflectionHelpers.setStaticField(APKCare.class, "instance", null);
        ReflectionHelpers.setStaticField(CareManager.class, "instance", null);
        // This is the flag awaitCheckDone polls, so each test starts with no check marked as
        // running.
        ReflectionHelpers.setStaticField(CareNetwork.class, "sIsChecking", false);
        CareBridgeImpl.instance = null;
        ReflectionHelpers.setStaticField(CareBasic.class, "sMessenger", null);
        // Emptied in place; the map object itself is kept.
        ReflectionHelpers.<Map<?, ?>>getStaticField(CareMessenger.class, "sMessengers").clear();
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        // Listens on a free loopback port, which goes into the URL below.
        server.start();
        // Env mode 9, set in the config below, picks this URL from CareNetworkConfig.URL_MAP.
        CareNetworkConfig.URL_MAP.put(9, "http://127.0.0.1:" + server.getPort());
        config = new CareConfig()
                .addCareZip(new CareZip("demo", "demo.zip", "com.draveto.sdk.care.PluginProcessService"))
                .addCareZip(new CareZip("res", "res.zip", null))
                .addManagerWhiteList("manager.allowed")
                .addLoaderWhiteList("loader.allowed")
                .setEnvMode(9)
                .setLogin("pin", "tester", "driver", "7");
    }

    @After
    public void tearDownHost() throws Exception {
        // No check of this test may reach the next test's server: finish it, drop pending retries.
        awaitCheckDone();
        Schedulers.shutdown();
        Schedulers.start();
        // Stopped last, once no check can still reach it.
        server.shutdown();
    }

    /** Sets the SDK up as the host app does, with the given heartbeat answers queued. */
    protected void start(MockResponse... answers) {
        // Queued before init, so any request that init starts finds them; MockWebServer answers in
        // queue order.
        for (MockResponse answer : answers) {
            server.enqueue(answer);
        }
        // Each callback becomes one string: onPluginHasNewVersion("demo", 4, "1.0.4") adds "new
        // demo 4"; versionName is not recorded.
        APKCare.getInstance().init(app, config, new ICareListener() {
            @Override
            public void onPluginZipFileReady(String id, boolean ready) {
                events.add("ready " + id + " " + ready);
            }

            @Override
            public void onPluginHasNewVersion(String id, int versionCode, String versionName) {
                events.add("new " + id + " " + versionCode);
            }

            @Override
            public void onPluginUpdateSuccess(String id, int versionCode, String versionName) {
                events.add("updated " + id + " " + versionCode);
            }

            @Override
            public void onPluginUpdateFailure(String id, int versionCode, String versionName) {
                events.add("update failed " + id + " " + versionCode);
            }

            @Override
            public void onPluginDegradeSuccess(String id, int versionCode, String versionName) {
                events.add("degraded " + id + " " + versionCode);
            }

            @Override
            public void onPluginDegradeFailure(String id, int versionCode, String versionName) {
                events.add("degrade failed " + id + " " + versionCode);
            }
        });
    }

    protected static MockResponse answer(String data) {
        // Example: answer("[]") gives {"code":1,"message":"success","intervalTime":15,"data":[]};
        // data is inserted raw, so it must itself be valid JSON text.
        return new MockResponse().setBody("{\"code\":1,\"message\":\"success\",\"intervalTime\":15,\"data\":" + data + "}");
    }

    /** An enter callback that records "show", "complete" and "close". */
    protected EnterCallback callback() {
        return new EnterCallback() {
            @Override
            public void onShowLoadingView() {
                events.add("show");
            }

            @Override
            public void onEnterComplete() {
                events.add("complete");
            }

            @Override
            public void onCloseLoadingView() {
                events.add("close");
            }
        };
    }

    /** Once the running update check is done, runs the check before entering with the given answers queued. */
    protected void check(MockResponse... answers) throws Exception {
        // Waiting first keeps a running check from consuming the answers queued below.
        awaitCheckDone();
        for (MockResponse answer : answers) {
            server.enqueue(answer);
        }
        // Cleared so the wait below and later asserts see only this check's events.
        events.clear();
        CareManager.getInstance().check(callback());
        // Returns once the callback's onCloseLoadingView has run.
        await(() -> events.contains("close"));
    }

    protected static void awaitCheckDone() throws Exception {
        // Reads the private static flag by reflection on each poll until it is false.
        await(() -> !(Boolean) ReflectionHelpers.getStaticField(CareNetwork.class, "sIsChecking"));
    }

    /** Writes a zip of config.json and the given name/text pairs. */
    protected static File writeZip(File file, String config, String... entries) throws IOException {
        // Creates the parent folders; FileOutputStream truncates an existing zip at that path.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // config.json always goes first, the entry readFileFromZip and parseConfig look for.
            out.putNextEntry(new ZipEntry("config.json"));
            out.write(config.getBytes(StandardCharsets.UTF_8));
            // entries alternate name and text: writeZip(f, "{}", "plugin.apk", "x") adds
            // config.json and plugin.apk; an odd count throws ArrayIndexOutOfBoundsException on
            // the last name.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 1000 rounds with a 10 ms sleep give the 10 s; time spent idling comes on top.
        for (int i = 0; i < 1000; i++) {
            // Runs the main-looper tasks queued so far, so callbacks posted to the main thread
            // fire before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // fail throws an AssertionError, which ends the test.
        fail("condition not met in 10 s");
    }
}
