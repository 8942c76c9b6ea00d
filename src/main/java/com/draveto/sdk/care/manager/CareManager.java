/*
 * Manages the host app's plugin zip packages. Construction sets up reporting, and in the main
 * process it also connects a messenger on the Android main thread. init() prepares each configured
 * zip, and in the main process it then schedules the heartbeat, prunes stored history and asks the
 * network for updates. Each zip is copied from assets in the main process, checked through the
 * config.json inside it against the host versionCode, and given a DynamicPluginManager, and is
 * then backed up and unpacked on a background pool. updatePluginRuntime replaces the installed
 * manager and runtime APKs only when the copies bundled in a plugin carry a higher versionCode.
 */
package com.draveto.sdk.care.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.api.alarm.CareHeartReceiver;
import com.draveto.sdk.care.api.config.CareConfig;
import com.draveto.sdk.care.api.config.CareZip;
import com.draveto.sdk.care.api.listener.ICareListener;
import com.draveto.sdk.care.api.manager.CareUpdater;
import com.draveto.sdk.care.base.CareBasic;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.messenger.CareMessenger;
import com.draveto.sdk.care.base.report.CareReporter;
import com.draveto.sdk.care.base.storage.CareStorage;
import com.draveto.sdk.care.base.thread.CareThread;
import com.draveto.sdk.care.base.utils.HeartUtil;
import com.draveto.sdk.care.base.utils.ProcessUtil;
import com.draveto.sdk.care.base.utils.ZipUtil;
import com.draveto.sdk.care.base.zip.PluginZip;
import com.draveto.sdk.care.manager.bridge.CareBridgeImpl;
import com.draveto.sdk.care.manager.bridge.CareBridgeInterfaceImpl;
import com.draveto.sdk.care.manager.listener.CareManagerMessenger;
import com.draveto.sdk.care.manager.network.CareNetwork;
import com.draveto.sdk.care.manager.network.CareNetworkListener;
import com.draveto.sdk.care.manager.network.CareUpdateBean;
import com.draveto.sdk.care.manager.report.CareReporterImpl;
import com.draveto.sdk.care.manager.utils.CareHelper;
import com.tencent.shadow.dynamic.host.DynamicPluginManager;
import com.tencent.shadow.dynamic.host.EnterCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.math.BigInteger;
import java.util.List;

import okhttp3.Call;

import org.apache.commons.io.FileUtils;

/**
 * SDK 管理器
 *
 */
public class CareManager {

    /**
     * Lazily created singleton; volatile lets the double-checked locking in getInstance publish a
     * fully constructed object.
     */
    private static volatile CareManager instance = null;
    /**
     * Assigned only inside the constructor's main-process Observable, so it stays null in other
     * processes and until that block has run.
     */
    private volatile CareMessenger mMessenger;
    /**
     * Heartbeat period in minutes, default 60; the setter ignores values under 5 and the getter
     * raises anything under 10 to 10.
     */
    private volatile int mHeartInterval = 60;
    private final CareLogger.LoggerClass mLogger;
    private final Context mContext;
    private final CareConfig mConfig;
    private final CareStorage mStorage;
    private final ICareListener mListener;
    private final boolean mDebug;
    private final CareBridgeImpl mBridge;
    private final PackageManager mPackageManager;

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * managers.
     */
    public static CareManager getInstance() {
        if (instance == null) {
            synchronized (CareManager.class) {
                if (instance == null) {
                    instance = new CareManager();
                }
            }
        }
        return instance;
    }

    /**
     * Child loggers all hang under the "CareManager" logger, so output from related classes shares
     * one root.
     */
    public static CareLogger.LoggerClass getLogger(String logName) {
        return CareLogger.getLogger("CareManager").getLogger(logName);
    }

