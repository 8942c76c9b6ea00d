// Stand-in for the Shadow plug-in framework (not available from any registry):
// a loaded plug-in part: its application and package manager.
package com.tencent.shadow.core.loader.infos;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.shadow.core.runtime.ShadowApplication;

public class PluginParts {
    private final ShadowApplication application;
    private final PluginPackageManager pluginPackageManager;

    public PluginParts(ShadowApplication application, PluginPackageManager pluginPackageManager) {
        this.application = application;
        this.pluginPackageManager = pluginPackageManager;
    }

    public ShadowApplication getApplication() {
        return application;
    }

    public PluginPackageManager getPluginPackageManager() {
        return pluginPackageManager;
    }

    /**
     * Answers for the plug-in's own package, from the package info read out of its apk.
     */
    public static class PluginPackageManager {
        private final PackageInfo packageInfo;

        public PluginPackageManager(PackageInfo packageInfo) {
            this.packageInfo = packageInfo;
        }

        public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
            if (!packageInfo.packageName.equals(packageName)) {
                throw new PackageManager.NameNotFoundException(packageName);
            }
            return packageInfo;
        }
    }
}
