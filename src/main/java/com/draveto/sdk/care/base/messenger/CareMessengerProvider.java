/*
 * Answers cross-process requests that arrive through the ContentProvider call() entry. A
 * "callMethod" request names a target messenger; dispatch looks it up, hands the request to that
 * target listener's onMethod through CareMessenger.post, and returns a code at once. Every other
 * method name, "connect" included, gets CODE_OK. The reply path is an IBinder in the extras: proxy
 * wraps it as an ICareMessengerCallback that sends the code and result one-way. The posted
 * Runnable wraps that callback again, so it can tell whether the listener answered before onMethod
 * returned.
 */
package com.draveto.sdk.care.base.messenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.draveto.sdk.care.base.CareBasic;

import java.util.HashMap;

/**
 * IPC end of CareMessenger (authority "<package>.care.messenger", runs in the host's main
 * process). call() "connect" answers reachability; call() "callMethod" posts the call to the
 * target messenger's listener, or answers code -1 when the target is not connected here. Once the
 * listener has handled the call, a caller that got no answer during it hears code 0.
 */
public class CareMessengerProvider extends ContentProvider {

    public static final String AUTHORITY_SUFFIX = ".care.messenger";

    /**
     * Method names and extras keys of the call() protocol; the sending side has to use the same
     * strings.
     */
    static final String METHOD_CONNECT = "connect";
    static final String METHOD_CALL = "callMethod";
    static final String KEY_CODE = "code";
    static final String KEY_FROM = "from";
    static final String KEY_TO = "to";
    static final String KEY_METHOD = "method";
    static final String KEY_MAP = "map";
    static final String KEY_CALLBACK = "callback";

    @Override
    public boolean onCreate() {
        // Nothing to set up; true tells the system the provider loaded.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (METHOD_CALL.equals(method)) {
            // For callMethod the code only says whether a target was found and the call was
            // posted, not what the listener answers; that answer goes back through the callback
            // binder.
            result.putInt(KEY_CODE, dispatch(extras));
        } else {
            result.putInt(KEY_CODE, CareMessenger.CODE_OK);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private int dispatch(Bundle extras) {
        // Looks up a messenger registered in this process by the "to" name; null means none is
        // connected here.
        final CareMessenger target = CareMessenger.get(extras.getString(KEY_TO));
        if (target == null) {
            CareBasic.getLogger("CareMessengerProvider").d("dispatch() no target: " + extras.getString(KEY_TO));
            return CareMessenger.CODE_FAILURE;
        }
        final String from = extras.getString(KEY_FROM);
        final String method = extras.getString(KEY_METHOD);
        // Bundle.getSerializable gives null when the key is absent, and that null is passed to the
        // listener as is.
        final HashMap<String, Object> map = (HashMap<String, Object>) extras.getSerializable(KEY_MAP);
        // Null when the caller sent no callback binder; the listener then gets a null callback and
        // no default answer is sent.
        final ICareMessengerCallback callback = proxy(extras.getBinder(KEY_CALLBACK));
        CareMessenger.post(new Runnable() {
            // One flag per dispatched call, set by the wrapped callback and read after onMethod
            // returns.
            private boolean mAnswered;

            @Override
            public void run() {
                // The wrapper records the answer before forwarding it, so the check below can skip
                // the default reply.
                target.getListener().onMethod(from, method, map, callback == null ? null : new ICareMessengerCallback() {
                    @Override
                    public void onFinish(int code, HashMap<String, Object> result) {
                        mAnswered = true;
                        callback.onFinish(code, result);
                    }
                });
                // The method is handled: a caller whose listener gave no answer meanwhile hears code 0.
                if (callback != null && !mAnswered) {
                    callback.onFinish(CareMessenger.CODE_OK, null);
                }
            }
        });
        // Returned without waiting for the posted run.
        return CareMessenger.CODE_OK;
    }

    /**
     * The caller's callback binder seen as a callback: onFinish transacts code + result on it.
     */
    private static ICareMessengerCallback proxy(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        return new ICareMessengerCallback() {
            @Override
            public void onFinish(int code, HashMap<String, Object> result) {
                // Parcel order is the protocol: an int code, then the serializable result (null
                // allowed); the receiving side must read them in that order.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInt(code);
                    data.writeSerializable(result);
                    // FLAG_ONEWAY sends without waiting for the caller to handle it, so no reply
                    // parcel is passed.
                    binder.transact(CareMessenger.TRANSACTION_FINISH, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // A dead or failing caller binder is only logged; the listener never hears of
                    // it.
                    CareBasic.getLogger("CareMessengerProvider").e("onFinish() failed: " + e.getMessage());
                } finally {
                    // Returns the parcel to the pool on every path, failure included.
                    data.recycle();
                }
            }
        };
    }

    /**
     * Content URIs are not served; only call() carries the protocol.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
