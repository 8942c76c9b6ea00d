/*
 * Manages plugin packages for the SDK: it installs a plugin zip, prepares the zip's files in
 * parallel, binds to a separate plugin process, loads the plugin there, and then opens an
 * activity, starts or binds a service, or only initializes the plugin. enter and bind are the
 * entry points, and they map a numeric fromId to one of the private start or init methods, or to
 * close and uninstall. The start paths read the part key, zip path, hash, class name and extras
 * from the Bundle; while no plugin loader exists they run installPlugin and then loadPlugin, and
 * they call the plugin's Application onCreate only when the loaded map does not mark it as done.
 * The inherited controller and loader fields are the shared state: install and load happen only
 * while the loader is null, and close resets both so the next entry installs and binds again. Work
 * requested on the main thread moves to a thread pool, the start paths take the class lock, and
 * caller callbacks are posted through the inherited UI handler.
 */
package com.draveto.sdk.care.dynamic.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import b.InstallPluginException;
import b.InstalledPlugin;
import b.PluginConfig;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.api.config.CareZip;
import com.draveto.sdk.care.base.CareBasic;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.thread.CareThread;
import com.draveto.sdk.care.base.utils.MD5Util;
import com.draveto.sdk.care.base.utils.ProcessUtil;
import com.draveto.sdk.care.manager.CareManager;
import com.tencent.shadow.dynamic.host.EnterCallback;
import com.tencent.shadow.dynamic.loader.PluginServiceConnection;
import com.tencent.shadow.dynamic.manager.PluginManagerThatUseDynamicLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * @desc 插件管理
 */
public class CareDynamicManager extends PluginManagerThatUseDynamicLoader {

    /**
     * Kept so that close can ask ProcessUtil whether this instance runs in the main process.
     */
    private final Context mContext;
    // 管理器名称
    private final String mName;

    /**
     * All log lines from this manager go out under the one logger tag passed to
     * CareManager.getLogger.
     */
    private final CareLogger.LoggerClass mLogger = CareManager.getLogger("CareDynamicManager");

