/*
 * Parses the heartbeat response JSON into a CareUpdateBean that holds the next interval and a list
 * of PackageBean entries, one per element of the "data" array. Both constructors are private, so
 * instances come only from parseJson. Missing fields take the org.json opt defaults: 0 for numbers
 * and an empty string for text. PackageBean can write itself back to JSON through toJson, which
 * its toString uses.
 */
package com.draveto.sdk.care.manager.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心跳请求更新 返回Json实体类
 */
public class CareUpdateBean {

    /** 更新数据 插件/资源 集合 */
    private List<PackageBean> pluginBeanList;

    /** 下次更新时间间隔 */
    private int intervalTime;

    /**
     * Private, so parseJson is the only place a bean is made.
     */
    private CareUpdateBean() {}

    /**
     * Returns null for a null or empty string, and for text that is not a JSON object, because
     * that JSONException is thrown before bean is assigned. A valid object with a missing or empty
     * "data" array gives a bean with an empty list.
     */
    public static CareUpdateBean parseJson(String resultStr) {
        if(TextUtils.isEmpty(resultStr)) {
            return null;
        }

        CareUpdateBean bean = null;
        try {
            JSONObject result = new JSONObject(resultStr);
            bean = new CareUpdateBean();

            // 下次更新时间
            int intervalTime = result.optInt("intervalTime");
            // optInt yields 0 for a missing or non-numeric value, and only positive values are
            // stored. So "intervalTime": -30 leaves the field at 0, the same as an absent key.
            if (intervalTime > 0) {
                bean.setIntervalTime(intervalTime);
            }

            // The list is set before the data check, so every non-null bean from parseJson has a
            // list, empty or filled.
            bean.setPluginBeanList(new ArrayList<>());

            JSONArray data = result.optJSONArray("data");
            if (data == null || data.length() == 0) {
                return bean;
            }

            // Entries keep the order of the data array.
            for (int i = 0; i < data.length(); i++) {
                // optJSONObject returns null for an element that is not an object, and the setters
                // below then call methods on it. So each data element must be a JSON object.
                JSONObject jsonItem = data.optJSONObject(i);
                PackageBean pluginBean = new PackageBean();
                pluginBean.setPkgCategory(jsonItem.optInt("packageCategory"));  // 插件/资源标识
                pluginBean.setPkgCode(jsonItem.optString("packageTypeCode")); // 插件/资源 编码
                pluginBean.setPkgName(jsonItem.optString("packageName")); // 文件名
                pluginBean.setPkgUrl(jsonItem.optString("packageUrl")); // 下载地址
                pluginBean.setPkgSize(jsonItem.optLong("packageSize")); // 插件大小
                pluginBean.setHostVersions(jsonItem.optString("appVersionCodes")); // 生效的Host应用版本
                pluginBean.setVersionCode(jsonItem.optInt("versionCode")); //插件版本
                pluginBean.setVersionName(jsonItem.optString("versionName")); //版本名
                pluginBean.setForceUpgrade(jsonItem.optInt("isForceUpgrade")); // 是否强制更新
                pluginBean.setForceUpgradeTime(jsonItem.optString("forceUpgradeTime")); // 强制更新时间
                pluginBean.setForceRestart(jsonItem.optInt("isForceRestart")); // 是否强制重启
                pluginBean.setRollback(jsonItem.optInt("isRollback")); // 是否回滚
                pluginBean.setDigestStr(jsonItem.optString("digestStr")); //插件摘要
                pluginBean.setRemark(jsonItem.optString("remark")); //插件更新描述
                pluginBean.setCreateTime(jsonItem.optLong("createTime")); //插件发布时间
                bean.getPluginBeanList().add(pluginBean);
            }
        } catch (JSONException e) {
        }
        return bean;
    }

    /**
     * 0 when the response had no positive intervalTime.
     */
    public int getIntervalTime() {
        return intervalTime;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this bean.
     */
    public List<PackageBean> getPluginBeanList() {
        return pluginBeanList;
    }

    /**
     * Both setters return this so calls can be chained.
     */
    public CareUpdateBean setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
        return this;
    }

    public CareUpdateBean setPluginBeanList(List<PackageBean> pluginBeanList) {
        this.pluginBeanList = pluginBeanList;
        return this;
    }

    /**
     * The list part prints each PackageBean through its toString, that is, its JSON text.
     */
    @Override
    public String toString() {
        return "CareUpdateBean{" +
                "intervalTime=" + intervalTime +
                ", pluginBeanList=" + pluginBeanList +
                '}';
    }

    /**
     * 资源包更新信息
     */
    public static class PackageBean {

