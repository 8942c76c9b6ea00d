/*
 * Robolectric tests that drive the "demo" plug-in through numbered entries and check three things:
 * the loading-view events the callback records, the intents started on the app, and the state of
 * the CareDynamicManager. Each test starts the host with an update answer that lists no packages,
 * then clears the recorded events so only entry events are compared. Entries finish on other
 * threads, so the tests idle the main looper until the expected number of closes has arrived. Some
 * entries replace the process-wide default uncaught-exception handler, so each test saves it first
 * and puts it back afterwards.
 */
package com.draveto.sdk.care.dynamic.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import b.InstalledPlugin;

import com.draveto.sdk.care.CareTestBase;
import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.api.bridge.CareBridge;
import com.draveto.sdk.care.api.config.CareZip;
import com.draveto.sdk.care.api.enter.CareEnter;
import com.draveto.sdk.care.api.plugin.PluginDefaultContentProvider;
import com.draveto.sdk.care.base.utils.ZipUtil;
import com.draveto.sdk.care.dynamic.loader.impl.LoaderFactoryImpl;
import com.draveto.sdk.care.dynamic.runtime.PluginDefaultContainerActivity;
import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.core.loader.ShadowPluginLoader;
import com.tencent.shadow.core.loader.infos.ContainerProviderInfo;
import com.tencent.shadow.core.loader.managers.ComponentManager;
import com.tencent.shadow.core.runtime.CareUncaughtExceptionHandler;
import com.tencent.shadow.dynamic.manager.PluginLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

public class CareDynamicManagerTest extends CareTestBase {

    /**
     * Default handler seen before the test; restoreHandler puts it back so a
     * CareUncaughtExceptionHandler installed by a plug-in load does not carry into later tests.
     */
    private Thread.UncaughtExceptionHandler hostHandler;

    @Before
    public void keepHandler() {
        hostHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
    }

    private void startHost() {
        // "[]" is a heartbeat answer with no packages; the startup "ready" events are cleared so
        // each test compares only what its own entries add.
        start(answer("[]"));
        events.clear();
    }

    private static Bundle extras() {
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        return extras;
    }

    private void enter(long fromId, String className) {
        // Every entry goes through the "enter" bridge call for part key "demo" with extras k=v and
        // the recording callback, so intents and events can be checked against those values.
        CareBridge.call("enter", new CareEnter(app, fromId, "demo", className, extras(), callback()));
    }

