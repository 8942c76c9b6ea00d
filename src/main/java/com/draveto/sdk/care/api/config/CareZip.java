/*
 * Describes one registered package and carries its runtime state. The id, file name and process
 * service are fixed at construction. Path, hash, parsed config, plug-in manager and package info
 * are volatile and are set later by other code after install or update. transform() switches path
 * and config to a historical package for rollback.
 */
package com.draveto.sdk.care.api.config;

import android.content.pm.PackageInfo;

import com.draveto.sdk.care.base.zip.PluginZip;
import com.tencent.shadow.dynamic.host.PluginManager;

/**
 * 宿主登记的一个插件包或资源包：id 即插件 partKey，name 为宿主 assets 中的文件名。
 */
public class CareZip {

    private final String id;
    private final String name;
    private final String enterService;
    private String contentProvider;
    private String contentProviderAuthority;
    private volatile String path;
    private volatile String hash;
    // 未读取的包按版本 0 处理
    private volatile PluginZip.Config config = PluginZip.Config.parseConfig("{}");
    /**
     * Set back to null by APKCare.resetManager; closePlugin treats null as not started.
     */
    private volatile PluginManager pluginManager;
    private volatile PackageInfo packageInfo;

    /**
     * @param enterService 插件进程服务名，资源包为空
     */
    public CareZip(String id, String name, String enterService) {
        this.id = id;
        this.name = name;
        this.enterService = enterService;
    }

    /**
     * 插件自己声明的 ContentProvider 容器及其权限
     */
    public CareZip setContentProvider(String className, String authority) {
        this.contentProvider = className;
        this.contentProviderAuthority = authority;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEnterService() {
        return enterService;
    }

    public String getContentProvider() {
        return contentProvider;
    }

    public String getContentProviderAuthority() {
        return contentProviderAuthority;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public PluginZip.Config getConfig() {
        return config;
    }

    public void setConfig(PluginZip.Config config) {
        this.config = config;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    /**
     * 换成历史包：取它的路径和配置，用于回滚
     */
    public void transform(PluginZip zip) {
        // The hash is left unchanged.
        this.path = zip.getPath();
        this.config = zip.getConfig();
    }

    @Override
    public String toString() {
        return "CareZip{id=" + id + ", path=" + path + ", config=" + config + "}";
    }
}
