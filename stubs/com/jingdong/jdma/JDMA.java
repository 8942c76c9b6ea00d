// Stand-in for the JDMA analytics SDK (not available from any registry): logs what it is sent.
package com.jingdong.jdma;

import android.content.Context;
import android.util.Log;

import com.jingdong.jdma.minterface.ClickInterfaceParam;

public class JDMA {
    public static void sendClickData(Context context, ClickInterfaceParam param) {
        Log.i("JDMA", "event_id=" + param.event_id + ", pin=" + param.pin
                + ", event_param=" + param.event_param + ", jsonParam=" + param.jsonParam);
    }
}
