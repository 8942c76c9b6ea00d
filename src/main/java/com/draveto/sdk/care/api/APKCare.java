/*
 * Holds the SDK's process-wide state in one lazily created singleton: the host's config, listener
 * and storage, per-package ready flags, the activity container map and a heartbeat switch. init()
 * must run first, because most methods use the context, storage or "care_plugin" preferences it
 * sets. Per-package state, install and update times and queued errors are stored in those
 * preferences under a prefix plus the package id, so they survive restarts. init enters the
 * manager with type 101, restartPlugin goes through CareBridge with type 305, and closePlugin
 * calls the package's own PluginManager with type 401.
 */
package com.draveto.sdk.care.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.draveto.sdk.care.api.bridge.CareBridge;
import com.draveto.sdk.care.api.config.CareConfig;
import com.draveto.sdk.care.api.config.CareZip;
import com.draveto.sdk.care.api.enter.CareEnter;
import com.draveto.sdk.care.api.listener.ICareListener;
import com.draveto.sdk.care.api.manager.CareUpdater;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.report.CareReporter;
import com.draveto.sdk.care.base.storage.CareStorage;
import com.tencent.shadow.dynamic.host.DynamicPluginManager;
import com.tencent.shadow.dynamic.host.EnterCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK 入口：宿主用 init() 设置一次，由此创建存储、安装内置的管理器并启动插件管理器（fromId 101）。
 * 插件状态、安装时间与错误记录保存在 SharedPreferences 中，重启后仍在。
 */
public class APKCare {

    /**
     * Double-checked locking; volatile keeps other threads from seeing a half-built instance.
     */
    private static volatile APKCare instance;

    private final CareLogger.LoggerClass mLogger = getLogger("APKCare");
    /**
     * Filled by setReady and installPlugin; an id that is missing counts as not ready.
     */
    private final Map<String, Boolean> mReady = new ConcurrentHashMap<>();
    private volatile Context mContext;
    private volatile CareConfig mConfig;
    private volatile ICareListener mListener;
    private volatile CareStorage mStorage;
    private volatile SharedPreferences mPrefs;
    private volatile Map<String, String> mLaunchConfig;
    /**
     * Heartbeats are allowed until setAllowHeart(false) is called.
     */
    private volatile boolean mAllowHeart = true;

    /**
     * Progress callbacks used by restartPlugin.
     */
    public interface IEnterListener {
        void onStart();

        void onSuccess();

        void onFailed();
    }

    public static APKCare getInstance() {
        if (instance == null) {
            synchronized (APKCare.class) {
                if (instance == null) {
                    instance = new APKCare();
                }
            }
        }
        return instance;
    }

    /**
     * Every tag starts with "APKCare-"; for example, getLogger("APKCare") gives the tag
     * "APKCare-APKCare".
     */
    public static CareLogger.LoggerClass getLogger(String logName) {
        return CareLogger.getLogger("APKCare").getLogger(logName);
    }

    /**
     * 宿主启动时调用一次
     */
    public void init(Context context, CareConfig config, ICareListener listener) {
        // Keeps the application context, so an activity passed in is not held.
        mContext = context.getApplicationContext();
        mConfig = config;
        mListener = listener;
        mStorage = new CareStorage(mContext);
        mPrefs = mContext.getSharedPreferences("care_plugin", Context.MODE_PRIVATE);
        // 安装宿主 assets 中内置的管理器、运行时与加载器
        mStorage.copyFileFromAssets(null, "manager.apk", mStorage.getManagerApkPath(), false);
        mStorage.copyFileFromAssets(null, "runtime.apk", mStorage.getRuntimeApkPath(), false);
        mStorage.copyFileFromAssets(null, "loader.apk", mStorage.getLoaderApkPath(), false);
        mLogger.d("init() 启动插件管理器...");
        // The manager is loaded from the path CareUpdater returns and entered once with type 101,
        // an empty bundle and no callback.
        new DynamicPluginManager(createUpdater(null)).enter(mContext, 101L, new Bundle(), null);
    }

    public Context getContext() {
        return mContext;
    }

    public CareConfig getConfig() {
        return mConfig;
    }

    public CareStorage getStorage() {
        return mStorage;
    }

    public ICareListener getListener() {
        return mListener;
    }

    public PackageManager getPackageManager() {
        return mContext.getPackageManager();
    }

