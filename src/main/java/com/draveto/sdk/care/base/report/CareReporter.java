/*
 * Forwards events to a single ReporterImpl held in a static volatile field that init() sets. Each
 * sendEvent overload maps onto report, with a boolean turned into "true" or "false" and missing
 * parts passed as null.
 */
package com.draveto.sdk.care.base.report;

import android.content.Context;

/**
 * Event reporting. Events go to the ReporterImpl given to init(); without one they are dropped.
 */
public class CareReporter {

    public interface ReporterImpl {
        void report(String event, String event_param, String jsonParam);
    }

    private static volatile ReporterImpl sImpl;

    public static void init(Context context, ReporterImpl impl) {
        // The context is not used; a later init replaces the impl, and null turns reporting off.
        sImpl = impl;
    }

    public static void sendEvent(String event) {
        report(event, null, null);
    }

    public static void sendEvent(String event, String param) {
        report(event, param, null);
    }

    public static void sendEvent(String event, boolean param) {
        report(event, String.valueOf(param), null);
    }

    public static void sendEvent(String event, boolean param, String json) {
        report(event, String.valueOf(param), json);
    }

    private static void report(String event, String param, String json) {
        // Read once into a local, so an init running at the same time can't null it between the
        // check and the call.
        ReporterImpl impl = sImpl;
        if (impl != null) {
            impl.report(event, param, json);
        }
    }
}
