/*
 * Path getters only build strings and never create folders. The list methods scan the history and
 * resource folders of an id into PluginZip objects. The copy and unpack methods fill files from
 * assets and zips, and they skip the work when the target already exists unless debug asks for it.
 * Results come back as booleans with failures logged, not as exceptions.
 */
package com.draveto.sdk.care.base.storage;

import android.content.Context;

import com.draveto.sdk.care.base.CareBasic;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.utils.ZipUtil;
import com.draveto.sdk.care.base.zip.PluginZip;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File layout of the SDK under <filesDir>/care: current/, history/, resource/ and the
 * manager, runtime and loader apks.
 */
public class CareStorage {

    private final CareLogger.LoggerClass mLogger = CareBasic.getLogger("CareStorage");
    private final Context mContext;
    private final String mRootDirPath;

    public CareStorage(Context context) {
        mContext = context;
        // Absolute path fixed at construction; every other path is built by string concatenation
        // on it.
        mRootDirPath = new File(context.getFilesDir(), "care").getAbsolutePath();
    }

    public String getRootDirPath() {
        return mRootDirPath;
    }

    public String getCurrentPluginPath(String id) {
        // Example: id "demo" gives <root>/current/demo.zip.
        return mRootDirPath + File.separator + "current" + File.separator + id + ".zip";
    }

    /**
     * Copies the asset to destPath when destPath is missing or debug is set.
     *
     * @return true when it copied
     */
    public boolean copyFileFromAssets(String id, String assetName, String destPath, boolean debug) {
        File dest = new File(destPath);
        if (dest.exists() && !debug) {
            return false;
        }
        try (InputStream in = mContext.getAssets().open(assetName)) {
            // commons-io creates missing parent folders of dest, so the target folder need not
            // exist first.
            FileUtils.copyInputStreamToFile(in, dest);
            return true;
        } catch (IOException e) {
            // A failure is logged and returns false, the same result as a skip, so callers can't
            // tell the two apart by the return value.
            mLogger.e("copyFileFromAssets() " + id + ", " + assetName + " failed: " + e.getMessage());
            return false;
        }
    }

    public String getHistoryPluginZipPath(String id, int versionCode, String versionName) {
        // Example: id "demo", versionCode 3, versionName "1.0.3" gives
        // <root>/history/demo/3_1.0.3.zip.
        return mRootDirPath + File.separator + "history" + File.separator + id
                + File.separator + versionCode + "_" + versionName + ".zip";
    }

    /**
     * Each readable history zip of the id with its config, newest versionCode first.
     */
    public List<PluginZip> getHistoryPluginZipList(String id) {
        List<PluginZip> list = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable, which leads to an empty
        // list.
        File[] files = new File(mRootDirPath + File.separator + "history" + File.separator + id).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile() || !file.getName().endsWith(".zip")) {
                    continue;
                }
                // The config is read from inside the zip; a zip without config.json, or with
                // invalid JSON, gets null and is left out.
                PluginZip.Config config = PluginZip.Config.parseConfig(ZipUtil.readFileFromZip(file, "config.json"));
                if (config != null) {
                    list.add(new PluginZip(id, file.getAbsolutePath(), config));
                }
            }
        }
        // Descending by versionCode: versions 3, 5, 1 come out as 5, 3, 1; equal codes keep
        // listFiles order, which the file system decides.
        Collections.sort(list, new Comparator<PluginZip>() {
            @Override
            public int compare(PluginZip a, PluginZip b) {
                return Integer.compare(b.getConfig().getVersionCode(), a.getConfig().getVersionCode());
            }
        });
        return list;
    }

    public String getResourceUnpackedPath(String id, int versionCode, String versionName) {
        // Same <versionCode>_<versionName> naming as history, but a folder with no .zip suffix.
        return mRootDirPath + File.separator + "resource" + File.separator + id
                + File.separator + versionCode + "_" + versionName;
    }

    /**
     * Each unpacked resource folder of the id; the config comes from its config.json and may be null.
     */
    public List<PluginZip> getResourceUnpackedList(String id) {
        List<PluginZip> list = new ArrayList<>();
        File[] dirs = new File(mRootDirPath + File.separator + "resource" + File.separator + id).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (!dir.isDirectory()) {
                    continue;
                }
                // Unlike the history list, folders stay in the list with a null config, so callers
                // must check getConfig().
                PluginZip.Config config = null;
                try {
                    // readFileToString throws when config.json is missing; a file that is present
                    // but invalid gets null from parseConfig without a log.
                    config = PluginZip.Config.parseConfig(
                            FileUtils.readFileToString(new File(dir, "config.json"), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    mLogger.d("getResourceUnpackedList() no config: " + dir);
                }
                list.add(new PluginZip(id, dir.getAbsolutePath(), config));
            }
        }
        // Not sorted; the order is whatever listFiles gave.
        return list;
    }

    /**
     * Unzips zipPath into destDir when destDir is missing or debug is set.
     *
     * @return true when it unzipped
     */
    public boolean unpackZip(String id, String zipPath, String destDir, boolean debug) {
        // Only existence is checked, not content; with debug, entries are written over the
        // existing folder without clearing it first.
        if (new File(destDir).exists() && !debug) {
            return false;
        }
        try {
            ZipUtil.unzipFile(zipPath, destDir);
            return true;
        } catch (IOException e) {
            mLogger.e("unpackZip() " + id + ", " + zipPath + " failed: " + e.getMessage());
            return false;
        }
    }

    public String getManagerApkPath() {
        return mRootDirPath + File.separator + "manager.apk";
    }

    public String getRuntimeApkPath() {
        return mRootDirPath + File.separator + "runtime.apk";
    }

    public String getLoaderApkPath() {
        return mRootDirPath + File.separator + "loader.apk";
    }

    public File getLoaderApkFile() {
        return new File(getLoaderApkPath());
    }

    public File getRuntimeApkFile() {
        return new File(getRuntimeApkPath());
    }
}
