// Stand-in for the Shadow plug-in framework (not available from any registry): the plug-in
// manager base. It installs plug-in zips under <filesDir>/ShadowPluginManager/<name>, keeps the
// install records in a JSON file there, and loads the runtime and the plug-in loader in this process.
package com.tencent.shadow.dynamic.manager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import b.InstallPluginException;
import b.InstalledPlugin;
import b.PluginConfig;

import com.tencent.shadow.dynamic.host.PluginManagerImpl;
import com.tencent.shadow.dynamic.loader.impl.CoreLoaderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class PluginManagerThatUseDynamicLoader implements PluginManagerImpl {
    private static final String TAG = "PluginManager";
    private static final String LOADER_PACKAGE = "com.draveto.sdk.care.dynamic.loader.impl";

    public final Handler mUiHandler = new Handler(Looper.getMainLooper());
    public PpsController mPpsController;
    public PluginLoader mPluginLoader;
    public String mUuid;

    private final Context mHostContext;
    private File mInstallRoot;
    private File mRecordsFile;

    public PluginManagerThatUseDynamicLoader(Context context) {
        mHostContext = context;
    }

    public abstract String getName();

    public void initInstaller() {
        mInstallRoot = new File(mHostContext.getFilesDir(), "ShadowPluginManager/" + getName());
        mInstallRoot.mkdirs();
        mRecordsFile = new File(mInstallRoot, "records.json");
    }

    /**
     * Unzips the plug-in zip into <install root>/<uuid> and reads its config.json.
     */
    public PluginConfig installPluginFromZip(File zip, String hash) throws IOException, JSONException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry configEntry = zipFile.getEntry("config.json");
            if (configEntry == null) {
                throw new IOException("No config.json in " + zip);
            }
            JSONObject json = new JSONObject(IOUtils.toString(zipFile.getInputStream(configEntry), StandardCharsets.UTF_8));
            PluginConfig config = new PluginConfig();
            config.uuid = json.getString("uuid");
            config.storageDir = new File(mInstallRoot, config.uuid);
            Log.d(TAG, "install " + zip + " (hash " + hash + ") into " + config.storageDir);
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                File out = new File(config.storageDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), out);
                }
            }
            JSONArray pluginList = json.optJSONArray("pluginList");
            for (int i = 0; pluginList != null && i < pluginList.length(); i++) {
                JSONObject plugin = pluginList.getJSONObject(i);
                config.parts.put(plugin.getString("partKey"),
                        new PluginConfig.PartInfo(new File(config.storageDir, plugin.getString("apkName"))));
            }
            return config;
        }
    }

    /**
     * Extracts the apk's lib/<abi>/ files of the preferred ABI into <install root>/<uuid>/lib/<partKey>.
     */
    public Pair<String, String> extractSo(String uuid, String partKey, File apkFile) throws InstallPluginException {
        File soDir = new File(mInstallRoot, uuid + "/lib/" + partKey);
        try (ZipFile apk = new ZipFile(apkFile)) {
            List<? extends ZipEntry> entries = Collections.list(apk.entries());
            Set<String> abis = new LinkedHashSet<>();
            for (ZipEntry entry : entries) {
                String[] parts = entry.getName().split("/");
                if (!entry.isDirectory() && parts.length == 3 && "lib".equals(parts[0])) {
                    abis.add(parts[1]);
                }
            }
            String prefix = "lib/" + getPluginPreferredAbi(abis.toArray(new String[0]), soDir) + "/";
            soDir.mkdirs();
            for (ZipEntry entry : entries) {
                if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                    FileUtils.copyInputStreamToFile(apk.getInputStream(entry),
                            new File(soDir, entry.getName().substring(prefix.length())));
                }
            }
        } catch (IOException e) {
            throw new InstallPluginException("Cannot extract so of " + partKey + ": " + e.getMessage());
        }
        return new Pair<>(partKey, soDir.getAbsolutePath());
    }

    /**
     * The first ABI of this device that the plug-in lists.
     */
    public String getPluginPreferredAbi(String[] pluginSupportAbis, File destinationDirectory) throws InstallPluginException {
        List<String> abis = pluginSupportAbis == null ? Collections.<String>emptyList() : Arrays.asList(pluginSupportAbis);
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abis.contains(abi)) {
                return abi;
            }
        }
        throw new InstallPluginException("No ABI of this device " + Arrays.toString(Build.SUPPORTED_ABIS)
                + " in the plug-in's " + abis);
    }

    public void oDexPlugin(String uuid, String partKey, File apkFile) {
        makeODexDir(uuid, partKey, apkFile);
    }

    /**
     * The type argument is ignored: loader and runtime files are treated alike, and each gets an
     * odex folder named after the file.
     */
    public void oDexPluginLoaderOrRunTime(String uuid, int type, File file) {
        makeODexDir(uuid, file.getName(), file);
    }

    // No dex2oat here: only the odex folder is made.
    private void makeODexDir(String uuid, String name, File file) {
        File dir = new File(mInstallRoot, uuid + "/odex/" + name);
        dir.mkdirs();
        Log.d(TAG, "odex folder of " + file + ": " + dir);
    }

    public synchronized void onInstallCompleted(PluginConfig config, Map<String, String> soPaths) {
        InstalledPlugin plugin = new InstalledPlugin();
        plugin.uuid = config.uuid;
        plugin.dir = config.storageDir.getAbsolutePath();
        plugin.installTime = System.currentTimeMillis();
        for (Map.Entry<String, PluginConfig.PartInfo> part : config.parts.entrySet()) {
            plugin.partApks.put(part.getKey(), part.getValue().apkFile.getAbsolutePath());
        }
        plugin.partSoDirs.putAll(soPaths);
        plugin.loaderApk = config.loaderApk == null ? null : config.loaderApk.file.getAbsolutePath();
        plugin.runtimeApk = config.runtimeApk == null ? null : config.runtimeApk.file.getAbsolutePath();
        // Install records are kept in a JSON file under the install root, unlike Shadow, which
        // keeps them in a database.
        List<InstalledPlugin> records = readRecords();
        for (Iterator<InstalledPlugin> it = records.iterator(); it.hasNext(); ) {
            if (it.next().uuid.equals(plugin.uuid)) {
                it.remove();
            }
        }
        records.add(0, plugin);
        writeRecords(records);
        mUuid = config.uuid;
    }

    /**
     * Installed plug-ins, newest first, at most limit of them.
     */
    public synchronized List<InstalledPlugin> getInstalledPlugins(int limit) {
        List<InstalledPlugin> records = readRecords();
        return new ArrayList<>(records.subList(0, Math.min(limit, records.size())));
    }

    public synchronized boolean deleteInstalledPlugin(String uuid) {
        List<InstalledPlugin> records = readRecords();
        for (Iterator<InstalledPlugin> it = records.iterator(); it.hasNext(); ) {
            InstalledPlugin record = it.next();
            if (record.uuid.equals(uuid)) {
                it.remove();
                writeRecords(records);
                return FileUtils.deleteQuietly(new File(record.dir));
            }
        }
        return false;
    }

    /**
     * In one process there is no plug-in process service to bind: the controller is made directly.
     */
    public void bindPluginProcessService(String serviceName) {
        mPpsController = new PpsController(serviceName);
    }

    /**
     * Never waits and ignores the timeout: it only checks that a controller exists, unlike Shadow,
     * which blocks until the plug-in process service connects and throws a TimeoutException when
     * time runs out.
     */
    public void waitServiceConnected(int timeout, TimeUnit timeUnit) {
        if (mPpsController == null) {
            throw new IllegalStateException("Plug-in process service not bound");
        }
    }

    /**
     * Only checks that the recorded runtime apk exists and loads nothing, unlike Shadow, which has
     * the plug-in process service load the runtime.
     */
    public void loadRunTime(String dir) {
        InstalledPlugin record = findRecord(dir);
        if (record.runtimeApk == null || !new File(record.runtimeApk).exists()) {
            throw new RuntimeException("Runtime apk missing: " + record.runtimeApk);
        }
    }

    /**
     * Builds the loader in this process by reflection and returns early once one exists, whatever
     * the dir, unlike Shadow, which has the plug-in process service load the loader apk and hands
     * back a binder to it.
     */
    public void loadPluginLoader(String dir) {
        if (mPluginLoader != null) {
            return;
        }
        InstalledPlugin record = findRecord(dir);
        try {
            String[] whiteList = (String[]) Class.forName(LOADER_PACKAGE + ".WhiteList").getField("sWhiteList").get(null);
            Log.d(TAG, "loader white list: " + Arrays.toString(whiteList));
            CoreLoaderFactory factory = (CoreLoaderFactory) Class.forName(LOADER_PACKAGE + ".LoaderFactoryImpl")
                    .getDeclaredConstructor().newInstance();
            mPluginLoader = new PluginLoader(mHostContext, factory.build(mHostContext), record);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot build the plug-in loader", e);
        }
    }

    private InstalledPlugin findRecord(String dir) {
        String path = new File(dir).getAbsolutePath();
        for (InstalledPlugin record : getInstalledPlugins(Integer.MAX_VALUE)) {
            if (record.dir.equals(path)) {
                return record;
            }
        }
        throw new RuntimeException("No installed plug-in at " + dir);
    }

    private List<InstalledPlugin> readRecords() {
        List<InstalledPlugin> records = new ArrayList<>();
        if (!mRecordsFile.exists()) {
            return records;
        }
        try {
            JSONArray array = new JSONArray(FileUtils.readFileToString(mRecordsFile, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                InstalledPlugin plugin = new InstalledPlugin();
                plugin.uuid = json.getString("uuid");
                plugin.dir = json.getString("dir");
                plugin.installTime = json.getLong("installTime");
                readMap(json.getJSONObject("partApks"), plugin.partApks);
                readMap(json.getJSONObject("partSoDirs"), plugin.partSoDirs);
                plugin.loaderApk = json.optString("loaderApk", null);
                plugin.runtimeApk = json.optString("runtimeApk", null);
                records.add(plugin);
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Cannot read " + mRecordsFile, e);
        }
        return records;
    }

    private void writeRecords(List<InstalledPlugin> records) {
        try {
            JSONArray array = new JSONArray();
            for (InstalledPlugin plugin : records) {
                JSONObject json = new JSONObject();
                json.put("uuid", plugin.uuid);
                json.put("dir", plugin.dir);
                json.put("installTime", plugin.installTime);
                json.put("partApks", new JSONObject(plugin.partApks));
                json.put("partSoDirs", new JSONObject(plugin.partSoDirs));
                json.put("loaderApk", plugin.loaderApk);
                json.put("runtimeApk", plugin.runtimeApk);
                array.put(json);
            }
            FileUtils.writeStringToFile(mRecordsFile, array.toString(), StandardCharsets.UTF_8);
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Cannot write " + mRecordsFile, e);
        }
    }

    private static void readMap(JSONObject json, Map<String, String> map) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
    }
}
