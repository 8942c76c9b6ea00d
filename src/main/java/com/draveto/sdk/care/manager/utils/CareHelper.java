/*
 * Manages a plugin's package files on disk, using paths from APKCare's storage. Install backs up a
 * downloaded zip under a versioned history path, unpacks resources when the zip has no enter
 * service, and moves the zip to the current-plugin path. Rollback copies a history backup over the
 * current path. Install and rollback both reload the zip config through CareManager and mark the
 * plugin installed in APKCare. Clear and uninstall delete files and mark the plugin not ready with
 * state -2.
 */
package com.draveto.sdk.care.manager.utils;

import android.text.TextUtils;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.api.config.CareZip;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.report.CareReporter;
import com.draveto.sdk.care.base.utils.ZipUtil;
import com.draveto.sdk.care.base.zip.PluginZip;
import com.draveto.sdk.care.manager.CareManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class CareHelper {

    private final CareLogger.LoggerClass mLogger;

    /**
     * Created eagerly when the class loads, and the constructor calls CareManager.getLogger, so
     * CareManager must be usable by then.
     */
    private static final CareHelper instance = new CareHelper();

    public static CareHelper getInstance() {
        return instance;
    }

    public CareHelper() {
        mLogger = CareManager.getLogger("CareHelper");
    }

    /**
     * 清除已下载好的插件包和文件
     *
     * @param zip
     */
    public void clearPlugin(CareZip zip) {
        // The event is reported before any file is touched, with the plugin id as its parameter.
        CareReporter.sendEvent("onPluginClear", zip.getId());

        // 列出需要删除的历史压缩包
        ArrayList<PluginZip> list = new ArrayList<>();
        List<PluginZip> historyZips = APKCare.getInstance().getStorage().getHistoryPluginZipList(zip.getId());
        List<PluginZip> unpackedResources = APKCare.getInstance().getStorage().getResourceUnpackedList(zip.getId());
        // History zips and unpacked resources listed for this id are merged so one loop deletes
        // both kinds; deleteQuietly removes files or whole directories and does not throw on
        // missing paths.
        list.addAll(historyZips);
        list.addAll(unpackedResources);

        // 遍历并删除
        for (PluginZip pluginZip : list) {
            mLogger.d("clearPlugin() 删除 " + pluginZip.getPath());
            FileUtils.deleteQuietly(new File(pluginZip.getPath()));
        }

        mLogger.d("clearPlugin() 删除 " + zip.getPath());
        // The zip's own path is removed last, after its history and unpacked copies.
        FileUtils.deleteQuietly(new File(zip.getPath()));

        APKCare.getInstance().setReady(zip.getId(), false);
        // Same end state as uninstallPlugin: not ready, plugin state -2.
        APKCare.getInstance().setPluginState(zip.getId(), -2);
    }

    /**
     * 安装新插件
     *
     * @param source 新文件
     * @param zip    插件信息
     * @return true 替换成功
     */
    public boolean installPlugin(File source, CareZip zip, int versionCode, String versionName) {
        // Stays false unless the whole replacement block below completes without an exception.
        boolean movedSuccess = false;

        // 首先备份新安装包
        String pathHistoryPlugin = APKCare.getInstance().getStorage().getHistoryPluginZipPath(zip.getId(), versionCode, versionName);
        mLogger.d("installPlugin() 备份新安装包，Path=" + pathHistoryPlugin);
        File destHistoryPlugin = new File(pathHistoryPlugin);
        // Any earlier backup for the same version is removed so the copy writes a fresh file.
        if (destHistoryPlugin.exists()) {
            FileUtils.deleteQuietly(destHistoryPlugin);
        }
        // A failed backup is only logged and the install goes on; a later rollbackPlugin for this
        // version would then fail its copy and return false.
        try {
            FileUtils.copyFile(source, destHistoryPlugin);
            mLogger.d("installPlugin() 备份新安装包，成功！");
        } catch (Exception e) {
            mLogger.d("installPlugin() 备份新安装包，失败: " + e.getMessage());
        }

        // Resources are unpacked only when the zip has no enter service. A failed unpack drops the
        // backup and fails the install.
        if (TextUtils.isEmpty(zip.getEnterService())) {
            // 尝试解压新安装包
            try {
                String pathResPlugin = APKCare.getInstance().getStorage().getResourceUnpackedPath(zip.getId(), versionCode, versionName);
                mLogger.d("installPlugin() 解压新安装包，Path=" + pathResPlugin);
                // Unzipping reads from source before the move below, which takes source away from
                // its original path.
                ZipUtil.unzipFile(source.getPath(), pathResPlugin);
                mLogger.d("installPlugin() 解压成功！");
            } catch (Exception e) {
                mLogger.d("installPlugin() 解压异常: " + e.getMessage());
                FileUtils.deleteQuietly(destHistoryPlugin);
                return false;
            }
        }

        // 替换为最新
        String pathCurrentPlugin = APKCare.getInstance().getStorage().getCurrentPluginPath(zip.getId());
        mLogger.d("installPlugin() 替换为新包，Path=" + pathCurrentPlugin);
        File destCurrentPlugin = new File(pathCurrentPlugin);
        try {
            // 清空原有
            if (destCurrentPlugin.exists()) {
                // Commons IO moveFile refuses an existing destination, so the old current package
                // must be deleted first.
                FileUtils.deleteQuietly(destCurrentPlugin);
            }
            // 移动过来
            FileUtils.moveFile(source, destCurrentPlugin);
            // 更新插件包路径
            zip.setPath(pathCurrentPlugin);
            // 加载插件包内配置信息
            CareManager.getInstance().initZipConfig(zip);
            // 加载插件信息
            CareManager.getInstance().updatePluginRuntime(zip);
            // 替换成功，刷新配置信息
            APKCare.getInstance().installPlugin(zip.getId());
            // Reached only after the move, the path update, config reload, runtime update and
            // install notice have all succeeded.
            mLogger.d("installPlugin() 替换成功！");
            movedSuccess = true;
        } catch (Exception e) {
            mLogger.d("installPlugin() 替换失败: " + e.getMessage());
        }
        // Returns false if any step in the replacement block threw, even if the file had already
        // been moved.
        return movedSuccess;
    }

    /**
     * 回滚到已备份的最新插件包
     *
     * @param zip
     * @return true 回滚成功
     */
    public boolean rollbackPlugin(CareZip zip) {
        boolean rollbackSuccess = false;

        String pluginId = zip.getId();
        // The version comes from the zip's currently loaded config, so the backup chosen is the
        // one matching that version.
        int versionCode = zip.getConfig().getVersionCode();
        String versionName = zip.getConfig().getVersionName();
        CareReporter.sendEvent("onPluginDegrade", pluginId + ": " + versionName);
        // 插件备份路径
        String pathHistoryPlugin = APKCare.getInstance().getStorage().getHistoryPluginZipPath(pluginId, versionCode, versionName);
        mLogger.d("rollbackPlugin() 回滚，使用 " + pathHistoryPlugin);
        File sourceHistoryPlugin = new File(pathHistoryPlugin);
        // 当前插件路径
        String pathCurrentPlugin = APKCare.getInstance().getStorage().getCurrentPluginPath(zip.getId());
        // The backup is copied rather than moved, so it stays available for a later rollback;
        // unlike install, updatePluginRuntime is not called here.
        File destCurrentPlugin = new File(pathCurrentPlugin);

        // 替换
        try {
            // 复制旧插件包
            FileUtils.copyFile(sourceHistoryPlugin, destCurrentPlugin);
            // 更新插件包路径
            zip.setPath(pathCurrentPlugin);
            // 初始化插件包信息
            CareManager.getInstance().initZipConfig(zip);
            // 插件包安装成功
            APKCare.getInstance().installPlugin(zip.getId());
            // Set only when the copy, config reload and install notice all finish; any exception
            // is logged and false is returned.
            rollbackSuccess = true;
        } catch (Exception e) {
            mLogger.e("rollbackPlugin() 回滚失败，文件处理异常：" + e.getMessage());
        }

        return rollbackSuccess;
    }

    /**
     * 删除旧插件包和解压的文件
     *
     * @param zip
     */
    public void uninstallPlugin(CareZip zip) {
        // Only the backup and unpacked folder for the currently configured version are deleted,
        // unlike clearPlugin, which deletes every entry the storage lists for the id.
        String pluginId = zip.getId();
        int versionCode = zip.getConfig().getVersionCode();
        String versionName = zip.getConfig().getVersionName();
        CareReporter.sendEvent("onPluginUninstall", pluginId + ": " + versionName);

        // 插件备份路径
        String pathHistoryPlugin = APKCare.getInstance().getStorage().getHistoryPluginZipPath(pluginId, versionCode, versionName);
        mLogger.d("uninstallPlugin() 删除 " + pathHistoryPlugin);
        File sourceHistoryPlugin = new File(pathHistoryPlugin);
        FileUtils.deleteQuietly(sourceHistoryPlugin);

        // 插件解压文件夹
        String pathHistoryRes = APKCare.getInstance().getStorage().getResourceUnpackedPath(pluginId, versionCode, versionName);
        mLogger.d("uninstallPlugin() 删除 " + pathHistoryRes);
        File sourceHistoryRes = new File(pathHistoryRes);
        FileUtils.deleteQuietly(sourceHistoryRes);

        mLogger.d("uninstallPlugin() 删除 " + zip.getPath());
        FileUtils.deleteQuietly(new File(zip.getPath()));

        // Both the ready flag and state -2 are set after deletion, matching clearPlugin.
        APKCare.getInstance().setReady(pluginId, false);
        APKCare.getInstance().setPluginState(zip.getId(), -2);
    }
}
