// Stand-in for the Shadow plug-in framework (not available from any registry):
// connection to a plug-in service.
package com.tencent.shadow.dynamic.loader;

import android.content.ComponentName;
import android.os.IBinder;

public interface PluginServiceConnection {
    void onServiceConnected(ComponentName name, IBinder service);

    void onServiceDisconnected(ComponentName name);
}
