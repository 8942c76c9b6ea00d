// Stand-in for the Shadow plug-in framework (not available from any registry):
// builds the manager through com.draveto.sdk.care.dynamic.manager.impl.ManagerFactoryImpl
// (by name, after reading that package's WhiteList) and rebuilds it when the updater's latest
// manager apk changes.
package com.tencent.shadow.dynamic.host;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

public final class DynamicPluginManager implements PluginManager {
    private static final String TAG = "DynamicPluginManager";
    private static final String IMPL_PACKAGE = "com.draveto.sdk.care.dynamic.manager.impl";

    private final PluginManagerUpdater mUpdater;
    private PluginManagerImpl mManagerImpl;
    private String mCurrentApk;

    public DynamicPluginManager(PluginManagerUpdater updater) {
        mUpdater = updater;
    }

    @Override
    public void enter(Context context, long fromId, Bundle bundle, EnterCallback callback) {
        updateManagerImpl(context).enter(context, fromId, bundle, callback);
    }

    @Override
    public void bind(Context context, long fromId, Bundle bundle, ServiceConnection connection) {
        updateManagerImpl(context).bind(context, fromId, bundle, connection);
    }

    private synchronized PluginManagerImpl updateManagerImpl(Context context) {
        File latest = mUpdater.getLatest();
        String apk = latest == null ? null : latest.getPath() + ":" + latest.lastModified() + ":" + latest.length();
        if (mManagerImpl == null || (apk == null ? mCurrentApk != null : !apk.equals(mCurrentApk))) {
            try {
                String[] whiteList = (String[]) Class.forName(IMPL_PACKAGE + ".WhiteList")
                        .getField("sWhiteList").get(null);
                Log.d(TAG, "manager white list: " + Arrays.toString(whiteList) + ", apk: " + apk);
                // Unlike Shadow, which loads the manager classes from the latest manager apk
                // through its own class loader and uses the white list to choose which host
                // classes that loader can see, this stub only logs the white list and takes both
                // classes from the app's own class path, so the apk decides only when the manager
                // is rebuilt.
                ManagerFactory factory = (ManagerFactory) Class.forName(IMPL_PACKAGE + ".ManagerFactoryImpl")
                        .getDeclaredConstructor().newInstance();
                mManagerImpl = factory.buildManager(context.getApplicationContext(), null);
                mCurrentApk = apk;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot build the plug-in manager", e);
            }
        }
        return mManagerImpl;
    }
}
