package com.draveto.sdk.care.base.messenger;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.draveto.sdk.care.base.CareBasic;
import com.draveto.sdk.care.base.logger.CareLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named end of the care channel. Calls go through CareMessengerProvider (a ContentProvider in the
 * host's main process), which hands them to the target messenger connected in its process.
 * Listener calls are posted to the main looper.
 */
public class CareMessenger {

    static final int CODE_OK = 0;
    static final int CODE_FAILURE = -1;
    static final int TRANSACTION_FINISH = IBinder.FIRST_CALL_TRANSACTION;

    /** Messengers connected in this process, by name. */
    private static final Map<String, CareMessenger> sMessengers = new ConcurrentHashMap<>();

    private final CareLogger.LoggerClass mLogger = CareBasic.getLogger("CareMessenger");
    private final String mName;
    private final ICareMessengerListener mListener;
    private Context mContext;

    public CareMessenger(String name, ICareMessengerListener listener) {
        mName = name;
        mListener = listener;
    }

    /**
     * Keeps this messenger by name in this process and checks that the provider can be reached;
     * onConnected() (or onDisconnected()) is posted to the main looper.
     */
    public void connect(Context context) {
        mContext = context;
        sMessengers.put(mName, this);
        final boolean connected = callProvider(CareMessengerProvider.METHOD_CONNECT, new Bundle()) != null;
        mLogger.d("connect() " + mName + ", connected: " + connected);
        post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    mListener.onConnected();
                } else {
                    mListener.onDisconnected();
                }
            }
        });
    }

    /**
     * Calls method on the messenger named to. When the target is not there or the provider can't be
     * reached, callback.onFinish(-1, null) is called here, on the calling thread.
     */
    public void callMethod(String to, String method, HashMap<String, Object> map, ICareMessengerCallback callback) {
        Bundle extras = new Bundle();
        extras.putString(CareMessengerProvider.KEY_FROM, mName);
        extras.putString(CareMessengerProvider.KEY_TO, to);
        extras.putString(CareMessengerProvider.KEY_METHOD, method);
        extras.putSerializable(CareMessengerProvider.KEY_MAP, map);
        if (callback != null) {
            extras.putBinder(CareMessengerProvider.KEY_CALLBACK, new CallbackBinder(callback));
        }
        Bundle result = callProvider(CareMessengerProvider.METHOD_CALL, extras);
        int code = result == null ? CODE_FAILURE : result.getInt(CareMessengerProvider.KEY_CODE, CODE_FAILURE);
        mLogger.d("callMethod() " + mName + " -> " + to + ", method: " + method + ", code: " + code);
        if (code != CODE_OK && callback != null) {
            callback.onFinish(CODE_FAILURE, null);
        }
    }

    ICareMessengerListener getListener() {
        return mListener;
    }

    static CareMessenger get(String name) {
        return name == null ? null : sMessengers.get(name);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private Bundle callProvider(String method, Bundle extras) {
        if (mContext == null) {
            return null;
        }
        try {
            Uri uri = Uri.parse("content://" + mContext.getPackageName() + CareMessengerProvider.AUTHORITY_SUFFIX);
            return mContext.getContentResolver().call(uri, method, mName, extras);
        } catch (Exception e) {
            mLogger.e("callProvider() " + method + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The caller's callback as a binder: a transaction carries int code + Serializable HashMap.
     */
    private static class CallbackBinder extends Binder {
        private final ICareMessengerCallback mCallback;

        CallbackBinder(ICareMessengerCallback callback) {
            mCallback = callback;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_FINISH) {
                return super.onTransact(code, data, reply, flags);
            }
            int resultCode = data.readInt();
            HashMap<String, Object> result = (HashMap<String, Object>) data.readSerializable();
            mCallback.onFinish(resultCode, result);
            return true;
        }
    }
}
