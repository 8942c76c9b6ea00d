/*
 * Builds the heartbeat request. getHeartBeatUrl picks the base address by the configured
 * environment mode, and getRequestBody gathers host, user, plugin, hardware and runtime-error
 * details into one JSON body. Each helper reads APKCare when it is called, so a body reflects
 * state at call time. Building a body also calls clearPluginError once for every zip.
 */
package com.draveto.sdk.care.manager.network;

import android.os.Build;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.api.config.CareZip;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.zip.PluginZip;
import com.draveto.sdk.care.manager.CareManager;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CareNetworkConfig {
    /**
     * Sent as the "version" field of every request body.
     */
    public static final int apiVersion = 1;
    private static final CareLogger.LoggerClass mLogger = CareManager.getLogger("CareNetworkConfig");


    /**
     * Maps environment mode to base address. It is filled once in the static block and read by
     * getHeartBeatUrl.
     */
    public static final Map<Integer, String> URL_MAP = new HashMap<>();
    public static final String METHOD_HEART_BEAT = "/version/heartbeat";

    public static final String DOMAIN_TOS = "tos.example";

    static {
        URL_MAP.put(2, "https://test-api.example");
        URL_MAP.put(1, "https://uat-api.example");
        URL_MAP.put(0, "https://api.example");
    }

    /**
     * Host and user fields read from APKCare on each call, so the values reflect the current login
     * and site. "version" is apiVersion.
     */
    private static HashMap<String, Object> getBaseRequestInfo() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("appCode", APKCare.getInstance().getConfig().getAppCode());
        map.put("appVersionCode", APKCare.getInstance().getPackageInfo().versionCode);
        map.put("appVersionName", APKCare.getInstance().getPackageInfo().versionName);
        map.put("firstInstallTime", APKCare.getInstance().getPackageInfo().firstInstallTime);
        map.put("lastUpdateTime", APKCare.getInstance().getPackageInfo().lastUpdateTime);
        map.put("deviceId", APKCare.getInstance().getConfig().getDeviceId());
        map.put("deviceModel", APKCare.getInstance().getConfig().getDeviceModel());
        map.put("loginType", APKCare.getInstance().getConfig().getLoginType());
        map.put("loginUser", APKCare.getInstance().getConfig().getLoginName());
        map.put("loginRole", APKCare.getInstance().getConfig().getLoginRole());
        map.put("siteId", APKCare.getInstance().getConfig().getSiteId());
        map.put("orgId", APKCare.getInstance().getConfig().getOrgId());
        map.put("siteName", APKCare.getInstance().getConfig().getSiteName());
        map.put("orgName", APKCare.getInstance().getConfig().getOrgName());
        map.put("operatorId", APKCare.getInstance().getConfig().getLoginId());
        map.put("version", apiVersion);
        return map;
    }

    /**
     * Adds an entry shaped like {zipId: [...]} only for zips whose clearPluginError string parses
     * to a non-empty JSON array. Any exception, such as a string that is not a JSON array, ends
     * the loop silently and keeps the entries added before it.
     */
    private static JSONArray getErrorsInfo() {
        JSONArray errorInfo = new JSONArray();
        try {
            for (CareZip zip : APKCare.getInstance().getConfig().getCareZipList()) {
                String pluginErrors = APKCare.getInstance().clearPluginError(zip.getId());
                JSONObject map = new JSONObject();
                JSONArray pluginErrorEntry = new JSONArray(pluginErrors);
                if(pluginErrorEntry.length() == 0) {
                    continue;
                }
                map.put(zip.getId(), pluginErrorEntry);
                errorInfo.put(map);
            }
        } catch (Exception e) {
        }
        return errorInfo;
    }

    private static JSONObject getHardwareInfo() {
        JSONObject json = new JSONObject();
        try {
            String brand = Build.BRAND;
            String model = Build.MODEL;

            // For example, brand B and model M give "B(M)".
            json.put("buildProduct", brand + "(" + model + ")");

            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("osApi", Build.VERSION.SDK_INT);
            json.put("osType", Build.TYPE);
            json.put("brand", brand);
            json.put("model", model);
            json.put("board", Build.BOARD);
            json.put("device", Build.DEVICE);
            // Android's JSONObject.put removes the key when the value is null, so a property that
            // is not set leaves no field in the output.
            json.put("serialno", System.getProperty("ro.serialno"));
            json.put("avdName", System.getProperty("ro.boot.qemu.avd_name"));
            json.put("manufacturer", Build.MANUFACTURER);
        } catch (Exception e) {
            mLogger.e("getHardwareInfo() 生成请求参数错误，设备信息获取失败: " + e.getMessage());
        }
        return json;
    }

    /**
     * Unknown modes fall back to mode 0. For example, mode 5 has no entry, so the lookup returns
     * null and the mode 0 base plus /version/heartbeat is returned.
     */
    public static String getHeartBeatUrl() {
        String baseUrl = URL_MAP.get(APKCare.getInstance().getConfig().getEnvMode());
        if(baseUrl == null) {
            baseUrl = URL_MAP.get(0);
        }
        return baseUrl + METHOD_HEART_BEAT;
    }

    private static JSONArray getPluginsInfo() {
        JSONArray pluginInfoList = new JSONArray();

        // A JSONException skips only that zip's entry. zip.getConfig() must be non-null, because
        // its getters are called before any check.
        for (CareZip zip : APKCare.getInstance().getConfig().getCareZipList()) {
            PluginZip.Config config = zip.getConfig();
            JSONObject map = new JSONObject();
            try {
                map.put("pluginCode", zip.getId());
                map.put("versionCode", config.getVersionCode());
                map.put("versionName", config.getVersionName());
                map.put("state", APKCare.getInstance().getPluginState(zip.getId()));
                map.put("firstInstallTime", APKCare.getInstance().getPluginInstallTime(zip.getId()));
                map.put("lastUpdateTime", APKCare.getInstance().getPluginUpdateTime(zip.getId()));
                pluginInfoList.put(map);
            } catch (JSONException e) {
                mLogger.e("getPluginsInfo() 生成请求参数错误：" + e.getMessage());
            }
        }

        return pluginInfoList;
    }

    /**
     * The body is a JSON array holding a single object: the base fields plus pluginInfoList,
     * hardwareInfo and runtimeErrors. It is logged in full at debug level before it is wrapped as
     * application/json.
     */
    public static RequestBody getRequestBody() {
        // 基础信息
        HashMap<String, Object> baseInfo = getBaseRequestInfo();
        // 插件信息
        baseInfo.put("pluginInfoList", getPluginsInfo());
        // 硬件信息
        baseInfo.put("hardwareInfo", getHardwareInfo());
        // 错误监控信息
        baseInfo.put("runtimeErrors", getErrorsInfo());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(new JSONObject(baseInfo));

        String jsonStr = jsonArray.toString();
        mLogger.d("getRequestBody() request body: " + jsonStr);

        // 请求参数
        return RequestBody.create(MediaType.parse("application/json"), jsonStr);
    }
}
