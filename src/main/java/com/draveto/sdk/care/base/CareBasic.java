package com.draveto.sdk.care.base;

import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.messenger.CareMessenger;
import com.draveto.sdk.care.base.messenger.ICareMessengerCallback;

import java.util.HashMap;

/**
 * Plug-in process side of the SDK: keeps the plug-in's messenger and calls the host's messenger.
 */
public class CareBasic {

    public static final String HOST_MESSENGER = "CARE_MESSENGER_BASE";

    private static volatile CareMessenger sMessenger;

    public static CareLogger.LoggerClass getLogger(String name) {
        return CareLogger.getLogger("CareBasic").getLogger(name);
    }

    public static void onPluginRunning(CareMessenger messenger) {
        sMessenger = messenger;
    }

    /**
     * Calls method on the host's messenger from the kept plug-in messenger; without one the
     * callback gets onFinish(-1, null).
     */
    public static void onPluginCallHost(String method, HashMap<String, Object> map, ICareMessengerCallback callback) {
        CareMessenger messenger = sMessenger;
        if (messenger == null) {
            if (callback != null) {
                callback.onFinish(-1, null);
            }
            return;
        }
        messenger.callMethod(HOST_MESSENGER, method, map, callback);
    }
}
