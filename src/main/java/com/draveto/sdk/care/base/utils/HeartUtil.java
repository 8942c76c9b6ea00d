package com.draveto.sdk.care.base.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Heartbeat alarm: a repeating AlarmManager broadcast to a receiver, carrying its request code.
 */
public class HeartUtil {

    public static final String EXTRA_REQUEST_CODE = "care_request_code";

    private final Context mContext;

    private HeartUtil(Context context) {
        mContext = context;
    }

    /**
     * A helper bound to the given context (not cached, so it never holds a stale context).
     */
    public static HeartUtil getInstance(Context context) {
        return new HeartUtil(context);
    }

    public void start(Class<? extends BroadcastReceiver> receiver, int requestCode, long intervalMillis) {
        Intent intent = new Intent(mContext, receiver).putExtra(EXTRA_REQUEST_CODE, requestCode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, pendingIntent);
    }
}
