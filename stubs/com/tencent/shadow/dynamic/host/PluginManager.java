// Stand-in for the Shadow plug-in framework (not available from any registry):
// the host's way into a plug-in manager.
package com.tencent.shadow.dynamic.host;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;

public interface PluginManager {
    void enter(Context context, long fromId, Bundle bundle, EnterCallback callback);

    void bind(Context context, long fromId, Bundle bundle, ServiceConnection connection);
}
