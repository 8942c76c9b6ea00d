/*
 * Starts a plugin entry for a CareEnter request. It checks the part key, finds the matching
 * CareZip in the APKCare config, makes sure that zip has a PluginManager, and then hands a launch
 * Bundle to that manager. The class is a lazily created singleton whose constructor registers a
 * CareBridgeInterfaceImpl with CareBridge, so bridge calls reach this code only after getInstance
 * has run once.
 */
package com.draveto.sdk.care.manager.bridge;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.api.bridge.CareBridge;
import com.draveto.sdk.care.api.config.CareZip;
import com.draveto.sdk.care.api.enter.CareEnter;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.manager.CareManager;
import com.tencent.shadow.dynamic.host.EnterCallback;
import com.tencent.shadow.dynamic.host.PluginManager;

public class CareBridgeImpl {
    private static final CareLogger.LoggerClass mLogger = CareManager.getLogger("CareBridgeImpl");

    /**
     * Volatile so the double-checked lock in getInstance cannot publish a partly built instance to
     * another thread.
     */
    public volatile static CareBridgeImpl instance;

    /**
     * Called only from inside the lock in getInstance, so the bridge interface is registered a
     * single time.
     */
    private CareBridgeImpl() {
        CareBridge.setCareInterface(new CareBridgeInterfaceImpl());
    }

    public static CareBridgeImpl getInstance() {
        if(instance == null) {
            synchronized (CareBridgeImpl.class) {
                if(instance == null) {
                    instance = new CareBridgeImpl();
                }
            }
        }
        return instance;
    }

    /**
     * A null CareEnter returns after a log only, because there is no callback to reach. Every
     * later failure calls the callback's onCloseLoadingView, when a callback is given, before
     * returning.
     */
    public void enter(CareEnter careEnter) {
        if(careEnter == null) {
            mLogger.e("enter() 参数 CareEnter 为空！");
            return;
        }
        Context context = careEnter.getContext();
        long typeId = careEnter.getTypeId();
        String partKey = careEnter.getPartKey();
        String className = careEnter.getClassName();
        Bundle extras = careEnter.getExtra();
        EnterCallback enterCallback = careEnter.getEnterCallback();

        mLogger.d("enter() partKey: " + partKey + ", typeId: " + typeId + ", className: " + className);
        if(TextUtils.isEmpty(partKey)) {
            mLogger.e("enter() 启动参数错误！");
            if(enterCallback != null) {
                enterCallback.onCloseLoadingView();
            }
            return;
        }

        CareZip zip = APKCare.getInstance().getConfig().getCareZip(partKey);
        if(zip == null) {
            mLogger.e("enter() 未找到插件 partKey：" + partKey);
            if(enterCallback != null) {
                enterCallback.onCloseLoadingView();
            }
            return;
        }
        // A zip without a PluginManager gets one chance to be set up through
        // CareManager.initZipConfig. The second null check covers the case where that setup still
        // leaves none.
        PluginManager pluginManager = zip.getPluginManager();
        if(pluginManager == null) {
            CareManager.getInstance().initZipConfig(zip);
            pluginManager = zip.getPluginManager();
        }
        if(pluginManager == null) {
            mLogger.e("enter() 未找到 PluginManager，partKey：" + partKey);
            if(enterCallback != null) {
                enterCallback.onCloseLoadingView();
            }
            return;
        }

        // These are the keys passed to the plugin side: part key, caller extras, target class
        // name, zip hash and zip path. Null extras are stored as a null entry.
        Bundle bundle = new Bundle();
        bundle.putString("KEY_PLUGIN_PART_KEY", partKey);
        bundle.putBundle("KEY_EXTRAS", extras);
        bundle.putString("KEY_PLUGIN_CLASSNAME", className);
        bundle.putString("KEY_PLUGIN_CONFIG", zip.getHash());
        bundle.putString("KEY_PLUGIN_ZIP_PATH", zip.getPath());

        pluginManager.enter(context, typeId, bundle, enterCallback);
    }

}
