/*
 * Acts as a thread's uncaught-exception handler in a plugin process. Construction connects a
 * CareMessenger keyed by partKey and registers it with CareBasic; once connected, the host is told
 * "onPluginRunning". On an uncaught exception it sends "onPluginError" to the host and passes the
 * exception to the previous handler only from the reply callback. Calls coming from the host are
 * ignored.
 */
package com.tencent.shadow.core.runtime;

import android.content.Context;

import com.draveto.sdk.care.base.CareBasic;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.messenger.CareMessenger;
import com.draveto.sdk.care.base.messenger.ICareMessengerCallback;
import com.draveto.sdk.care.base.messenger.ICareMessengerListener;

import java.util.HashMap;

/**
 * 插件进程全局异常监听
 */
public class CareUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context context;

    private String partKey;

    /**
     * The handler that was in place before this one; it may be null.
     */
    private Thread.UncaughtExceptionHandler defHandler;

    private CareMessenger messenger;

    private CareLogger.LoggerClass mLogger;

    public CareUncaughtExceptionHandler(Context context, String partKey, Thread.UncaughtExceptionHandler defHandler) {
        mLogger = CareBasic.getLogger("CareUncaughtExceptionHandler");
        this.context = context;
        this.partKey = partKey;

        this.defHandler = defHandler;

        // 拉起 messenger，用于插件和宿主通信
        messenger = new CareMessenger(partKey, listener);
        // Connecting needs the context saved above, and the messenger is registered with CareBasic
        // only after connect is called.
        messenger.connect(this.context);

        // 插件进程创建
        CareBasic.onPluginRunning(messenger);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // 通知宿主进程
        HashMap<String, Object> params = new HashMap<>();
        params.put("partKey", partKey);
        // The thread id lets the host tell which thread failed; the Throwable itself is sent as
        // "error".
        params.put("tid", t.getId());
        params.put("error", e);
        CareBasic.onPluginCallHost("onPluginError", params, new ICareMessengerCallback() {
            @Override
            public void onFinish(int code, HashMap<String, Object> result) {
                // 继续执行插件自身设置或默认处理
                if (defHandler != null) {
                    // Chaining to the previous handler happens only inside onFinish, so it depends
                    // on the host call invoking this callback.
                    defHandler.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so this listener is already set when the
     * constructor passes it to CareMessenger.
     */
    private ICareMessengerListener listener = new ICareMessengerListener() {
        @Override
        public void onMethod(String method,
                             String message,
                             HashMap<String, Object> data,
                             ICareMessengerCallback callback) {
            // 不做任何响应
        }

        @Override
        public void onMessage(String method,
                             String message,
                             HashMap<String, Object> data) {
            // 不做任何响应
        }

        @Override
        public void onConnected() {
            // 通信建立成功
            HashMap<String, Object> params = new HashMap<>();
            params.put("partKey", partKey);
            // A null callback is passed because no reply to the running notice is handled.
            CareBasic.onPluginCallHost("onPluginRunning", params, null);
        }

        @Override
        public void onDisconnected() {
            // 通信断开
            mLogger.d("onDisconnected()");
        }
    };
}
