/*
 * Host callbacks for package readiness and version changes; each receives the package id, and all
 * but readiness also receive a version code and name.
 */
package com.draveto.sdk.care.api.listener;

/**
 * SDK 回调：插件包就绪、新版本、更新与回滚结果。
 */
public interface ICareListener {

    void onPluginZipFileReady(String id, boolean ready);

    void onPluginHasNewVersion(String id, int versionCode, String versionName);

    void onPluginUpdateSuccess(String id, int versionCode, String versionName);

    void onPluginUpdateFailure(String id, int versionCode, String versionName);

    void onPluginDegradeSuccess(String id, int versionCode, String versionName);

    void onPluginDegradeFailure(String id, int versionCode, String versionName);
}
