// Stand-in for the Shadow plug-in framework (not available from any registry):
// the manager's handle on the plug-in side loader. It drives a ShadowPluginLoader in this
// process and starts components through the host Context.
package com.tencent.shadow.dynamic.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import b.InstalledPlugin;

import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.core.loader.ShadowPluginLoader;
import com.tencent.shadow.core.loader.infos.PluginParts;
import com.tencent.shadow.dynamic.loader.PluginServiceConnection;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginLoader {
    private final Context mHostContext;
    private final ShadowPluginLoader mLoader;
    private final InstalledPlugin mInstalledPlugin;
    // part key → application onCreate done
    private final Map<String, Boolean> mLoadedPlugins = new ConcurrentHashMap<>();

    public PluginLoader(Context hostContext, ShadowPluginLoader loader, InstalledPlugin installedPlugin) {
        mHostContext = hostContext;
        mLoader = loader;
        mInstalledPlugin = installedPlugin;
    }

    public Map<String, Boolean> getLoadedPlugin() {
        return new HashMap<>(mLoadedPlugins);
    }

    public void loadPlugin(String partKey) {
        String apk = mInstalledPlugin.partApks.get(partKey);
        if (apk == null) {
            throw new IllegalArgumentException("Part not installed: " + partKey);
        }
        String oDexPath = new File(mInstalledPlugin.dir, "odex/" + partKey).getPath();
        InstalledApk installedApk = new InstalledApk(apk, oDexPath, mInstalledPlugin.partSoDirs.get(partKey), partKey);
        try {
            mLoader.loadPlugin(installedApk).get();
        } catch (Exception e) {
            throw new RuntimeException("Cannot load part " + partKey, e);
        }
        mLoadedPlugins.put(partKey, false);
    }

    public void callApplicationOnCreate(String partKey) {
        PluginParts parts = mLoader.getPluginParts(partKey);
        if (parts == null) {
            throw new IllegalStateException("Part not loaded: " + partKey);
        }
        parts.getApplication().onCreate();
        mLoadedPlugins.put(partKey, true);
    }

    public Intent convertActivityIntent(Intent pluginIntent) {
        return mLoader.getComponentManager().convertPluginActivityIntent(pluginIntent);
    }

    /**
     * Starts the intent straight through the host Context in this process, unlike Shadow, where
     * the manager's call crosses a binder to the loader running in the plug-in process.
     */
    public void startActivityInPluginProcess(Intent intent) {
        mHostContext.startActivity(intent);
    }

    public ComponentName startPluginService(Intent intent) {
        return isPluginService(intent) ? mHostContext.startService(intent) : null;
    }

    public boolean bindPluginService(Intent intent, final PluginServiceConnection connection, int flags) {
        if (!isPluginService(intent)) {
            return false;
        }
        return mHostContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                connection.onServiceConnected(name, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                connection.onServiceDisconnected(name);
            }
        }, flags);
    }

    // Whether the intent's class is a service declared by a loaded part.
    private boolean isPluginService(Intent intent) {
        ComponentName component = intent.getComponent();
        String partKey = component == null ? null : mLoader.getComponentManager().getComponentPartKey(component);
        PluginParts parts = partKey == null ? null : mLoader.getPluginParts(partKey);
        if (parts == null) {
            return false;
        }
        try {
            PackageInfo packageInfo = parts.getPluginPackageManager()
                    .getPackageInfo(parts.getApplication().getPackageName(), 0);
            if (packageInfo.services != null) {
                for (ServiceInfo service : packageInfo.services) {
                    if (service.name.equals(component.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }
}
