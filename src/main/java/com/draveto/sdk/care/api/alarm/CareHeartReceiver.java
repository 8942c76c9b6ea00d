/*
 * Forwards each heartbeat alarm broadcast to the manager side as "alarm" with the intent's request
 * code, or 0 when the extra is absent; if no bridge is registered, nothing happens.
 */
package com.draveto.sdk.care.api.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draveto.sdk.care.api.bridge.CareBridge;
import com.draveto.sdk.care.base.utils.HeartUtil;

/**
 * 心跳定时器广播：把请求码交给 CareBridge 的 "alarm"。
 */
public class CareHeartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CareBridge.call("alarm", intent.getIntExtra(HeartUtil.EXTRA_REQUEST_CODE, 0));
    }
}
