/*
 * Entry point the Shadow dynamic host calls to create the plugin manager; each call builds a new
 * CareDynamicManager from the host context and uuid nickname.
 */
package com.draveto.sdk.care.dynamic.manager.impl;

import android.content.Context;

import com.draveto.sdk.care.dynamic.base.CareDynamicManager;
import com.tencent.shadow.dynamic.host.ManagerFactory;
import com.tencent.shadow.dynamic.host.PluginManagerImpl;

public final class ManagerFactoryImpl implements ManagerFactory {
    @Override
    public PluginManagerImpl buildManager(Context hostAppContext, String uuidNickName) {
        return new CareDynamicManager(hostAppContext, uuidNickName);
    }
}
