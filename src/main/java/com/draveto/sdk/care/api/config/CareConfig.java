/*
 * Collects host settings through chained setters that each return this. Packages are kept in the
 * order added. getCareZip searches linearly by id and returns the first match or null, so an
 * earlier package hides a later one with the same id. The getters return the live lists, so
 * changes made through them change this config. Fields that are never set stay null, false or 0.
 */
package com.draveto.sdk.care.api.config;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 配置：插件包列表、白名单、运行环境，以及心跳上报的应用与登录信息。
 */
public class CareConfig {

    private final List<CareZip> careZipList = new ArrayList<>();
    private final List<String> loaderWhiteList = new ArrayList<>();
    private final List<String> managerWhiteList = new ArrayList<>();
    private String deviceAbi;
    private boolean debug;
    private int envMode;
    private String appCode;
    private String deviceId;
    private String deviceModel;
    private String loginType;
    private String loginName;
    private String loginRole;
    private String loginId;
    private String siteId;
    private String siteName;
    private String orgId;
    private String orgName;

    public CareConfig addCareZip(CareZip zip) {
        careZipList.add(zip);
        return this;
    }

    public List<CareZip> getCareZipList() {
        return careZipList;
    }

    public CareZip getCareZip(String id) {
        for (CareZip zip : careZipList) {
            // A registered package with a null id makes this throw NullPointerException; a null
            // argument simply never matches.
            if (zip.getId().equals(id)) {
                return zip;
            }
        }
        return null;
    }

    public CareConfig addLoaderWhiteList(String name) {
        loaderWhiteList.add(name);
        return this;
    }

    public List<String> getLoaderWhiteList() {
        return loaderWhiteList;
    }

    public CareConfig addManagerWhiteList(String name) {
        managerWhiteList.add(name);
        return this;
    }

    public List<String> getManagerWhiteList() {
        return managerWhiteList;
    }

    /**
     * 指定解压 so 使用的 ABI，为空时由框架选择
     */
    public CareConfig setDeviceAbi(String deviceAbi) {
        this.deviceAbi = deviceAbi;
        return this;
    }

    public String getDeviceAbi() {
        return deviceAbi;
    }

    public CareConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * 运行环境，对应 CareNetworkConfig.URL_MAP 的键
     */
    public CareConfig setEnvMode(int envMode) {
        // Stays 0 when never set.
        this.envMode = envMode;
        return this;
    }

    public int getEnvMode() {
        return envMode;
    }

    public CareConfig setAppCode(String appCode) {
        this.appCode = appCode;
        return this;
    }

    public String getAppCode() {
        return appCode;
    }

    /**
     * Each of these setters sets a group of fields at once, and passing null clears that field.
     */
    public CareConfig setDevice(String deviceId, String deviceModel) {
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        return this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Argument order is type, name, role, id; the example host passes "pin", a user name, "driver"
     * and "1".
     */
    public CareConfig setLogin(String loginType, String loginName, String loginRole, String loginId) {
        this.loginType = loginType;
        this.loginName = loginName;
        this.loginRole = loginRole;
        this.loginId = loginId;
        return this;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLoginRole() {
        return loginRole;
    }

    public String getLoginId() {
        return loginId;
    }

    public CareConfig setSite(String siteId, String siteName, String orgId, String orgName) {
        this.siteId = siteId;
        this.siteName = siteName;
        this.orgId = orgId;
        this.orgName = orgName;
        return this;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }
}
