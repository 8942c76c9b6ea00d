// Stand-in for the Shadow plug-in framework (not available from any registry):
// the plug-in side loader. It reads a part's apk manifest (no plug-in code is loaded) and
// registers its components with the ComponentManager.
package com.tencent.shadow.core.loader;

import a.a_2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.core.loader.infos.PluginParts;
import com.tencent.shadow.core.loader.managers.ComponentManager;
import com.tencent.shadow.core.runtime.ShadowApplication;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class ShadowPluginLoader {
    private final Context mHostAppContext;
    // One thread: tasks run in the order they were submitted.
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private final Map<String, PluginParts> mPluginPartsMap = new ConcurrentHashMap<>();

    public ShadowPluginLoader(Context hostAppContext) {
        mHostAppContext = hostAppContext;
    }

    public abstract ComponentManager getComponentManager();

    public a_2 getLoadParameters(InstalledApk installedApk) {
        return new a_2(installedApk.partKey);
    }

    public ExecutorService getMExecutorService() {
        return mExecutorService;
    }

    /**
     * Unlike Shadow's own loader, which builds a class loader and resources for the apk and
     * creates the plug-in's application class, this stub only reads the apk's manifest on the one
     * worker thread, so no plug-in code is loaded or run.
     */
    public Future<?> loadPlugin(final InstalledApk installedApk) {
        final a_2 loadParameters = getLoadParameters(installedApk);
        return mExecutorService.submit(new Callable<Object>() {
            @Override
            public Object call() {
                int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS;
                PackageInfo packageInfo = mHostAppContext.getPackageManager()
                        .getPackageArchiveInfo(installedApk.apkFilePath, flags);
                if (packageInfo == null) {
                    throw new IllegalStateException("Cannot read plug-in apk: " + installedApk.apkFilePath);
                }
                ShadowApplication application = new ShadowApplication(mHostAppContext, loadParameters.b,
                        packageInfo.packageName);
                mPluginPartsMap.put(loadParameters.b, new PluginParts(application,
                        new PluginParts.PluginPackageManager(packageInfo)));
                getComponentManager().addPluginPart(loadParameters.b, packageInfo);
                return null;
            }
        });
    }

    public PluginParts getPluginParts(String partKey) {
        return mPluginPartsMap.get(partKey);
    }
}
