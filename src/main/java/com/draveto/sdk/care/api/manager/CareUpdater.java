package com.draveto.sdk.care.api.manager;

import com.draveto.sdk.care.base.storage.CareStorage;
import com.tencent.shadow.dynamic.host.PluginManagerUpdater;

import java.io.File;

/**
 * Tells the plug-in manager loader where the latest manager apk is: the one in the SDK's storage.
 */
public class CareUpdater implements PluginManagerUpdater {

    private final CareStorage mStorage;

    public CareUpdater(CareStorage storage) {
        mStorage = storage;
    }

    @Override
    public File getLatest() {
        return new File(mStorage.getManagerApkPath());
    }
}
