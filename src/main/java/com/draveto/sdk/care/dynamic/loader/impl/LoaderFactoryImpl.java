/*
 * Entry point Shadow's dynamic loader calls with the host context; each build call returns a new
 * CareDynamicLoader instance.
 */
package com.draveto.sdk.care.dynamic.loader.impl;

import android.content.Context;

import com.draveto.sdk.care.dynamic.base.CareDynamicLoader;
import com.tencent.shadow.core.loader.ShadowPluginLoader;
import com.tencent.shadow.dynamic.loader.impl.CoreLoaderFactory;

public class LoaderFactoryImpl implements CoreLoaderFactory {
    @Override
    public ShadowPluginLoader build(Context hostAppContext) {
        return new CareDynamicLoader(hostAppContext);
    }
}
