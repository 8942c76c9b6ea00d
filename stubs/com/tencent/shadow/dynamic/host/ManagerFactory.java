// Stand-in for the Shadow plug-in framework (not available from any registry):
// builds the plug-in manager.
package com.tencent.shadow.dynamic.host;

import android.content.Context;

public interface ManagerFactory {
    PluginManagerImpl buildManager(Context hostAppContext, String uuidNickName);
}
