package com.draveto.sdk.care.manager.report;

import static org.junit.Assert.assertTrue;

import com.draveto.sdk.care.CareTestBase;
import com.draveto.sdk.care.base.report.CareReporter;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CareReporterImplTest extends CareTestBase {

    // Events reach JDMA as "Care-" + event with the login pin, an empty pin without a login.
    @Test
    public void eventsReachJdmaWithPrefixAndPin() {
        start(answer("[]"));
        assertTrue(ShadowLog.getLogsForTag("JDMA").toString().contains("event_id=Care-onManagerStart, pin=tester"));

        config.setLogin(null, null, null, null);
        CareReporter.sendEvent("onPluginClear", "demo");
        assertTrue(ShadowLog.getLogsForTag("JDMA").toString().contains("event_id=Care-onPluginClear, pin=, event_param=demo"));
    }
}
