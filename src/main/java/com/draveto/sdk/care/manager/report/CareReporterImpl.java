/*
 * Sends each reported event to the JDMA click analytics with the configured login name, and also
 * asks CareNetwork to report an error when the event is a plugin crash. The two steps are in
 * separate try blocks that also catch Error, so a failed analytics send is only logged and still
 * lets the crash report run.
 */
package com.draveto.sdk.care.manager.report;

import android.text.TextUtils;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.report.CareReporter;
import com.draveto.sdk.care.manager.network.CareNetwork;
import com.jingdong.jdma.JDMA;
import com.jingdong.jdma.minterface.ClickInterfaceParam;

/**
 * 默认的提供给 CareReporter 的实现类
 */
public class CareReporterImpl implements CareReporter.ReporterImpl {
    /**
     * 日志输出对象
     */
    private final CareLogger.LoggerClass mLogger;

    public CareReporterImpl() {
        mLogger = APKCare.getLogger("CareReporterImpl");
    }

    @Override
    public void report(String event, String event_param, String jsonParam) {
        try {
            // 初始化上报参数
            String pin = APKCare.getInstance().getConfig().getLoginName();
            if (TextUtils.isEmpty(pin)) {
                // A null or empty login name is normalised to "", so the pin field is never null.
                pin = "";
            }
            ClickInterfaceParam clickInterfaceParam = new ClickInterfaceParam();
            // The "Care-" prefix marks these events, e.g. event "onPluginCrash" is sent as
            // "Care-onPluginCrash".
            clickInterfaceParam.event_id = "Care-" + event;
            clickInterfaceParam.pin = pin;
            clickInterfaceParam.event_param = event_param;
            clickInterfaceParam.jsonParam = jsonParam;

            // JDMA上报
            JDMA.sendClickData(APKCare.getInstance().getContext(), clickInterfaceParam);
        } catch (Exception | Error err) {
            mLogger.e("report() err: " + err.getMessage());
        }

        try {
            // 插件崩溃时额外上报错误
            if ("onPluginCrash".equals(event)) {
                new CareNetwork().reportError();
            }
        } catch (Exception | Error err) {
            mLogger.e("report() err: " + err.getMessage());
        }
    }
}