    public CareDynamicManager(Context context, String name) {
        super(context);
        mContext = context;
        // A null or empty name is replaced by a random UUID string, so every manager built without
        // a name gets a distinct name from getName.
        mName = TextUtils.isEmpty(name) ? UUID.randomUUID().toString() : name;
        mLogger.d("CarePluginManager 构造：context=" + mContext + ", name=" + mName);
        // The superclass installer is set up here in the constructor, before any installPlugin
        // call can use it.
        initInstaller();
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * The method is synchronized on this instance, while the start paths lock
     * CareDynamicManager.class before calling it, so an install is serialized both per manager and
     * across the start paths. Any Throwable, checked or not, leaves this method through
     * sneakyThrow without being wrapped.
     */
    public synchronized InstalledPlugin installPlugin(final String zip, final String hash, final boolean odex) {
        try {
            // 根据 zip 文件解析插件说明
            PluginConfig pluginConfig = installPluginFromZip(new File(zip), hash);
            // The keys are the part keys that prepareSoAndOdex iterates over; they are only logged
            // here.
            Set<String> keys = pluginConfig.parts.keySet();
            mLogger.d("installPlugin() 插件 zip 包 keys：" + keys + ", zip: " + zip);
            //存放需要等待完成的任务
            List<Future> allTasks = prepareApkFiles(pluginConfig);
            //存放需要从完成的任务提取的结果
            List<Future<Pair<String, String>>> soExtractTasks = prepareSoAndOdex(allTasks, pluginConfig, odex);

            for (Future task : allTasks) {
                // Every so-extraction task is also in allTasks, so once this loop ends the get
                // calls on soExtractTasks below no longer block. An exception from any loader,
                // runtime, so-extraction or odex task comes out here as ExecutionException and
                // stops the install.
                task.get();
            }
            // The map goes from the first element of each extraction Pair to its second, and
            // onInstallCompleted records it together with the config.
            HashMap<String, String> soPaths = new HashMap<>();
            for (Future<Pair<String, String>> soExtractTask : soExtractTasks) {
                Pair<String, String> soPathPair = soExtractTask.get();
                // A failed extraction has already stopped the install in the loop above.
                if (soPathPair != null) {
                    soPaths.put(soPathPair.first, soPathPair.second);
                }
            }
            mLogger.d("installPlugin() 解压 so、优化 dex 文件完成。");
            // This runs only after every loader, runtime, so and odex task has finished. The
            // config passed here already holds the default loader and runtime APKs that
            // prepareApkFiles may have filled in.
            onInstallCompleted(pluginConfig, soPaths);
            mLogger.d("installPlugin() 安装完成，记录到数据库。");
            // Reads back one installed-plugin record and returns it. If the query is empty, get(0)
            // throws IndexOutOfBoundsException, which the catch below rethrows unchanged.
            InstalledPlugin installedPlugin = getInstalledPlugins(1).get(0);
            mLogger.d("installPlugin() 当前插件：" + installedPlugin);
            return installedPlugin;
        } catch (Throwable e) {
            // sneakyThrow never returns. The throw keyword is there only so the compiler sees that
            // this path ends.
            throw sneakyThrow(e);
        }
    }

    /**
     * The steps run in a fixed order: the plugin process is bound first, then the runtime and the
     * loader are loaded from dir, and then the part is loaded. The inherited mPluginLoader that
     * the last step uses is only usable after loadPluginLoader.
     */
    public void loadPlugin(String dir, String partKey) {
        //开启独立进程
        if (mPpsController == null) {
            // getPluginProcessServiceName throws IllegalArgumentException for a part key that has
            // no CareZip or no enter service, so such a key fails here, before any bind.
            bindPluginProcessService(getPluginProcessServiceName(partKey));
            // The wait is capped at 10 seconds. Binding happens only while the inherited
            // controller is null, and close sets it back to null.
            waitServiceConnected(10, TimeUnit.SECONDS);
        }
        //加载 runtime
        loadRunTime(dir);
        //加载 loader
        loadPluginLoader(dir);
        //开始加载插件
        if (!mPluginLoader.getLoadedPlugin().containsKey(partKey)) {
            // The part is loaded only if the loader's map does not already hold the key, so
            // repeating the call for an already loaded part does not load it again.
            mLogger.i("loadPlugin() partKey: " + partKey);
            mPluginLoader.loadPlugin(partKey);
        }
    }



    /**
     * 进入插件 - 服务
     *
     * @param context
     * @param bundle
     */
    private void startService(final Context context, final Bundle bundle) {
        // The body runs under the class-wide lock, so it never overlaps with the startActivity,
        // bindService or initPlugin runnables. Failures here are only logged, and the caller gets
        // no result.
        Runnable callbackRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (CareDynamicManager.class) {
                    try {
                        String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
                        String zipPath = bundle.getString("KEY_PLUGIN_ZIP_PATH");
                        String hash = bundle.getString("KEY_PLUGIN_CONFIG");
                        String className = bundle.getString("KEY_PLUGIN_CLASSNAME");
                        Bundle extras = bundle.getBundle("KEY_EXTRAS");

                        // Unlike startActivity and bindService, this check lets a null class name
                        // through.
                        if (zipPath == null || partKey == null) {
                            mLogger.e("无法启动服务，请检查启动参数！");
                            return;
                        }
                        File zipFile = new File(zipPath);
                        if (!zipFile.exists()) {
                            mLogger.e("无法启动服务，插件包不存在！");
                            return;
                        }
                        Intent bizIntent = new Intent();
                        bizIntent.setClassName(context.getPackageName(), className);
                        if (extras != null) {
                            bizIntent.replaceExtras(extras);
                        }

                        // Install and load run only for the first plugin. Once any loader exists,
                        // the zip and hash are not read again, and the flow goes straight to the
                        // loaded map for partKey.
                        if (mPluginLoader == null) {
                            // 安装并加载插件
                            InstalledPlugin installedPlugin = installPlugin(zipPath, hash, true);
                            loadPlugin(installedPlugin.dir, partKey);
                        }

                        // A null or false value means the plugin Application's onCreate has not
                        // yet been marked as called for this part, so both cases trigger the call.
                        // Example: after a fresh load the flag is false, the call is made, and a
                        // later start for the same part skips it only if the loader then reports
                        // true.
                        Boolean callApplicationOnCreate = mPluginLoader.getLoadedPlugin().get(partKey);
                        if (callApplicationOnCreate == null || !callApplicationOnCreate) {
                            mLogger.d("startService() call application...");
                            mPluginLoader.callApplicationOnCreate(partKey);
                        }
                        // bizIntent names a class in the host package; the loader receives it as
                        // the service to start in the plugin process.
                        mPluginLoader.startPluginService(bizIntent);
                    } catch (Exception e) {
                        mLogger.e("无法启动服务: " + e.getMessage() + ", trace: " + Log.getStackTraceString(e));
                    }
                }
            }
        };
        // Looper.myLooper() returns null on a thread without a looper, so any thread other than
        // the main thread runs the work inline and blocks until it ends. Only a call from the main
        // thread is handed to the fixed pool, which keeps the blocking install, the 10-second wait
        // and the loading off the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            callbackRunnable.run();
        } else {
            CareThread.fixedPool.execute(callbackRunnable);
        }
    }

    /**
     * 进入插件 - 界面
     *
     * @param context
     * @param bundle
     * @param callback
     */
    private void startActivity(final Context context, final Bundle bundle, final EnterCallback callback) {
        // The callback methods are always posted through mUiHandler and never called from the
        // worker thread itself. A run ends with onCloseLoadingView posted exactly once on every
        // path, after onShowLoadingView.
        Runnable callbackRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (CareDynamicManager.class) {
                    if (callback != null) {
                        // Posted before validation, so the loading view appears even when the
                        // parameters then turn out to be invalid.
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onShowLoadingView();
                            }
                        });
                    }

                    boolean success = false;
                    try {
                        String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
                        String zipPath = bundle.getString("KEY_PLUGIN_ZIP_PATH");
                        String hash = bundle.getString("KEY_PLUGIN_CONFIG");
                        String className = bundle.getString("KEY_PLUGIN_CLASSNAME");
                        Bundle extras = bundle.getBundle("KEY_EXTRAS");

                        // The class name is required here because it becomes the activity
                        // component that convertActivityIntent maps.
                        if (zipPath == null || partKey == null || className == null) {
                            mLogger.e("startActivity() 无法打开插件，请检查启动参数！");
                            if (callback != null) {
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onCloseLoadingView();
                                    }
                                });
                            }
                            // A return inside try skips the !success block below, which is why
                            // each early exit posts its own onCloseLoadingView.
                            return;
                        }
                        File zipFile = new File(zipPath);
                        if (!zipFile.exists()) {
                            mLogger.e("startActivity() 无法打开插件，插件包不存在！");
                            if (callback != null) {
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onCloseLoadingView();
                                    }
                                });
                            }
                            return;
                        }

                        mLogger.i("startActivity() partKey: " + partKey + ", className: " + className + ", zipPath: " + zipPath);
                        Intent bizIntent = new Intent();
                        bizIntent.setClassName(context.getPackageName(), className);
                        if (extras != null) {
                            bizIntent.replaceExtras(extras);
                        }

                        // 安装并加载 dex
                        if (mPluginLoader == null) {
                            // 安装插件
                            InstalledPlugin installedPlugin = installPlugin(zipPath, hash, true);
                            // 加载插件
                            loadPlugin(installedPlugin.dir, partKey);
                        }

                        // Same onCreate check as in startService, and convertActivityIntent
                        // repeats it. The second check is left out once the flag reads true.
                        Boolean callApplicationOnCreate = mPluginLoader.getLoadedPlugin().get(partKey);
                        if (callApplicationOnCreate == null || !callApplicationOnCreate) {
                            // 这里不会每次都执行，支持仅在需要的时候调用
                            mLogger.d("startActivity() call application...");
                            mPluginLoader.callApplicationOnCreate(partKey);
                        }

                        // Converts the host-side intent into the one the plugin process launches,
                        // and loads the part first if the loader does not yet list it.
                        Intent pluginIntent = convertActivityIntent(partKey, bizIntent);
                        // setFlags replaces every flag on the converted intent with
                        // FLAG_ACTIVITY_NEW_TASK alone.
                        pluginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                        mLogger.d("startActivity() start activity: " + className);
                        // 打开插件界面
                        mPluginLoader.startActivityInPluginProcess(pluginIntent);
                        // success is set before the callback is scheduled, so an exception can no
                        // longer reach this point with success still true and post a second close.
                        success = true;
                        if (callback != null) {
                            // Completion and closing of the loading view are both delayed by 2000
                            // ms after the start request, and in that order.
                            mUiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onEnterComplete();
                                    callback.onCloseLoadingView();
                                }
                            }, 2000L);
                        }
                    } catch (Exception e) {
                        mLogger.e("startActivity() 无法打开插件！" + Log.getStackTraceString(e));
                    }

                    // This is reached only after an exception in the try, because the early
                    // returns and the success path leave success handled on their own.
                    if (!success) {
                        if (callback != null) {
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCloseLoadingView();
                                }
                            });
                        }
                    }
                }
            }
        };
        if (Looper.myLooper() != Looper.getMainLooper()) {
            callbackRunnable.run();
        } else {
            CareThread.fixedPool.execute(callbackRunnable);
        }
    }

    /**
     * 进入插件 - 绑定服务
     *
     * @param context
     * @param bundle
     * @param connection
     */
    private void bindService(final Context context, final Bundle bundle, final ServiceConnection connection) {
        // The wrapper below forwards connection events to the caller's ServiceConnection on
        // mUiHandler. A bind that fails or throws is only logged, and the caller's connection then
        // receives no callback at all.
        Runnable callbackRunnable = new Runnable() {
            @Override
            public void run() {
                // It shares the class lock with the other start paths, so a bind never runs during
                // another install or load.
                synchronized (CareDynamicManager.class) {
                    try {
                        String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
                        String zipPath = bundle.getString("KEY_PLUGIN_ZIP_PATH");
                        String hash = bundle.getString("KEY_PLUGIN_CONFIG");
                        String className = bundle.getString("KEY_PLUGIN_CLASSNAME");
                        Bundle extras = bundle.getBundle("KEY_EXTRAS");

                        // Class name, zip path and part key must all be present, and the zip must
                        // exist on disk, before anything is installed.
                        if (zipPath == null || partKey == null || className == null) {
                            mLogger.e("无法绑定服务，请检查启动参数！");
                            return;
                        }
                        File zipFile = new File(zipPath);
                        if (!zipFile.exists()) {
                            mLogger.e("无法绑定服务，插件包不存在！");
                            return;
                        }
                        Intent bizIntent = new Intent();
                        bizIntent.setClassName(context.getPackageName(), className);
                        if (extras != null) {
                            bizIntent.replaceExtras(extras);
                        }

                        if (mPluginLoader == null) {
                            // 安装并加载插件
                            InstalledPlugin installedPlugin = installPlugin(zipPath, hash, true);
                            loadPlugin(installedPlugin.dir, partKey);
                        }

                        Boolean callApplicationOnCreate = mPluginLoader.getLoadedPlugin().get(partKey);
                        if (callApplicationOnCreate == null || !callApplicationOnCreate) {
                            mLogger.d("bindService() call application...");
                            mPluginLoader.callApplicationOnCreate(partKey);
                        }
                        // BIND_AUTO_CREATE asks for the plugin service to be created if it is not
                        // running. A null connection is accepted; events are then dropped.
                        boolean isBind = mPluginLoader.bindPluginService(bizIntent, new PluginServiceConnection() {
                            @Override
                            public void onServiceConnected(final ComponentName name, final IBinder service) {
                                if (connection != null) {
                                    mUiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            connection.onServiceConnected(name, service);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onServiceDisconnected(final ComponentName name) {
                                if (connection != null) {
                                    mUiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            connection.onServiceDisconnected(name);
                                        }
                                    });
                                }
                            }
                        }, Context.BIND_AUTO_CREATE);
                        // false means the loader did not accept the bind request, which is only
                        // logged.
                        if (!isBind) {
                            mLogger.e("绑定 Service 失败！");
                        }
                    } catch (Exception e) {
                        mLogger.e("绑定 Service 异常: " + e.getMessage());
                    }
                }
            }
        };
        if (Looper.myLooper() != Looper.getMainLooper()) {
            callbackRunnable.run();
        } else {
            CareThread.fixedPool.execute(callbackRunnable);
        }
    }

    /**
     * 初始化插件
     *
     * @param context
     * @param bundle
     * @param callback
     * @param callApply
     */
    private void initPlugin(final Context context, final Bundle bundle, final EnterCallback callback, final boolean callApply) {
        // Validation runs on the calling thread before any dispatch, so on these early exits
        // onCloseLoadingView is called directly on that thread, not posted, and onShowLoadingView
        // is never sent.
        String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
        String zipPath = bundle.getString("KEY_PLUGIN_ZIP_PATH");
        String hash = bundle.getString("KEY_PLUGIN_CONFIG");
        mLogger.d("initPlugin() partKey: " + partKey + ", zipPath: " + zipPath + ", hash: " + hash);

        if (zipPath == null || partKey == null) {
            mLogger.e("initPlugin() 无法初始化，请检查启动参数！");
            if (callback != null) {
                callback.onCloseLoadingView();
            }
            return;
        }
        File zipFile = new File(zipPath);
        if (!zipFile.exists()) {
            mLogger.e("initPlugin() 无法初始化，插件包不存在！");
            if (callback != null) {
                callback.onCloseLoadingView();
            }
            return;
        }

        // onShowLoadingView is posted before the lock is taken, so it can appear while another
        // start path still holds the lock.
        Runnable callbackRunnable = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onShowLoadingView();
                        }
                    });
                }

                // On success onEnterComplete is posted from inside the lock. On failure only the
                // log line is written, and the close after the lock runs either way.
                synchronized (CareDynamicManager.class) {
                    try {
                        if (mPluginLoader == null) {
                            // 安装并加载插件
                            InstalledPlugin installedPlugin = installPlugin(zipPath, hash, true);
                            loadPlugin(installedPlugin.dir, partKey);
                        }
                        mLogger.d("initPlugin() plugin loaded.");

                        Boolean callApplicationOnCreate = mPluginLoader.getLoadedPlugin().get(partKey);
                        // callApply decides whether onCreate is called at all. Example: enter with
                        // fromId 201 passes false and only installs and loads the plugin, while
                        // 301 passes true and also calls onCreate if the flag is null or false.
                        if (callApply && (callApplicationOnCreate == null || !callApplicationOnCreate)) {
                            mLogger.d("initPlugin() call application...");
                            mPluginLoader.callApplicationOnCreate(partKey);
                        }

                        if (callback != null) {
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onEnterComplete();
                                }
                            });
                        }
                    } catch (Exception e) {
                        mLogger.e("initPlugin() failure: " + e.getMessage(), e);
                    }
                }
                // This sits outside the try, so onCloseLoadingView is posted after success and
                // failure alike, and always after onEnterComplete when that was posted.
                if (callback != null) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCloseLoadingView();
                        }
                    });
                }
            }
        };
        if (Looper.myLooper() != Looper.getMainLooper()) {
            callbackRunnable.run();
        } else {
            CareThread.fixedPool.execute(callbackRunnable);
        }
    }

    /**
     * 解压 so 并优化插件 dex
     */
    private List<Future<Pair<String, String>>> prepareSoAndOdex(List<Future> allTasks,
                                                          PluginConfig pluginConfig,
                                                          boolean odex) {
        // Two lists are filled: the so tasks go into both allTasks and this list, the odex tasks
        // only into allTasks. Example: two parts with odex true give allTasks 2 (loader and
        // runtime) + 2 + 2 = 6 entries and this list 2.
        LinkedList<Future<Pair<String, String>>> soExtractTasks = new LinkedList<>();
        Iterator<Map.Entry<String, PluginConfig.PartInfo>> iterator = pluginConfig.parts.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, PluginConfig.PartInfo> entry = iterator.next();
            final String partKey = entry.getKey();
            final File apkFile = entry.getValue().apkFile;
            // All tasks go to the cached pool and run at the same time. partKey and apkFile are
            // final copies taken per entry, so each task reads its own part.
            Future<Pair<String, String>> soExtractTask = CareThread.cachedPool.submit(new Callable<Pair<String, String>>() {
                @Override
                public Pair<String, String> call() throws Exception {
                    mLogger.d("extractSo() start...");
                    Pair<String, String> soPathPair = null;
                    try {
                        // Failures are logged and rethrown, so one part's failed so extraction
                        // fails the whole install, as exceptions from the odex task do.
                        soPathPair = extractSo(pluginConfig.uuid, partKey, apkFile);
                    } catch (InstallPluginException e) {
                        mLogger.e("prepareSoAndOdex() InstallPluginException: " + e.getMessage());
                        throw e;
                    } catch (Exception e) {
                        mLogger.e("prepareSoAndOdex() Exception: " + e.getMessage());
                        throw e;
                    }
                    mLogger.d("extractSo() end. soPathPair=" + soPathPair);
                    return soPathPair;
                }
            });
            // allTasks is the mutable list that prepareApkFiles returned; this method adds to it
            // in place.
            allTasks.add(soExtractTask);
            soExtractTasks.add(soExtractTask);
            // With odex false, no per-part dex work is scheduled, but the loader and runtime odex
            // tasks from prepareApkFiles still run.
            if (odex) {
                Future oDexTask = CareThread.cachedPool.submit(new Callable() {
                    @Override
                    public Object call() {
                        mLogger.d("oDexPlugin() partKey=" + partKey + ", start...");
                        oDexPlugin(pluginConfig.uuid, partKey, apkFile);
                        mLogger.d("oDexPlugin() partKey=" + partKey + ", end.");
                        return null;
                    }
                });
                allTasks.add(oDexTask);
            }
        }
        // Only the so results are returned, because installPlugin needs their Pair values and not
        // the odex results.
        return soExtractTasks;
    }

    /**
     * 提取 dex 优化文件
     *
     * @param pluginConfig
     */
    private List<Future> prepareApkFiles(PluginConfig pluginConfig) {
        // The list returned here is also the list that prepareSoAndOdex extends, and installPlugin
        // waits on every entry of it.
        LinkedList<Future> allTasks = new LinkedList<>();
        // When the zip's config has no loader APK, the default from storage is used and written
        // into the config, with its MD5 in upper case, so onInstallCompleted records it.
        if (pluginConfig.loaderApk == null) {
            File loaderApkFile = APKCare.getInstance().getStorage().getLoaderApkFile();
            pluginConfig.loaderApk = new PluginConfig.ApkFileInfo(loaderApkFile, MD5Util.md5File2(loaderApkFile).toUpperCase());
            mLogger.i("prepareApkFiles() 使用默认的 loader: " + loaderApkFile.getPath());
        } else {
            mLogger.i("prepareApkFiles() 使用自定义的 loader...");
        }
        // The task reads pluginConfig.loaderApk.file when it runs, so the field must be set before
        // the task is submitted, as the branch above does.
        Future odexLoaderTask = CareThread.cachedPool.submit(new Callable() {
            @Override
            public Object call() {
                mLogger.d("oDexPluginLoaderOrRunTime() oDex loader...");
                oDexPluginLoaderOrRunTime(pluginConfig.uuid, 3, pluginConfig.loaderApk.file);
                mLogger.d("oDexPluginLoaderOrRunTime() oDex loader finish.");
                return null;
            }
        });
        allTasks.add(odexLoaderTask);

        // The runtime APK uses the same fallback as the loader: the storage default with its
        // upper-case MD5 is written into the config.
        if (pluginConfig.runtimeApk == null) {
            File runtimeApkFile = APKCare.getInstance().getStorage().getRuntimeApkFile();
            pluginConfig.runtimeApk = new PluginConfig.ApkFileInfo(runtimeApkFile, MD5Util.md5File2(runtimeApkFile).toUpperCase());
            mLogger.i("prepareApkFiles() 使用默认的 runtime: " + runtimeApkFile.getPath());
        } else {
            mLogger.i("prepareApkFiles() 使用自定义的 runtime...");
        }
        Future odexRuntimeTask = CareThread.cachedPool.submit(new Callable() {
            @Override
            public Object call() {
                mLogger.d("oDexPluginLoaderOrRunTime() oDex runtime...");
                oDexPluginLoaderOrRunTime(pluginConfig.uuid, 4, pluginConfig.runtimeApk.file);
                mLogger.d("oDexPluginLoaderOrRunTime() oDex runtime finish.");
                return null;
            }
        });
        allTasks.add(odexRuntimeTask);
        // Two entries at this point, the loader odex task and the runtime odex task.
        return allTasks;
    }

    /**
     * In the main process this tears down the plugin process and clears both inherited fields. In
     * any other process it only reports the exit to the host through onPluginCallHost.
     */
    public void close(Bundle bundle) {
        String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
        if (ProcessUtil.isMainProcess(mContext)) {
            try {
                // If the controller is already null, the resulting NullPointerException is caught
                // by the generic catch and logged, and the reset below still runs.
                mPpsController.exit();
            } catch (RemoteException e) {
                mLogger.e("close() RemoteException: " + e.getMessage());
            } catch (Exception e) {
                mLogger.e("close() Exception: " + e.getMessage());
            }
            // With both fields null, the next start path installs and loads again, and loadPlugin
            // binds a new plugin-process service.
            mPpsController = null;
            mPluginLoader = null;
            APKCare.getInstance().setPluginState(partKey, 4);
        } else {
            // The host side receives the event name "onPluginExit" with the part key under
            // "partKey" and a null third argument.
            HashMap<String, Object> values = new HashMap<>();
            values.put("partKey", partKey);
            CareBasic.onPluginCallHost("onPluginExit", values, null);
        }
    }

    public void bind(Context context, long fromId, Bundle bundle, ServiceConnection connection) {
        // 304 is the only fromId that bind handles; any other value is logged and ignored, and the
        // connection is never called.
        if (fromId == 304L) {
            bindService(context, bundle, connection);
        } else {
            mLogger.e("bind() 不认识的 fromId: " + fromId);
        }
    }

    /**
     * Maps fromId to an action and runs it; an unknown value is only logged. 201 and 203 share one
     * branch, and 204 and 305 first close and then initialize.
     */
    public void enter(Context context, long fromId, Bundle bundle, EnterCallback callback) {
        mLogger.d("enter() fromId: " + fromId);
        if (fromId == 101L) {
            CareManager.getInstance().init();
        } else if (fromId == 102L) {
            CareManager.getInstance().check(callback);
        } else if (fromId == 201L || fromId == 203L) {
            // false means the plugin is installed and loaded without calling its Application
            // onCreate.
            initPlugin(context, bundle, callback, false);
        } else if (fromId == 202L) {
            uninstall();
        } else if (fromId == 301L) {
            initPlugin(context, bundle, callback, true);
        } else if (fromId == 303L) {
            startService(context, bundle);
        } else if (fromId == 302L) {
            startActivity(context, bundle, callback);
        } else if (fromId == 401L) {
            close(bundle);
        } else if (fromId == 204L) {
            // close clears the controller and loader, so the initPlugin that follows installs,
            // binds and loads from scratch.
            close(bundle);
            initPlugin(context, bundle, callback, false);
        } else if (fromId == 305L) {
            // When called on the main thread, initPlugin and startActivity each queue a runnable
            // on the fixed pool. Both take the class lock, so the two never overlap. The callback
            // then gets show and close calls from both runs.
            close(bundle);
            initPlugin(context, bundle, callback, false);
            startActivity(context, bundle, callback);
        } else {
            mLogger.e("enter() 不认识的 fromId: " + fromId);
        }
    }

    /**
     * Removes the installed-plugin record for the inherited mUuid. Failures are only logged, and
     * the loader and controller fields are left as they are.
     */
    public void uninstall() {
        try {
            deleteInstalledPlugin(mUuid);
        } catch (Exception e) {
            mLogger.e("uninstall() Exception: " + e.getMessage());
        }
    }

    /**
     * The configured device ABI wins whenever it is non-null, even if empty. Otherwise the
     * superclass picks one. If that throws, the first ABI the plugin supports is used, and "" when
     * there are none. Example: the superclass throws and the plugin supports {"arm64-v8a",
     * "armeabi-v7a"}, so the result is "arm64-v8a"; a null or empty array gives "".
     */
    @Override
    public String getPluginPreferredAbi(String[] pluginSupportAbis, File destinationDirectory) {
        String deviceAbi = APKCare.getInstance().getConfig().getDeviceAbi();
        if (deviceAbi == null) {
            try {
                deviceAbi = super.getPluginPreferredAbi(pluginSupportAbis, destinationDirectory);
            } catch (InstallPluginException e) {
                mLogger.e("getPluginPreferredAbi() InstallPluginException: " + e.getMessage());
                if (pluginSupportAbis != null && pluginSupportAbis.length > 0) {
                    deviceAbi = pluginSupportAbis[0];
                }
                if (deviceAbi == null) {
                    deviceAbi = "";
                }
            }
        }
        return deviceAbi;
    }

    /**
     * Returns the enter service named by the CareZip config for this key. loadPlugin binds to it
     * as the plugin-process service.
     */
    public String getPluginProcessServiceName(String key) {
        CareZip careZip = APKCare.getInstance().getConfig().getCareZip(key);
        // Both a missing config and an empty service name are rejected with
        // IllegalArgumentException rather than returning null.
        if (careZip == null || TextUtils.isEmpty(careZip.getEnterService())) {
            throw new IllegalArgumentException("Unexpected plugin load request: " + key);
        }
        return careZip.getEnterService();
    }

    /**
     * It needs a loader that already exists. The part is loaded if the map does not list it, and
     * onCreate is called when the flag is null or false, before the loader rewrites the intent.
     */
    public Intent convertActivityIntent(String partKey, Intent intent) {
        Map<String, Boolean> map = mPluginLoader.getLoadedPlugin();
        mLogger.i("convertActivityIntent() partKey: " + partKey + ", map: " + map);
        // 加载插件
        if (!map.containsKey(partKey)) {
            mLogger.i("convertActivityIntent() partKey: " + partKey);
            mPluginLoader.loadPlugin(partKey);
        }
        Boolean callApplicationOnCreate = map.get(partKey);
        if (callApplicationOnCreate == null || !callApplicationOnCreate) {
            mLogger.d("convertActivityIntent() call application...");
            mPluginLoader.callApplicationOnCreate(partKey);
        }
        // The loader's conversion result is returned unchanged; startActivity then replaces its
        // flags.
        return mPluginLoader.convertActivityIntent(intent);
    }

    // 抛出异常而无需声明受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The unchecked cast to T is erased at runtime, so the original Throwable is thrown as it
        // is, even a checked one, without being wrapped or declared. The RuntimeException return
        // type only lets callers write throw sneakyThrow(e).
        throw (T) throwable;
    }
}