    /**
     * All collaborators are read from APKCare once, when the object is built, and stored in final
     * fields that are never refreshed afterwards.
     */
    public CareManager() {
        mLogger = CareManager.getLogger("CareManager");
        mContext = APKCare.getInstance().getContext();
        mConfig = APKCare.getInstance().getConfig();
        mStorage = APKCare.getInstance().getStorage();
        mListener = APKCare.getInstance().getListener();
        mDebug = APKCare.getInstance().getConfig().isDebug();
        mBridge = CareBridgeImpl.getInstance();
        mPackageManager = APKCare.getInstance().getPackageManager();

        // The reporter is initialised in every process, and before the main-process start event is
        // sent through it.
        CareReporter.init(mContext, new CareReporterImpl());
        // 仅在主进程中初始化插件信使
        if (ProcessUtil.isMainProcess(mContext)) {
            // 统计SDK管理器启动的次数，进行数据上报
            CareReporter.sendEvent("onManagerStart");

            // The Observable never emits; subscribing only runs the body on the main thread, where
            // the messenger is created and connected.
            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                    // The field is assigned before connect(), so other code can see the messenger
                    // object even before it has finished connecting.
                    mMessenger = new CareMessenger(CareBasic.HOST_MESSENGER, new CareManagerMessenger());
                    mMessenger.connect(mContext);
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }

    /**
     * 启动初始化
     */
    public void init() {
        // 初始化插件
        initCareZips();
        // 仅主进程执行
        if (ProcessUtil.isMainProcess(mContext)) {
            // 启动轮询功能
            startHeart();
            // 检测存储规则，删除历史文件
            checkStorage();
            // 执行更新检测任务
            checkUpdate();
        }
    }

    /**
     * 执行进入，先更新再执行进入
     */
    public void check(final EnterCallback callback) {
        // The loading view is shown first, and every branch below ends with onEnterComplete
        // followed by onCloseLoadingView.
        if (callback != null) {
            callback.onShowLoadingView();
        }
        // Only the main process cleans storage and checks for updates; other processes complete
        // entry at once with the files they already have.
        if (ProcessUtil.isMainProcess(mContext)) {
            checkStorage();
            // Completion waits for the network result instead of running inline, so entry uses
            // whatever the update check has left in place.
            checkUpdate(new CareNetworkListener() {
                @Override
                public void onSuccess(CareUpdateBean bean) {
                    if (callback != null) {
                        // 回调完成状态，执行后续打开动作
                        callback.onEnterComplete();
                        callback.onCloseLoadingView();
                    }
                }

                // A failed update check is handled exactly like a success, so entry still goes
                // ahead with the plugins already installed.
                @Override
                public void onFailure(Call call, Exception e) {
                    if (callback != null) {
                        // 回调完成状态，执行后续打开动作
                        callback.onEnterComplete();
                        callback.onCloseLoadingView();
                    }
                }
            });
        } else {
            if (callback != null) {
                // 回调完成状态，执行后续打开动作
                callback.onEnterComplete();
                callback.onCloseLoadingView();
            }
        }
    }

    /**
     * 启动轮询机制
     */
    private void startHeart() {
        // When APKCare disallows the heartbeat, nothing is scheduled and the interval setting has
        // no effect.
        if (!APKCare.getInstance().isAllowHeart()) {
            mLogger.d("startHeart() 不允许开启轮询心跳.");
            return;
        }
        // getHeartInterval returns a long, so the product is computed in long arithmetic; the
        // default 60 min gives 60 * 60 * 1000 = 3,600,000 ms.
        long interval = this.getHeartInterval() * 60 * 1000;
        // Debug mode replaces the interval with 30,000 ms, while the log line below still prints
        // the configured minutes.
        if (APKCare.getInstance().getConfig().isDebug()) {
            // Debug 模式：30 秒
            interval = 30 * 1000;
            mLogger.d("startHeart() " + (interval / 1000) + "s(DEBUG).");
        }
        mLogger.d("startHeart() 开启心跳: " + this.getHeartInterval() + "min...");
        // The receiver class, the update request code and the millisecond interval are handed to
        // HeartUtil; this class never restarts the heartbeat after a later setHeartInterval call.
        HeartUtil.getInstance(mContext)
                .start(CareHeartReceiver.class, CareBridgeInterfaceImpl.REQUEST_CODE_CHECK_UPDATE, interval);
    }

    /**
     * 改变轮询时间，最低为5分钟
     *
     * @param minutes
     */
    public void setHeartInterval(int minutes) {
        // Values below 5 are ignored and the previous interval is kept.
        if (5 > minutes) {
            mLogger.d("setHeartInterval() interval minutes is smaller than 5min");
            return;
        }
        mLogger.d("setHeartInterval() interval minutes: " + minutes + "min");
        // Values from 5 to 9 are stored as given but read back as 10; for example, setting 7 makes
        // getHeartInterval store and return 10.
        if (mHeartInterval != minutes) {
            mHeartInterval = minutes;
        }
    }

    /**
     * 获取轮询频率
     *
     * @return
     */
    public long getHeartInterval() {
        // The clamp is written back to the field, so the raised value persists after the first
        // read.
        if (mHeartInterval < 10) {
            mHeartInterval = 10;
        }
        mLogger.d("getHeartInterval() " + mHeartInterval + " min.");
        return mHeartInterval;
    }

    /**
     * 插件列表初始化
     */
    private void initCareZips() {
        mLogger.d("initCareZips() start init...");
        // The list is iterated without a null check, so the config must supply a list, even an
        // empty one.
        List<CareZip> list = mConfig.getCareZipList();
        for (CareZip zip : list) {
            // The path is set in every process, so non-main processes point at the same file the
            // main process installs.
            String outPath = mStorage.getCurrentPluginPath(zip.getId());
            zip.setPath(outPath);
            // 仅主进程执行
            if (ProcessUtil.isMainProcess(mContext)) {
                mLogger.d("initCareZips() CareId：" + zip.getId() + "，安装 Zip 包：" + zip.getPath());
                // The copy result is used only for logging; a failed copy still reaches
                // initZipConfig, which checks on its own that the file exists.
                if (mStorage.copyFileFromAssets(zip.getId(), zip.getName(), zip.getPath(), mDebug)) {
                    mLogger.d("initCareZips() CareId：" + zip.getId() + "，安装 Zip 包，完成！" + zip.getPath());
                }
            }
            // 添加插件文件
            if (initZipConfig(zip)) {
                APKCare.getInstance().setReady(zip.getId(), true);
                if (mListener != null) {
                    mListener.onPluginZipFileReady(zip.getId(), true);
                }
                mLogger.d("initCareZips() done. " + zip.getId());
            } else {
                APKCare.getInstance().setReady(zip.getId(), false);
                if (mListener != null) {
                    mListener.onPluginZipFileReady(zip.getId(), false);
                }
            }
        }
        mLogger.d("initCareZips() finish!");
    }

    /**
     * 初始化插件
     *
     * @param zip
     */
    public boolean initZipConfig(final CareZip zip) {
        // A null zip is logged as "null" through string concatenation and rejected without any
        // further work.
        if (zip == null || TextUtils.isEmpty(zip.getPath())) {
            mLogger.d("initZipConfig() 插件不存在：" + zip);
            return false;
        }
        final File outFile = new File(zip.getPath());
        if (!outFile.exists()) {
            mLogger.d("initZipConfig() 插件不存在：" + zip.getId());
            return false;
        }
        // config.json is read straight out of the zip without unpacking it; a parse failure
        // returns false before the hash or the plugin manager is set.
        String configJSON = ZipUtil.readFileFromZip(outFile, "config.json");
        PluginZip.Config config = PluginZip.Config.parseConfig(configJSON);
        if (config == null) {
            return false;
        }
        // 更新 Hash 值
        zip.setHash(config.getUuid());
        // 更新 PluginManager
        mLogger.d("initZipConfig() CareId：" + zip.getId() + "，初始化 PluginManager...");
        // Every call builds a new updater and DynamicPluginManager, replacing whatever manager the
        // zip held before.
        CareUpdater updater = APKCare.getInstance().createUpdater(zip.getId());
        zip.setPluginManager(new DynamicPluginManager(updater));
        // 更新配置信息
        mLogger.d("initZipConfig() CareId：" + zip.getId() + "，更新配置..." + config);
        // The config must be set before the background task starts, because backupZipFile and
        // unpackZipFile read version fields from zip.getConfig().
        zip.setConfig(config);
        // 获取版本号
        int versionCode = APKCare.getInstance().getPackageInfo().versionCode;
        // 检测插件适用宿主版本，根据配置文件版本列表为判定依据
        List<Integer> supportVersionList = config.getHostVersionList();
        // An exact match is required; for example, host versionCode 120 with a list of [118, 119]
        // clears the plugin and returns false, and a null list also rejects.
        if (supportVersionList == null || !supportVersionList.contains(versionCode)) {
            // 宿主版本不适用，移除插件
            CareHelper.getInstance().clearPlugin(zip);
            return false;
        } else {
            // 备份插件文件
            CareThread.cachedPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Backup must run before unpacking, because unpackZipFile reads from the
                    // history path that backupZipFile writes.
                    backupZipFile(zip);
                    // 解压插件
                    unpackZipFile(zip);
                }
            });
            mLogger.d("initZipConfig() CareId：" + zip.getId() + "，安装 Zip 包. 完成！" + config);
            // Returns true before the background backup and unpack finish, so ready means the
            // config was accepted, not that files were extracted.
            return true;
        }
    }

    /**
     * 备份插件文件
     *
     * @param zip
     */
    private void backupZipFile(CareZip zip) {
        // 仅主进程执行
        if (ProcessUtil.isMainProcess(mContext)) {
            // The history path is keyed by id, versionCode and versionName, so reinstalling the
            // same version overwrites the same history file.
            String historyZipPath = mStorage.getHistoryPluginZipPath(zip.getId(), zip.getConfig().getVersionCode(), zip.getConfig().getVersionName());
            mLogger.d("backupZipFile() CareId：" + zip.getId() + "，备份到历史记录..." + historyZipPath);
            File historyFile = new File(historyZipPath);
            File file = new File(zip.getPath());
            if (file.exists()) {
                try {
                    FileUtils.copyFile(file, historyFile);
                    mLogger.d("backupZipFile() CareId：" + zip.getId() + "，备份到历史记录，完成！" + historyZipPath);
                } catch (Exception ex) {
                    mLogger.d("backupZipFile() CareId：" + zip.getId() + "，备份到历史记录，失败！" + historyZipPath);
                }
            }
        } else {
            // Non-main processes skip the backup and depend on the history zip the main process
            // has written.
            mLogger.d("backupZipFile() CareId：" + zip.getId() + "，非主进程，文件已存在，无需备份！" + zip.getPath());
        }
    }

    /**
     * 解压 Zip 文件到 uncompressed 目录下
     *
     * @param zip
     */
    private void unpackZipFile(CareZip zip) {
        // Unpacking happens only for zips without an enter service, and the source is the history
        // copy rather than the installed zip.
        if (TextUtils.isEmpty(zip.getEnterService())) {
            String historyZipPath = mStorage.getHistoryPluginZipPath(zip.getId(), zip.getConfig().getVersionCode(), zip.getConfig().getVersionName());
            String uncompressedPath = mStorage.getResourceUnpackedPath(zip.getId(), zip.getConfig().getVersionCode(), zip.getConfig().getVersionName());

            mLogger.d("unpackZipFile() CareId：" + zip.getId() + "，解压..." + uncompressedPath);

            // The main process always unpacks again; other processes unpack only when the target
            // directory does not yet exist.
            if (ProcessUtil.isMainProcess(mContext) || !(new File(uncompressedPath).exists())) {
                mStorage.unpackZip(zip.getId(), historyZipPath, uncompressedPath, mDebug);
                mLogger.d("unpackZipFile() CareId：" + zip.getId() + "，解压完成！" + uncompressedPath);
            } else {
                mLogger.d("unpackZipFile() CareId：" + zip.getId() + "，非主进程，文件已存在，无需解压！" + zip.getPath());
            }
        }
    }

    /**
     * 更新管理器包，更新 APKCare 里的 Runtime
     */
    public void updatePluginRuntime(CareZip zip) {
        // 插件运行时以及插件管理器，只能是主进程更新
        if (!ProcessUtil.isMainProcess(mContext)) {
            return;
        }
        // Any exception aborts the rest and is only logged, so a manager that was already replaced
        // stays replaced even if the runtime step then fails.
        try {
            String rootPath = mStorage.getRootDirPath();
            String tempPath = rootPath + File.separator + "cache";
            // The first plugin APK in the config is used as the source; an empty plugin list
            // throws and ends up in the catch below.
            String zipFileName = zip.getConfig().getPluginList().get(0).getApkName();
            String zipFilePath = tempPath + File.separator + zipFileName;
            mLogger.d("updatePluginRuntime() apkName: " + zipFileName + ", apkPath: " + zipFilePath);

            // 解压缩出 APK 文件
            ZipUtil.unzipFileByKeyword(zip.getPath(), tempPath, zipFileName);
            // 解压缩出管理器包
            String apkManagerPath = tempPath + File.separator + "assets" + File.separator + "manager.apk";
            // The manager APK is extracted from inside the plugin APK, and apkManagerPath mirrors
            // the entry name "assets/manager.apk" under tempPath.
            ZipUtil.unzipFileByKeyword(zipFilePath, tempPath, "assets/manager.apk");
            // 更新管理器
            int apkManagerVersion = CareManager.getInstance().getApkFileVersion(apkManagerPath);
            int preManagerVersion = CareManager.getInstance().getManagerVersion();
            mLogger.d("updatePluginRuntime() manager newVersion: " + apkManagerVersion + ", curVersion: " + preManagerVersion);
            if (apkManagerVersion > preManagerVersion) {
                // 复制管理器
                FileUtils.copyFile(new File(apkManagerPath), new File(CareManager.getInstance().getManagerPath()));
                // 重置管理器信息
                APKCare.getInstance().resetManager();
                // Reached only after the copy and resetManager succeed without throwing.
                mLogger.d("updatePluginRuntime() manager 更新成功！");
            }
            // 解压缩出运行时包
            String apkRuntimePath = tempPath + File.separator + "assets" + File.separator + "runtime.apk";
            ZipUtil.unzipFileByKeyword(zipFilePath, tempPath, "assets/runtime.apk");
            // 更新运行时
            int apkRuntimeVersion = CareManager.getInstance().getApkFileVersion(apkRuntimePath);
            int preRuntimeVersion = CareManager.getInstance().getRuntimeVersion();
            mLogger.d("updatePluginRuntime() runtime newVersion: " + apkRuntimeVersion + ", curVersion: " + preRuntimeVersion);
            // The runtime is replaced by copy alone; unlike the manager, no reset call follows it.
            if (apkRuntimeVersion > preRuntimeVersion) {
                FileUtils.copyFile(new File(apkRuntimePath), new File(CareManager.getInstance().getRuntimePath()));
                mLogger.d("updatePluginRuntime() runtime 更新成功！");
            }
        } catch (Exception e) {
            mLogger.e("updatePluginRuntime() Exception: " + e.getMessage());
        }
    }

    /**
     * 存储空间检测与文件清理
     */
    private void checkStorage() {
        // The no-argument form runs cleanup with nothing to execute afterwards.
        checkStorage(null);
    }

    /**
     * 存储空间检测与文件清理
     *
     * @param runnable
     */
    private void checkStorage(Runnable runnable) {
        // Both Exception and Error are caught, so cleanup problems never propagate and the
        // runnable still runs.
        try {
            // The directory size is computed only for the log line and takes no part in any
            // cleanup decision.
            BigInteger fileDirSize = FileUtils.sizeOfDirectoryAsBigInteger(mContext.getFilesDir());
            mLogger.d("checkStorage() fileDirSize: " + FileUtils.byteCountToDisplaySize(fileDirSize));
            // 检查可用存储空间，小于最小存储空间要求时，主动清理
            long availableSize = this.getAvailableSize();
            mLogger.d("checkStorage() 可用存储空间: " + FileUtils.byteCountToDisplaySize(availableSize));
            mLogger.d("checkStorage() 存储空间最小要求：" + FileUtils.byteCountToDisplaySize(2147483648L));
            // 遍历插件列表，并分别清理
            List<CareZip> list = APKCare.getInstance().getConfig().getCareZipList();
            for (CareZip zip : list) {
                // 获取历史安装包列表
                List<PluginZip> pathList = APKCare.getInstance().getStorage().getHistoryPluginZipList(zip.getId());
                for (int i = 0; i < pathList.size(); i++) {
                    PluginZip item = pathList.get(i);
                    mLogger.d("checkStorage() id: " + item.getId()
                            + ", version：" + item.getConfig().getVersionCode()
                            + ", versionName：" + item.getConfig().getVersionName());
                }
                // 数量过多则删除
                if (pathList.size() > 3) {
                    // Keeps the first three entries; for example, with 5 history zips, indexes 4
                    // and 3 are deleted, and free space is then measured again.
                    deleteHistory(pathList, 3);
                    availableSize = this.getAvailableSize();
                    mLogger.d("checkStorage() 可用存储空间: " + FileUtils.byteCountToDisplaySize(availableSize));
                }
                // 存储空间小于最小容量要求
                if (availableSize < 2147483648L) {
                    deleteHistory(pathList, 1);
                }
            }
        } catch (Exception ex) {
            mLogger.d("checkStorage() 清理异常：" + ex.getMessage());
        } catch (Error error) {
            mLogger.d("checkStorage() 清理错误：" + error.getMessage());
        }
        // Runs after cleanup whether or not cleanup succeeded.
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * 计算可用空间
     *
     * @return
     */
    private long getAvailableSize() {
        StatFs statFs = new StatFs(mStorage.getRootDirPath());
        long availableSize = 0;
        // API 18 and later use the long getters; the older branch casts to long before
        // multiplying, because 1,000,000 blocks times 4096 would overflow an int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableSize = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        } else {
            availableSize = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        }
        return availableSize;
    }

    /**
     * 保留指定数量的历史记录
     *
     * @param pathList
     * @param count
     */
    private void deleteHistory(List<PluginZip> pathList, int count) {
        // A count below 1 deletes nothing, so this method never removes every history entry.
        if (count < 1) {
            // 至少保留 1 个历史记录
            return;
        }
        // 从列表末尾开始删除，保留前 count 个
        int index = pathList.size() - 1;
        // With a size of 5 and a count of 3, index runs 4, then 3, and stops at 2; the files are
        // deleted but the list itself is not changed.
        while (index > count - 1) {
            PluginZip item = pathList.get(index);
            mLogger.d("deleteHistory(）id: " + item.getId()
                    + ", version：" + item.getConfig().getVersionCode()
                    + ", versionName：" + item.getConfig().getVersionName());
            // The file path is rebuilt from id and version fields in the same way backupZipFile
            // named it.
            String fileName = mStorage.getHistoryPluginZipPath(item.getId(), item.getConfig().getVersionCode(), item.getConfig().getVersionName());
            File file = new File(fileName);
            // deleteQuietly returns false instead of throwing, so a missing or locked file only
            // produces a failure log.
            if (FileUtils.deleteQuietly(file)) {
                mLogger.d("deleteHistory(）清理成功：" + fileName);
            } else {
                mLogger.d("deleteHistory(）清理失败：" + fileName);
            }
            index--;
        }
    }

    /**
     * 变量监听器
     *
     * @return
     */
    public ICareListener getCareListener() {
        // Returns the listener captured at construction, which may be null; callers in this class
        // check for that.
        return mListener;
    }

    /**
     * 从网络检测更新
     */
    private void checkUpdate() {
        // init passes no listener, so the outcome of the background check is not observed here.
        checkUpdate(null);
    }

    /**
     * 从网络检测更新
     */
    private void checkUpdate(CareNetworkListener networkListener) {
        mLogger.d("checkUpdate()...");
        // A new CareNetwork is created for each check, so no network state carries over between
        // calls.
        CareNetwork network = new CareNetwork();
        network.checkUpdate(1, networkListener);
    }

    /**
     * 获取宿主管理器版本
     *
     * @return
     */
    public int getManagerVersion() {
        // Returns -1 when no installed manager APK exists or it cannot be parsed, so any valid
        // bundled version is higher.
        return getApkFileVersion(mStorage.getManagerApkPath());
    }

    /**
     * 获取宿主运行时版本
     *
     * @return
     */
    public int getRuntimeVersion() {
        return getApkFileVersion(mStorage.getRuntimeApkPath());
    }

    /**
     * 获取宿主管理器路径
     */
    public String getManagerPath() {
        return mStorage.getManagerApkPath();
    }

    /**
     * 获取宿主运行时
     */
    public String getRuntimePath() {
        return mStorage.getRuntimeApkPath();
    }

    /**
     * 解析 APK 获取 VersionCode 信息
     *
     * @param apkFilePath
     * @return
     */
    public int getApkFileVersion(String apkFilePath) {
        int versionCode;
        try {
            // getPackageArchiveInfo returns null for a missing or unparseable file; that case and
            // any exception both map to -1.
            PackageInfo packageInfo = mPackageManager.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            } else {
                versionCode = -1;
            }
        } catch (Exception ex) {
            // 解析失败
            versionCode = -1;
        }

        return versionCode;
    }

}
