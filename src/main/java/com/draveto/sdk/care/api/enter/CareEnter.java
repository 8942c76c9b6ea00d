/*
 * Immutable request carried through CareBridge to enter a plug-in: context, type id (callers use
 * 302 to open and 305 to restart), package part key, plug-in class name, an optional extra Bundle
 * and the callback for loading and completion events.
 */
package com.draveto.sdk.care.api.enter;

import android.content.Context;
import android.os.Bundle;

import com.tencent.shadow.dynamic.host.EnterCallback;

/**
 * 进入插件的请求：类型、插件 partKey、插件类名、附加参数与回调。
 */
public class CareEnter {

    private final Context context;
    private final long typeId;
    private final String partKey;
    private final String className;
    private final Bundle extra;
    private final EnterCallback enterCallback;

    public CareEnter(Context context, long typeId, String partKey, String className, Bundle extra, EnterCallback enterCallback) {
        this.context = context;
        this.typeId = typeId;
        this.partKey = partKey;
        this.className = className;
        this.extra = extra;
        this.enterCallback = enterCallback;
    }

    public Context getContext() {
        return context;
    }

    public long getTypeId() {
        return typeId;
    }

    public String getPartKey() {
        return partKey;
    }

    public String getClassName() {
        return className;
    }

    public Bundle getExtra() {
        return extra;
    }

    public EnterCallback getEnterCallback() {
        return enterCallback;
    }
}