    /**
     * 宿主应用的包信息
     */
    public PackageInfo getPackageInfo() {
        try {
            // With flags 0, only basic fields are filled; a failed lookup is rethrown as an
            // unchecked IllegalStateException.
            return getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 插件 Activity 类名 → 容器类名，"default" 为缺省容器
     */
    public void setLaunchConfig(Map<String, String> launchConfig) {
        mLaunchConfig = launchConfig;
    }

    public Map<String, String> getLaunchConfig() {
        return mLaunchConfig;
    }

    public CareZip getPlugin(String partKey) {
        // Needs init first; returns null for an unknown id.
        return mConfig.getCareZip(partKey);
    }

    public void setReady(String id, boolean ready) {
        mReady.put(id, ready);
    }

    public boolean isReady(String id) {
        // Both an absent entry and a stored false give false.
        return Boolean.TRUE.equals(mReady.get(id));
    }

    public void setAllowHeart(boolean allowHeart) {
        mAllowHeart = allowHeart;
    }

    public boolean isAllowHeart() {
        return mAllowHeart;
    }

    /**
     * The id is not used, so every updater reads the same manager apk path.
     */
    public CareUpdater createUpdater(String id) {
        return new CareUpdater(mStorage);
    }

    /**
     * 管理器包已更新：丢弃各插件的管理器，下次进入时重新创建
     */
    public void resetManager() {
        // Managers are cleared for every registered package; until one is set again, closePlugin
        // for that package only logs and returns.
        for (CareZip zip : mConfig.getCareZipList()) {
            zip.setPluginManager(null);
        }
    }

    public void setPluginState(String id, int state) {
        // apply() writes to disk asynchronously, but getPluginState in this process sees the new
        // value at once.
        mPrefs.edit().putInt("state_" + id, state).apply();
    }

    public int getPluginState(String id) {
        return mPrefs.getInt("state_" + id, 0);
    }

    /**
     * 插件包已安装（更新或回滚）：记录安装与更新时间
     */
    public void installPlugin(String id) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = mPrefs.edit();
        // The install time is written only once; for example, installs at t1 and then t2 leave
        // install=t1 and update=t2.
        if (!mPrefs.contains("install_" + id)) {
            editor.putLong("install_" + id, now);
        }
        editor.putLong("update_" + id, now).apply();
        // Installing also marks the package ready in memory.
        setReady(id, true);
    }

    public long getPluginInstallTime(String id) {
        return mPrefs.getLong("install_" + id, 0L);
    }

    public long getPluginUpdateTime(String id) {
        return mPrefs.getLong("update_" + id, 0L);
    }

    /**
     * 记录插件运行错误，随下次心跳上报，并上报崩溃事件
     */
    public synchronized void onPluginError(String partKey, String className, String message) {
        try {
            // Errors accumulate as a JSON array string; if the stored value cannot be parsed, the
            // failure is only logged and this error is not stored, but the crash event below is
            // still sent.
            JSONArray errors = new JSONArray(mPrefs.getString("error_" + partKey, "[]"));
            JSONObject error = new JSONObject();
            error.put("className", className);
            error.put("message", message);
            error.put("time", System.currentTimeMillis());
            errors.put(error);
            mPrefs.edit().putString("error_" + partKey, errors.toString()).apply();
        } catch (Exception e) {
            mLogger.e("onPluginError() " + e.getMessage());
        }
        CareReporter.sendEvent("onPluginCrash", partKey + ": " + className + ": " + message);
    }

    /**
     * 取出并清空插件的错误记录，JSON 数组字符串
     */
    public synchronized String clearPluginError(String id) {
        // Read and remove happen under the lock, so each error is returned once; the result is
        // "[]" when there are none.
        String errors = mPrefs.getString("error_" + id, "[]");
        mPrefs.edit().remove("error_" + id).apply();
        return errors;
    }

    public void closePlugin(String partKey) {
        CareZip zip = getPlugin(partKey);
        // Nothing is closed if the id is unknown or its manager was never set or has been reset.
        if (zip == null || zip.getPluginManager() == null) {
            mLogger.e("closePlugin() 插件未启动：" + partKey);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("KEY_PLUGIN_PART_KEY", partKey);
        zip.getPluginManager().enter(mContext, 401L, bundle, null);
    }

    /**
     * 重启插件（305：关闭、初始化并打开 enterName）。每次显示加载为 onStart，
     * 完成后关闭为 onSuccess，未完成就关闭为 onFailed。
     */
    public void restartPlugin(String pluginId, String enterName, Bundle bundle, final IEnterListener listener) {
        // mComplete belongs to this callback object, so each restart call tracks its own progress.
        CareBridge.call("enter", new CareEnter(mContext, 305L, pluginId, enterName, bundle, new EnterCallback() {
            private boolean mComplete;

            @Override
            public void onShowLoadingView() {
                listener.onStart();
            }

            @Override
            public void onEnterComplete() {
                mComplete = true;
            }

            @Override
            public void onCloseLoadingView() {
                // Each close reports success only if onEnterComplete came since the previous
                // close; the flag is then cleared, so a later show/close pair without completion
                // reports failure.
                if (mComplete) {
                    listener.onSuccess();
                } else {
                    listener.onFailed();
                }
                mComplete = false;
            }
        }));
    }
}
