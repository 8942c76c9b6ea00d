// Stand-in for the Shadow plug-in framework (not available from any registry):
// builds the plug-in loader.
package com.tencent.shadow.dynamic.loader.impl;

import android.content.Context;

import com.tencent.shadow.core.loader.ShadowPluginLoader;

public interface CoreLoaderFactory {
    ShadowPluginLoader build(Context hostAppContext);
}
