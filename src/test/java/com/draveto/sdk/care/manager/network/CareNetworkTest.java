/*
 * Tests how heartbeat answers drive downloads: plug-in and resource updates, app packages,
 * rollbacks, and failed or mismatched downloads. Each answer is a JSON package list built by pkg
 * and item, and a following mock response serves the file body. Results are checked through
 * listener events, config versions, file MD5s and the storage layout.
 */
package com.draveto.sdk.care.manager.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draveto.sdk.care.CareTestBase;
import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.api.config.CareZip;
import com.draveto.sdk.care.base.storage.CareStorage;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import okio.ByteString;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class CareNetworkTest extends CareTestBase {

    /**
     * Version 2 of the demo plug-in zip, used as download body and for its MD5.
     */
    private static final File DEMO_2 = new File(PACKAGES, "demo-2.zip");

    // The start's heartbeat offers demo 2, which is downloaded, checked and installed.
    @Test
    public void startUpdatesPluginFromAnswer() throws Exception {
        // Category 2 offers plug-in "demo" version 2 at the server URL with its true MD5; the
        // second response serves the zip.
        start(answer(pkg(2, "demo", 2, "1.0.2", server.url("/demo-2.zip").toString(), md5(DEMO_2), 0)), body(DEMO_2));
        await(() -> events.contains("updated demo 2"));
        assertTrue(events.contains("new demo 2"));
        CareStorage storage = APKCare.getInstance().getStorage();
        assertEquals(2, APKCare.getInstance().getPlugin("demo").getConfig().getVersionCode());
        // The current plug-in file must be byte-equal to the download, and a history copy is kept
        // under version 2.
        assertEquals(md5(DEMO_2), md5(new File(storage.getCurrentPluginPath("demo"))));
        assertTrue(new File(storage.getHistoryPluginZipPath("demo", 2, "1.0.2")).exists());
        // The manager and runtime apks are replaced from the new zip, so both now read version 2.
        assertEquals(2, apkVersion(storage.getManagerApkPath()));
        assertEquals(2, apkVersion(storage.getRuntimeApkPath()));

        JSONObject heartbeat = new JSONArray(server.takeRequest().getBody().readUtf8()).getJSONObject(0);
        assertEquals(35, heartbeat.getJSONObject("hardwareInfo").getInt("osApi"));
        // The startup heartbeat carries hardware info and an empty runtimeErrors list; the next
        // request is the download.
        assertEquals(0, heartbeat.getJSONArray("runtimeErrors").length());
        assertEquals("/demo-2.zip", server.takeRequest().getPath());
    }

    // A resource package is downloaded, checked and unpacked.
    @Test
    public void startUpdatesResourcePackage() throws Exception {
        // A resource zip holding a config for version 2 that supports host 20147 and a banner.txt
        // with new content.
        File res2 = writeZip(new File(app.getCacheDir(), "res-2.zip"),
                "{\"uuid\":\"res-2\",\"versionCode\":2,\"versionName\":\"1.0.2\",\"hostVersionList\":[20147],\"pluginList\":[]}",
                "banner.txt", "banner 2");
        // Category 3 is a resource package; once installed it is unpacked under the version 2
        // path.
        start(answer(pkg(3, "res", 2, "1.0.2", server.url("/res-2.zip").toString(), md5(res2), 0)), body(res2));
        await(() -> APKCare.getInstance().getPlugin("res").getConfig().getVersionCode() == 2);
        File banner = new File(APKCare.getInstance().getStorage().getResourceUnpackedPath("res", 2, "1.0.2"), "banner.txt");
        assertEquals("banner 2", FileUtils.readFileToString(banner, StandardCharsets.UTF_8));
    }

    // A package of a zip the host did not set up is not fetched; one that can't be unpacked is not installed.
    @Test
    public void resourcePackageUnknownOrBrokenInstallsNothing() throws Exception {
        start(answer("[]"));
        // "other" is not a configured zip, so no download happens: only start's and this check's
        // heartbeats reach the server.
        check(answer(pkg(3, "other", 2, "1.0.2", server.url("/other.zip").toString(), md5(DEMO_2), 0)));
        assertEquals(2, server.getRequestCount());

        String broken = "not a zip";
        // The MD5 matches the broken body, so the download passes its check and only unpacking
        // fails.
        check(answer(pkg(3, "res", 2, "1.0.2", server.url("/res-2.zip").toString(), ByteString.encodeUtf8(broken).md5().hex(), 0)),
                new MockResponse().setBody(broken));
        CareStorage storage = APKCare.getInstance().getStorage();
        // The current res stays byte-equal to the host asset and no version 2 history is written.
        assertEquals(md5(new File("target/host-assets/res.zip")), md5(new File(storage.getCurrentPluginPath("res"))));
        assertFalse(new File(storage.getHistoryPluginZipPath("res", 2, "1.0.2")).exists());
    }

    // A newer app package is downloaded into root/cache; one not newer is not.
    @Test
    public void startDownloadsNewerAppPackage() throws Exception {
        File apk = new File("target/host-assets/manager.apk");
        String url = server.url("/app.apk").toString();
        // Category 1 offers two app versions; only 20148, newer than the host's 20147, is
        // downloaded.
        start(answer("[" + item(1, "app", 20147, "2.0.1", url, md5(apk), 0) + ","
                + item(1, "app", 20148, "2.0.2", url, md5(apk), 0) + "]"), body(apk));
        File cached = new File(APKCare.getInstance().getStorage().getRootDirPath(), "cache/app2.0.2.apk");
        await(() -> md5(apk).equals(md5(cached)));
        awaitCheckDone();
        // One heartbeat and one download, so the 20147 package was never fetched.
        assertEquals(2, server.getRequestCount());
        assertFalse(new File(cached.getParent(), "app2.0.1.apk").exists());
    }

    // Rolling back the installed demo 2 restores demo 1 from history.
    @Test
    public void rollbackRestoresPreviousVersion() throws Exception {
        start(answer(pkg(2, "demo", 2, "1.0.2", server.url("/demo-2.zip").toString(), md5(DEMO_2), 0)), body(DEMO_2));
        await(() -> events.contains("updated demo 2"));
        // Plenty of free space is registered, as in the storage test where low space cuts history
        // to a single zip.
        ShadowStatFs.registerStats(APKCare.getInstance().getStorage().getRootDirPath(), 2000000, 1000000, 1000000);
        // isRollback 1 for installed version 2; the URL is never fetched, and demo 1 is restored
        // from history.
        check(answer(pkg(2, "demo", 2, "1.0.2", "http://127.0.0.1/none", md5(DEMO_2), 1)));
        assertTrue(events.contains("degraded demo 1"));
        CareStorage storage = APKCare.getInstance().getStorage();
        assertEquals(1, APKCare.getInstance().getPlugin("demo").getConfig().getVersionCode());
        assertEquals(md5(new File("target/host-assets/demo.zip")), md5(new File(storage.getCurrentPluginPath("demo"))));
        // The rolled-back version's history zip is removed, and the plug-in stays ready on version
        // 1.
        assertFalse(new File(storage.getHistoryPluginZipPath("demo", 2, "1.0.2")).exists());
        assertTrue(APKCare.getInstance().isReady("demo"));
    }

    // Rollback with no earlier version: the plug-in is cleared back to the host.
    @Test
    public void rollbackWithoutHistoryClearsPlugin() throws Exception {
        start(answer("[]"));
        CareStorage storage = APKCare.getInstance().getStorage();
        await(() -> new File(storage.getHistoryPluginZipPath("demo", 1, "1.0.1")).exists());
        // Rolling back version 1 when only version 1 is in history leaves nothing to restore, so
        // the current file and history are deleted.
        check(answer(pkg(2, "demo", 1, "1.0.1", "http://127.0.0.1/none", md5(DEMO_2), 1)));
        assertTrue(events.contains("degraded demo 1"));
        assertFalse(new File(storage.getCurrentPluginPath("demo")).exists());
        assertFalse(new File(storage.getHistoryPluginZipPath("demo", 1, "1.0.1")).exists());
        assertFalse(APKCare.getInstance().isReady("demo"));
    }

    // Rollback with no host listener: the plug-in is still cleared and the check still ends.
    @Test
    public void rollbackWithoutListenerClearsPlugin() throws Exception {
        server.enqueue(answer("[]"));
        // init with a null listener, so the rollback below runs with no one to notify.
        APKCare.getInstance().init(app, config, null);
        CareStorage storage = APKCare.getInstance().getStorage();
        await(() -> new File(storage.getHistoryPluginZipPath("demo", 1, "1.0.1")).exists());
        check(answer(pkg(2, "demo", 1, "1.0.1", "http://127.0.0.1/none", md5(DEMO_2), 1)));
        assertFalse(new File(storage.getCurrentPluginPath("demo")).exists());
    }

    // A download call that fails gives exactly one update failure.
    @Test
    public void failedDownloadFailsUpdateOnce() throws Exception {
        int closedPort;
        // The socket is closed when the try ends, so connecting to this port fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        start(answer("[]"));
        check(answer(pkg(2, "demo", 2, "1.0.2", "http://127.0.0.1:" + closedPort + "/demo-2.zip", md5(DEMO_2), 0)));
        // The connection failure yields exactly one failure event and keeps version 1.
        assertEquals(1, Collections.frequency(events, "update failed demo 2"));
        assertEquals(1, APKCare.getInstance().getPlugin("demo").getConfig().getVersionCode());
    }

    // A download whose MD5 differs from the answer's is not installed.
    @Test
    public void md5MismatchFailsUpdate() throws Exception {
        // The digest does not match DEMO_2's, so the downloaded file fails verification.
        start(answer(pkg(2, "demo", 2, "1.0.2", server.url("/demo-2.zip").toString(), "00000000000000000000000000000000", 0)),
                body(DEMO_2));
        await(() -> events.contains("update failed demo 2"));
        CareZip demo = APKCare.getInstance().getPlugin("demo");
        assertEquals(1, demo.getConfig().getVersionCode());
        assertFalse(events.contains("updated demo 2"));
        // No update event and no history copy: the mismatched file was never installed.
        assertFalse(new File(APKCare.getInstance().getStorage().getHistoryPluginZipPath("demo", 2, "1.0.2")).exists());
    }

    private static String pkg(int category, String code, int versionCode, String versionName, String url, String md5, int rollback) {
        // Wraps a single package item in a JSON array, the shape answer expects.
        return "[" + item(category, code, versionCode, versionName, url, md5, rollback) + "]";
    }

    private static String item(int category, String code, int versionCode, String versionName, String url, String md5, int rollback) {
        // appVersionCodes "100,20147" includes the test host's version 20147, so these packages
        // apply to it.
        return "{\"packageCategory\":" + category + ",\"packageTypeCode\":\"" + code + "\",\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionName + "\",\"appVersionCodes\":\"100,20147\",\"packageUrl\":\"" + url
                + "\",\"digestStr\":\"" + md5 + "\",\"isRollback\":" + rollback + "}";
    }

    private static MockResponse body(File file) throws Exception {
        return new MockResponse().setBody(new Buffer().write(FileUtils.readFileToByteArray(file)));
    }

    /** Robolectric caches a parsed apk by its path, so an apk replaced in place is read from a fresh copy. */
    private int apkVersion(String path) throws Exception {
        // File.createTempFile gives a new path each call, so a fresh parse is forced.
        File copy = File.createTempFile("apk", ".apk", app.getCacheDir());
        FileUtils.copyFile(new File(path), copy);
        return app.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0).versionCode;
    }

    private static String md5(File file) throws Exception {
        // A missing file gives "", so polled MD5 comparisons stay false until the file exists.
        return file.exists() ? ByteString.of(FileUtils.readFileToByteArray(file)).md5().hex() : "";
    }
}