        /**
         * 更新数据类型
         * APK ：1  Plugin ： 2， Res:3
         */
        private int pkgCategory;

        /**
         * 文件代码
         */
        private String pkgCode;

        /**
         * 文件名称
         */
        private String pkgName;

        /**
         * 文件大小
         */
        private long pkgSize;

        /**
         * 下载地址
         */
        private String pkgUrl;

        /**
         * 宿主应用版本
         */
        private String hostVersions;

        /**
         * 版本号
         */
        private int versionCode;

        /**
         * 版本名
         */
        private String versionName;

        /**
         * 是否强制更新
         */
        private int forceUpgrade;

        /**
         * 强制更新时间
         */
        private String forceUpgradeTime;

        /**
         * 是否强制重启
         */
        private int forceRestart;

        /**
         * 是否回滚
         */
        private int rollback;

        /**
         * 插件摘要
         */
        private String digestStr;

        /**
         * 插件更新描述
         */
        private String remark;

        /**
         * 插件发布时间
         */
        private long createTime;

        /**
         * Private, but the enclosing CareUpdateBean can still call it, as parseJson does.
         */
        private PackageBean() {}

        public long getCreateTime() {
            return createTime;
        }

        public String getDigestStr() {
            return digestStr;
        }

        public int getForceRestart() {
            return forceRestart;
        }

        public int getForceUpgrade() {
            return forceUpgrade;
        }

        public String getForceUpgradeTime() {
            return forceUpgradeTime;
        }

        public String getHostVersions() {
            return hostVersions;
        }

        public int getPkgCategory() {
            return pkgCategory;
        }

        public String getPkgCode() {
            return pkgCode;
        }

        public String getPkgName() {
            return pkgName;
        }

        public long getPkgSize() {
            return pkgSize;
        }

        public String getPkgUrl() {
            return pkgUrl;
        }

        public String getRemark() {
            return remark;
        }

        public int getRollback() {
            return rollback;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        /**
         * pkgCategory is 0 when the response lacks packageCategory. Such an entry, or one with any
         * value other than 1, 2 or 3, is none of APK, plugin or resource.
         */
        public boolean isApk() {
            return 1 == getPkgCategory();
        }

        public boolean isPlugin() {
            return 2 == getPkgCategory();
        }

        public boolean isRes() {
            return 3 == getPkgCategory();
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setDigestStr(String digestStr) {
            this.digestStr = digestStr;
        }

        public void setForceRestart(int forceRestart) {
            this.forceRestart = forceRestart;
        }

        public void setForceUpgrade(int forceUpgrade) {
            this.forceUpgrade = forceUpgrade;
        }

        public void setForceUpgradeTime(String forceUpgradeTime) {
            this.forceUpgradeTime = forceUpgradeTime;
        }

        public void setHostVersions(String hostVersions) {
            this.hostVersions = hostVersions;
        }

        public void setPkgCategory(int pkgCategory) {
            this.pkgCategory = pkgCategory;
        }

        public void setPkgCode(String pkgCode) {
            this.pkgCode = pkgCode;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public void setPkgSize(long pkgSize) {
            this.pkgSize = pkgSize;
        }

        public void setPkgUrl(String pkgUrl) {
            this.pkgUrl = pkgUrl;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setRollback(int rollback) {
            this.rollback = rollback;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        /**
         * Keys match the ones parseJson reads, except pkgCode, which is written as pluginCode
         * rather than packageTypeCode. putOpt skips null values, so a null string leaves its key
         * out, while numeric fields are always written. Any exception is swallowed, and the object
         * is returned with the keys added before it.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.putOpt("packageCategory", pkgCategory);
                jsonObject.putOpt("pluginCode", pkgCode);
                jsonObject.putOpt("packageName", pkgName);
                jsonObject.putOpt("packageUrl", pkgUrl);
                jsonObject.putOpt("packageSize", pkgSize);
                jsonObject.putOpt("appVersionCodes", hostVersions);
                jsonObject.putOpt("versionCode", versionCode);
                jsonObject.putOpt("versionName", versionName);
                jsonObject.putOpt("isForceUpgrade", forceUpgrade);
                jsonObject.putOpt("forceUpgradeTime", forceUpgradeTime);
                jsonObject.putOpt("isForceRestart", forceRestart);
                jsonObject.putOpt("isRollback", rollback);
                jsonObject.putOpt("digestStr", digestStr);
                jsonObject.putOpt("remark", remark);
                jsonObject.putOpt("createTime", createTime);
            } catch (Exception e) {
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            // Gives the same JSON text as toJson, so logs show toJson's key names.
            return toJson().toString();
        }
    }
}
