package com.draveto.sdk.care.base.logger;

import android.util.Log;

/**
 * Logger factory. A LoggerClass writes to android.util.Log under its tag; a child logger's tag is
 * the parent's tag and its own name joined by "-".
 */
public class CareLogger {

    public static LoggerClass getLogger(String tag) {
        return new LoggerClass(tag);
    }

    public static class LoggerClass {
        private final String mTag;

        LoggerClass(String tag) {
            mTag = tag;
        }

        public LoggerClass getLogger(String name) {
            return new LoggerClass(mTag + "-" + name);
        }

        public void d(String msg) {
            Log.d(mTag, msg);
        }

        public void i(String msg) {
            Log.i(mTag, msg);
        }

        public void e(String msg) {
            Log.e(mTag, msg);
        }

        public void e(String msg, Throwable tr) {
            Log.e(mTag, msg, tr);
        }
    }
}
