/*
 * Routes string-named calls that arrive through CareBridge. "alarm" with request code
 * REQUEST_CODE_CHECK_UPDATE starts an update check through CareManager, and "enter" passes a
 * CareEnter on to CareBridgeImpl.
 */
package com.draveto.sdk.care.manager.bridge;

import com.draveto.sdk.care.api.bridge.CareBridgeInterface;
import com.draveto.sdk.care.api.enter.CareEnter;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.manager.CareManager;

public class CareBridgeInterfaceImpl implements CareBridgeInterface {
    private CareLogger.LoggerClass mLogger = CareManager.getLogger("CareInterface");

    // 定时器启动检查更新 请求码
    public static final int REQUEST_CODE_CHECK_UPDATE = 0x01;

    @Override
    public void onMethod(String method, Object... params) {
        mLogger.d("onMethod() method: " + method);
        switch (method) {
            // 定时器触发检查更新
            case "alarm":
                if(params[0] instanceof Integer) {
                    int requestCode = (int)params[0];
                    if(REQUEST_CODE_CHECK_UPDATE == requestCode) {
                        mLogger.d("onReceive() heart...check update...");
                        CareManager.getInstance().check(null);
                    } else {
                        mLogger.d("onReceive() Unknown request code.");
                    }
                }
                break;

            // 开始启动插件
            case "enter":
                if(params[0] instanceof CareEnter) {
                    CareEnter careEnter = (CareEnter)params[0];
                    CareBridgeImpl.getInstance().enter(careEnter);
                }
                break;

        }
    }
}
