/*
 * Plugs the care component manager into Shadow's loader and adds a follow-up step to plugin
 * loading. loadPlugin delegates to the superclass, then queues a task on the loader's executor.
 * That task waits for the load, reads the loaded plugin's PackageInfo and stores it on the
 * matching care zip in APKCare config. Failures in either stage are only logged, and callers
 * receive the superclass future, not the follow-up task.
 */
package com.draveto.sdk.care.dynamic.base;

import a.a_2;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.utils.ProcessUtil;
import com.draveto.sdk.care.manager.CareManager;
import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.core.loader.ShadowPluginLoader;
import com.tencent.shadow.core.loader.infos.PluginParts;
import com.tencent.shadow.core.loader.managers.ComponentManager;

import java.util.concurrent.Future;

public class CareDynamicLoader extends ShadowPluginLoader {
    private final CareLogger.LoggerClass mLogger;
    /**
     * Built once per loader, so every plugin bound through this loader shares one provider cache.
     */
    private final ComponentManager componentManager;
    private final Context context;

    public CareDynamicLoader(Context hostAppContext) {
        super(hostAppContext);
        this.mLogger = CareManager.getLogger("CareDynamicLoader");
        this.componentManager = new CareComponentManager(hostAppContext);
        this.context = hostAppContext;
    }

    @Override
    public ComponentManager getComponentManager() {
        return this.componentManager;
    }
    @Override
    public Future<?> loadPlugin(final InstalledApk installedApk) {
        mLogger.i("loadPlugin() 进程名称: " + ProcessUtil.getProcessName(context));
        // 库中的加载参数类型，字段 b 为 partKey
        final a_2 loadParameters = getLoadParameters(installedApk);
        mLogger.i("loadPlugin() partKey: " + loadParameters.b + ", desc: " + 0);
        final Future<?> future = super.loadPlugin(installedApk);
        //成功了获取packageName
        getMExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this executor task until the load finishes; a failed load throws here
                    // and is logged by the outer catch, skipping the package lookup.
                    future.get();
                    PluginParts pluginParts = getPluginParts(loadParameters.b);
                    try {
                        String packageName = pluginParts.getApplication().getPackageName();
                        // Flags 0 request no extra PackageInfo sections.
                        PackageInfo packageInfo = pluginParts.getPluginPackageManager().getPackageInfo(packageName, 0);
                        APKCare.getInstance().getConfig().getCareZip(loadParameters.b).setPackageInfo(packageInfo);
                        mLogger.i("loadPlugin() success: " + loadParameters.b + ", packageName: " + packageName + ", versionName: " + packageInfo.versionName + ", versionCode: " + packageInfo.versionCode);
                    } catch (Exception e) {
                        mLogger.e("loadPlugin() 成功. 获取版本信息异常：" + e.getMessage());
                    }
                } catch (Exception e) {
                    mLogger.e("loadPlugin() 异常: " + e.getMessage());
                }
            }
        });
        // The follow-up may still be running when this future completes, so package info on the
        // care zip can lag behind.
        return future;
    }
}
