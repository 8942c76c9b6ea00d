/*
 * Finds the current process's name: from Application.getProcessName on Android P and up, otherwise
 * by matching Process.myPid() against ActivityManager's running processes. isMainProcess compares
 * that name to the package name.
 */
package com.draveto.sdk.care.base.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Process name helpers. The main process is the one named after the package.
 */
public class ProcessUtil {

    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        // Null when no running entry matches; isMainProcess then gives false.
        return null;
    }

    public static boolean isMainProcess(Context context) {
        // Example: package "com.app" running in process "com.app:remote" gives false.
        return context.getPackageName().equals(getProcessName(context));
    }
}
