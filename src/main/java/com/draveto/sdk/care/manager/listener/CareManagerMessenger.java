/*
 * Turns messenger events about plugin processes into APKCare calls. Running and exit events update
 * the stored plugin state, and errors are reported and then handled as an exit. Restart requests
 * call APKCare.restartPlugin and answer the caller through its callback. Connection and plain
 * message events are only logged.
 */
package com.draveto.sdk.care.manager.listener;

import android.os.Bundle;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.messenger.ICareMessengerCallback;
import com.draveto.sdk.care.base.messenger.ICareMessengerListener;

import java.util.HashMap;

public class CareManagerMessenger implements ICareMessengerListener {

    private CareLogger.LoggerClass mLogger = APKCare.getLogger("CareManagerMessenger");

    public CareManagerMessenger() {}

    @Override
    public void onConnected() {
        mLogger.d("onConnected()");
    }

    @Override
    public void onDisconnected() {
        mLogger.d("onDisconnected()");
    }

    @Override
    public void onMessage(String from, String to, HashMap<String, Object> msg) {
        mLogger.d("onMessage() from: " + from + ", id: " + to + ", map: " + msg);
    }

    @Override
    public void onMethod(String from, String key, HashMap<String, Object> map, ICareMessengerCallback callback) {
        mLogger.d("onMethod() from: " + from + ", method: " + key + ", map: " + map);
        // partKey stays null when map is null or lacks the key. A key present with a null value
        // becomes the four-letter string "null", because String.valueOf receives a null Object.
        String partKey = null;
        if(map != null && map.containsKey("partKey")) {
            partKey = String.valueOf(map.get("partKey"));
        }
        // key must be non-null for the switch; keys not listed below are ignored.
        switch (key) {
            case "onPluginRunning":
                APKCare.getInstance().setPluginState(partKey, 3);
                break;
            // 插件出错后继续按退出处理
            case "onPluginError":
                // The "error" entry must be a Throwable or absent, otherwise the cast throws
                // ClassCastException. With no error, only the log line runs.
                Throwable error = map == null ? null : (Throwable) map.get("error");
                if (error != null) {
                    APKCare.getInstance().onPluginError(partKey, error.getClass().getName(), error.getMessage());
                }
                // There is no break after this log, so control falls into the onPluginExit case:
                // an error also sets state 4 and calls closePlugin.
                mLogger.e("onPluginError() partKey: " + partKey + ", error: " + error, error);
            // 插件进程退出
            case "onPluginExit":
                APKCare.getInstance().setPluginState(partKey, 4);
                APKCare.getInstance().closePlugin(partKey);
                break;
            case "onPluginRestart":
                // A missing map is replaced by an empty one, so the lookups below return null
                // instead of throwing.
                if(map == null) {
                    map = new HashMap<>();
                }
                String pluginId = (String) map.get("pluginId");
                String enterName = (String) map.get("enterName");
                Bundle bundle = (Bundle) map.get("bundle");
                // pluginId falls back to partKey, which is itself null when the map had no partKey
                // entry.
                if(pluginId == null) {
                    pluginId = partKey;
                }
                // 回掉插件重启状态
                APKCare.getInstance().restartPlugin(pluginId, enterName, bundle, new APKCare.IEnterListener() {
                    // Restart progress goes back through callback.onFinish, always with code 0,
                    // carrying state 0 on start, 1 on success and -1 on failure. With a null
                    // callback, nothing is sent.
                    @Override
                    public void onStart() {
                        if(callback != null) {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("state", 0);
                            callback.onFinish(0, params);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if(callback != null) {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("state", 1);
                            callback.onFinish(0, params);
                        }
                    }

                    @Override
                    public void onFailed() {
                        if(callback != null) {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("state", -1);
                            callback.onFinish(0, params);
                        }
                    }
                });
                break;
        }

    }
}
