// Stand-in for the Shadow plug-in framework (not available from any registry):
// controller of the plug-in process service. Everything runs in one process here, so it only
// remembers the service it stands for.
package com.tencent.shadow.dynamic.manager;

import android.os.RemoteException;
import android.util.Log;

public class PpsController {
    private final String mServiceName;

    public PpsController(String serviceName) {
        mServiceName = serviceName;
    }

    public void exit() throws RemoteException {
        Log.i("PpsController", "exit " + mServiceName);
    }
}
