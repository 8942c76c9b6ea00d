// Stand-in for the Shadow plug-in framework (not available from any registry):
// a plug-in part's application; its start installs the plug-in crash hook.
package com.tencent.shadow.core.runtime;

import android.content.Context;

public class ShadowApplication {
    private final Context hostContext;
    private final String partKey;
    private final String packageName;

    public ShadowApplication(Context hostContext, String partKey, String packageName) {
        this.hostContext = hostContext;
        this.partKey = partKey;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(new CareUncaughtExceptionHandler(hostContext, partKey,
                Thread.getDefaultUncaughtExceptionHandler()));
    }
}