    /** Runs the main looper, 2 s at a time, until the loading view has been closed n times in all. */
    private void awaitCloses(int n) throws Exception {
        // The close count is cumulative over the whole test, so a second entry waits for n = 2,
        // not 1; idling 2 s at a time also runs delayed main-looper posts.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return Collections.frequency(events, "close") >= n;
        });
    }

    /** The CareDynamicManager that the demo zip's DynamicPluginManager built. */
    private static CareDynamicManager manager() {
        // The field is read reflectively and cast by inference, so it fails at runtime if the
        // plug-in manager holds no such field.
        return ReflectionHelpers.getField(APKCare.getInstance().getPlugin("demo").getPluginManager(), "mManagerImpl");
    }

    private static InstalledPlugin installed() {
        // get(0) fails the test when nothing is installed, so this is only called after an entry
        // has finished installing.
        return manager().getInstalledPlugins(1).get(0);
    }

    @Test
    public void enterActivityInstallsLoadsAndStartsContainer() throws Exception {
        startHost();
        enter(302, PLUGIN_ACTIVITY);
        awaitCloses(1);
        // A successful activity entry shows the loading view, completes, then closes it exactly
        // once.
        assertEquals(Arrays.asList("show", "complete", "close"), events);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The started intent targets the container activity, not the plug-in class, which travels
        // as an extra together with the part key.
        assertEquals(new ComponentName(app, PluginDefaultContainerActivity.class.getName()), intent.getComponent());
        assertEquals(PLUGIN_ACTIVITY, intent.getStringExtra(ComponentManager.EXTRA_PLUGIN_CLASS_NAME));
        assertEquals("demo", intent.getStringExtra(ComponentManager.EXTRA_PART_KEY));
        assertEquals("v", intent.getStringExtra("k"));
        // The flags equal NEW_TASK and nothing else, matching a start from the application
        // context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());

        CareDynamicManager manager = manager();
        // Starting an activity also creates the plug-in application (loaded flag TRUE) and
        // installs the plug-in crash handler.
        assertNotNull(manager.mPpsController);
        assertEquals(Boolean.TRUE, manager.mPluginLoader.getLoadedPlugin().get("demo"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CareUncaughtExceptionHandler);
        InstalledPlugin plugin = installed();
        // The native library is extracted into the part's so directory, and an odex directory is
        // created under the install dir.
        assertTrue(new File(plugin.partSoDirs.get("demo"), "libdemo.so").isFile());
        assertTrue(new File(plugin.dir, "odex/demo").isDirectory());
        assertEquals(APKCare.getInstance().getStorage().getRuntimeApkFile().getAbsolutePath(), plugin.runtimeApk);
        CareZip zip = APKCare.getInstance().getPlugin("demo");
        // Package info is filled in asynchronously after the entry, so it is awaited before being
        // read.
        await(() -> zip.getPackageInfo() != null);
        assertEquals("com.draveto.sdk.care.demo", zip.getPackageInfo().packageName);
    }

    // Four entries at once, one per entry thread, all start: the install's own tasks don't wait behind them.
    @Test
    public void fourEntriesAtOnceAllStart() throws Exception {
        startHost();
        for (int i = 0; i < 4; i++) {
            enter(302, PLUGIN_ACTIVITY);
        }
        // Each of the four entries closes the loading view once, so four closes mean all four
        // ended, and four completes mean none failed.
        awaitCloses(4);
        assertEquals(4, Collections.frequency(events, "complete"));
    }

    @Test
    public void initLoadsAndThenCallsApplicationOnCreate() throws Exception {
        startHost();
        // Entry 201 loads the plug-in without creating its application: the loaded flag is FALSE
        // and the host handler is untouched.
        enter(201, null);
        awaitCloses(1);
        PluginLoader loader = manager().mPluginLoader;
        assertEquals(Boolean.FALSE, loader.getLoadedPlugin().get("demo"));
        assertSame(hostHandler, Thread.getDefaultUncaughtExceptionHandler());

        // Entry 301 then reuses the same loader, creates the application (flag TRUE) and installs
        // the crash handler.
        enter(301, null);
        awaitCloses(2);
        assertSame(loader, manager().mPluginLoader);
        assertEquals(Boolean.TRUE, loader.getLoadedPlugin().get("demo"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CareUncaughtExceptionHandler);
        assertEquals(Arrays.asList("show", "complete", "close", "show", "complete", "close"), events);
    }

    @Test
    public void startServiceStartsThePluginService() throws Exception {
        startHost();
        enter(303, PLUGIN_SERVICE);
        // The service is started off the test thread, so the test polls until Robolectric records
        // it.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, PLUGIN_SERVICE), service.getComponent());
        assertEquals("v", service.getStringExtra("k"));
        assertEquals(Boolean.TRUE, manager().mPluginLoader.getLoadedPlugin().get("demo"));
    }

    @Test
    public void bindServiceConnectsTheCallerOnTheUiThread() throws Exception {
        startHost();
        IBinder binder = new Binder();
        // Robolectric hands this binder to any bindService call for the plug-in service component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PLUGIN_SERVICE), binder);
        List<Object> heard = new CopyOnWriteArrayList<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Records whether the connection callback ran on the main looper, and then the
                // binder it was given.
                heard.add(Looper.myLooper() == Looper.getMainLooper());
                heard.add(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        CareZip zip = APKCare.getInstance().getPlugin("demo");
        Bundle bundle = new Bundle();
        // bind is called on the plug-in manager directly rather than through the bridge, so the
        // bundle carries the part key, extras, class name, config hash and zip path itself.
        bundle.putString("KEY_PLUGIN_PART_KEY", "demo");
        bundle.putBundle("KEY_EXTRAS", extras());
        bundle.putString("KEY_PLUGIN_CLASSNAME", PLUGIN_SERVICE);
        bundle.putString("KEY_PLUGIN_CONFIG", zip.getHash());
        bundle.putString("KEY_PLUGIN_ZIP_PATH", zip.getPath());
        zip.getPluginManager().bind(app, 304, bundle, connection);
        await(() -> !heard.isEmpty());
        // [true, binder] means the connection was delivered on the main thread with the bound
        // service's binder.
        assertEquals(Arrays.asList(true, binder), heard);
    }

    @Test
    public void closeDropsTheLoaderAndSetsStateFour() throws Exception {
        startHost();
        enter(301, null);
        awaitCloses(1);
        // State 3 is awaited first so the close has a running plug-in to act on.
        await(() -> APKCare.getInstance().getPluginState("demo") == 3);
        CareDynamicManager manager = manager();
        // Entry 401 acts synchronously: the assertions right after it run without idling the
        // looper.
        enter(401, null);
        assertNull(manager.mPpsController);
        assertNull(manager.mPluginLoader);
        assertEquals(4, APKCare.getInstance().getPluginState("demo"));
    }

    @Test
    public void reloadAndRestartBuildNewLoaders() throws Exception {
        startHost();
        enter(301, null);
        awaitCloses(1);
        CareDynamicManager manager = manager();
        PluginLoader first = manager.mPluginLoader;
        // Entry 204 replaces the loader with a new one whose plug-in application is not yet
        // created (FALSE).
        enter(204, null);
        awaitCloses(2);
        PluginLoader reloaded = manager.mPluginLoader;
        assertNotSame(first, reloaded);
        assertEquals(Boolean.FALSE, reloaded.getLoadedPlugin().get("demo"));

        // After 301 and 204 there are two closes, and waiting for four in total shows the restart
        // entry 305 closes the loading view twice, which the final count of four completes
        // matches.
        enter(305, PLUGIN_ACTIVITY);
        awaitCloses(4);
        // The restart builds a third loader, creates the application and starts the requested
        // activity.
        assertNotSame(reloaded, manager.mPluginLoader);
        assertEquals(Boolean.TRUE, manager.mPluginLoader.getLoadedPlugin().get("demo"));
        assertEquals(PLUGIN_ACTIVITY, shadowOf(app).getNextStartedActivity()
                .getStringExtra(ComponentManager.EXTRA_PLUGIN_CLASS_NAME));
        assertEquals(4, Collections.frequency(events, "complete"));
    }

    @Test
    public void uninstallDeletesTheInstalledPlugin() throws Exception {
        startHost();
        enter(201, null);
        awaitCloses(1);
        File dir = new File(installed().dir);
        assertTrue(dir.isDirectory());
        // Uninstall (202) runs synchronously: the install directory and the installed-plugin
        // record are gone at once.
        enter(202, null);
        assertFalse(dir.exists());
        assertTrue(manager().getInstalledPlugins(1).isEmpty());
    }

    @Test
    public void pluginProviderIsBoundToDeclaredOrDefaultContainer() throws Exception {
        startHost();
        CareZip zip = APKCare.getInstance().getPlugin("demo");
        // Only plugin.apk is taken out of the demo zip, and a loader is built directly from
        // LoaderFactoryImpl, so provider binding is tested without going through an entry.
        ZipUtil.unzipFileByKeyword(zip.getPath(), app.getCacheDir().getPath(), "plugin.apk");
        ShadowPluginLoader loader = new LoaderFactoryImpl().build(app);
        // get() blocks until the load has finished, so the component manager below sees the loaded
        // plug-in.
        loader.loadPlugin(new InstalledApk(new File(app.getCacheDir(), "plugin.apk").getPath(), null, null, "demo")).get();
        ComponentManager components = loader.getComponentManager();
        ComponentName provider = new ComponentName("com.draveto.sdk.care.demo", "com.draveto.sdk.care.demo.DemoProvider");

        // With no container provider set on the zip, the plug-in provider binds to
        // PluginDefaultContentProvider, whose authority resolves in the package manager to that
        // same class.
        ContainerProviderInfo fallback = components.onBindContainerContentProvider(provider);
        assertEquals(PluginDefaultContentProvider.class.getName(), fallback.getClassName());
        assertEquals(fallback.getClassName(),
                app.getPackageManager().resolveContentProvider(fallback.getAuthority(), 0).name);

        // After a provider is declared on the zip, the next bind uses the declared class and
        // authority, and a repeated bind returns the same info object.
        zip.setContentProvider("com.draveto.sdk.care.DemoContainerProvider", "com.draveto.sdk.care.demo.container");
        ContainerProviderInfo declared = components.onBindContainerContentProvider(provider);
        assertEquals("com.draveto.sdk.care.DemoContainerProvider", declared.getClassName());
        assertEquals("com.draveto.sdk.care.demo.container", declared.getAuthority());
        assertSame(declared, components.onBindContainerContentProvider(provider));
    }

    @Test
    public void soAbiIsConfiguredThenFrameworkThenFirstListed() throws Exception {
        // With the ABI set in the config, the extracted libdemo.so is the x86_64 build, which
        // holds its ABI name as content.
        config.setDeviceAbi("x86_64");
        startHost();
        enter(201, null);
        awaitCloses(1);
        File so = new File(installed().partSoDirs.get("demo"), "libdemo.so");
        assertEquals("x86_64", FileUtils.readFileToString(so, StandardCharsets.UTF_8));

        // With the configured ABI cleared: the device's first supported ABI wins when it is
        // listed, otherwise the first listed ABI, and "" for an empty list.
        config.setDeviceAbi(null);
        CareDynamicManager manager = manager();
        File dir = app.getCacheDir();
        String deviceAbi = Build.SUPPORTED_ABIS[0];
        assertEquals(deviceAbi, manager.getPluginPreferredAbi(new String[] {"mips", deviceAbi}, dir));
        assertEquals("mips", manager.getPluginPreferredAbi(new String[] {"mips"}, dir));
        assertEquals("", manager.getPluginPreferredAbi(new String[0], dir));
    }

    @Test
    public void whiteListsComeFromTheConfig() throws Exception {
        startHost();
        enter(201, null);
        awaitCloses(1);
        // After an entry, both whitelists hold exactly the single value given in the test config.
        assertArrayEquals(new String[] {"manager.allowed"},
                com.draveto.sdk.care.dynamic.manager.impl.WhiteList.sWhiteList);
        assertArrayEquals(new String[] {"loader.allowed"},
                com.draveto.sdk.care.dynamic.loader.impl.WhiteList.sWhiteList);
    }

    @Test
    public void failedActivityEntryClosesTheLoadingViewOnce() throws Exception {
        // The first configured zip is replaced with one built from demo.zip, so the test can move
        // the installed file.
        config.getCareZipList().set(0, new CareZip("demo", "demo.zip", null));
        startHost();
        File zip = new File(APKCare.getInstance().getPlugin("demo").getPath());
        // The history copy is awaited so startup has finished with the zip before it is renamed
        // away.
        await(() -> new File(APKCare.getInstance().getStorage().getHistoryPluginZipPath("demo", 1, "1.0.1")).exists());
        File away = new File(zip.getPath() + ".away");
        assertTrue(zip.renameTo(away));
        // With the zip gone, the activity entry shows and then closes without completing.
        enter(302, PLUGIN_ACTIVITY);
        awaitCloses(1);
        // Entry 301 with the zip gone closes without showing, which leaves show, close, close.
        enter(301, null);
        awaitCloses(2);
        assertEquals(Arrays.asList("show", "close", "close"), events);

        assertTrue(away.renameTo(zip));
        // Even with the zip restored, this entry still shows and closes with no complete and no
        // activity started.
        enter(302, PLUGIN_ACTIVITY);
        awaitCloses(3);
        // An extra idle confirms that no late complete or close arrives after the third close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("show", "close", "close", "show", "close"), events);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void secondEntryReusesTheLoaderAndApplication() throws Exception {
        startHost();
        enter(302, PLUGIN_ACTIVITY);
        awaitCloses(1);
        CareDynamicManager manager = manager();
        PluginLoader loader = manager.mPluginLoader;
        // Install time and crash handler are kept so the second entry can be checked for a
        // reinstall or a new application.
        long installTime = installed().installTime;
        Thread.UncaughtExceptionHandler pluginHandler = Thread.getDefaultUncaughtExceptionHandler();

        enter(302, PLUGIN_ACTIVITY);
        awaitCloses(2);
        assertSame(loader, manager.mPluginLoader);
        assertEquals(installTime, installed().installTime);
        assertSame(pluginHandler, Thread.getDefaultUncaughtExceptionHandler());
        // Each of the two entries started its own activity.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchConfigPicksClassThenDefaultThenBuiltInContainer() throws Exception {
        startHost();
        // Launch config maps a plug-in class to a container, with "default" used for classes that
        // have no entry of their own.
        Map<String, String> launch = new HashMap<>();
        launch.put(PLUGIN_ACTIVITY, "com.draveto.sdk.care.DemoContainer");
        launch.put("default", "com.draveto.sdk.care.DefaultContainer");
        APKCare.getInstance().setLaunchConfig(launch);
        enter(302, PLUGIN_ACTIVITY);
        awaitCloses(1);
        assertEquals("com.draveto.sdk.care.DemoContainer", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The map is changed after setLaunchConfig and the change takes effect, so each entry
        // reads the same map object; an empty value falls through to "default".
        launch.put(PLUGIN_ACTIVITY, "");
        enter(302, PLUGIN_ACTIVITY);
        awaitCloses(2);
        assertEquals("com.draveto.sdk.care.DefaultContainer", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With neither a class entry nor "default", the built-in PluginDefaultContainerActivity is
        // used.
        launch.remove("default");
        enter(302, PLUGIN_ACTIVITY);
        awaitCloses(3);
        assertEquals(PluginDefaultContainerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeOutsideTheMainProcessTellsTheHost() throws Exception {
        startHost();
        enter(301, null);
        awaitCloses(1);
        await(() -> APKCare.getInstance().getPluginState("demo") == 3);
        CareDynamicManager manager = manager();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_PLUGIN_PART_KEY", "demo");
        // Outside the main process, close (401) does not act at once: the loader stays and the
        // state stays 3 until the host handles it on the main looper.
        ShadowApplication.setProcessName(app.getPackageName() + ":plugin");
        try {
            APKCare.getInstance().getPlugin("demo").getPluginManager().enter(app, 401, bundle, null);
            assertNotNull(manager.mPluginLoader);
            assertEquals(3, APKCare.getInstance().getPluginState("demo"));
        } finally {
            // The process name is restored in finally so a failed assertion does not leave later
            // tests in the ":plugin" process.
            ShadowApplication.setProcessName(app.getPackageName());
        }
        // Idling the main looper delivers the close to the host, which then sets state 4 and drops
        // the loader.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, APKCare.getInstance().getPluginState("demo"));
        assertNull(manager.mPluginLoader);
    }
}
