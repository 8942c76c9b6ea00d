/*
 * Pairs a plug-in id and a path, either a zip or an unpacked folder, with a Config parsed from
 * config.json text. parseConfig fills fields leniently, giving defaults for missing keys, but an
 * array element of the wrong type makes the whole parse return null. A PluginZip may hold a null
 * config, as CareStorage builds for resource folders whose config.json is missing or invalid.
 */
package com.draveto.sdk.care.base.zip;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A plug-in zip (or its unpacked folder) on disk with the config read from its config.json.
 */
public class PluginZip {

    private final String mId;
    private final String mPath;
    private final Config mConfig;

    public PluginZip(String id, String path, Config config) {
        mId = id;
        mPath = path;
        mConfig = config;
    }

    public String getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    public Config getConfig() {
        return mConfig;
    }

    /**
     * The zip's config.json: uuid, versions, supported host versions and the plug-in list.
     */
    public static class Config {
        private String uuid;
        private int versionCode;
        private String versionName;
        private final List<Integer> hostVersionList = new ArrayList<>();
        private final List<Plugin> pluginList = new ArrayList<>();

        /**
         * The parsed config, or null for empty or invalid JSON.
         */
        public static Config parseConfig(String json) {
            // Covers null and "" alike; readFileFromZip gives null for a missing entry.
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            try {
                JSONObject object = new JSONObject(json);
                Config config = new Config();
                // optString gives "" and optInt gives 0 for missing keys, so "{}" parses into
                // version 0 with empty strings.
                config.uuid = object.optString("uuid");
                config.versionCode = object.optInt("versionCode");
                config.versionName = object.optString("versionName");
                JSONArray hostVersions = object.optJSONArray("hostVersionList");
                if (hostVersions != null) {
                    for (int i = 0; i < hostVersions.length(); i++) {
                        // getInt throws for a value that is neither a number nor a numeric string,
                        // which ends in null below.
                        config.hostVersionList.add(hostVersions.getInt(i));
                    }
                }
                JSONArray plugins = object.optJSONArray("pluginList");
                if (plugins != null) {
                    for (int i = 0; i < plugins.length(); i++) {
                        JSONObject plugin = plugins.getJSONObject(i);
                        // getJSONObject throws on a non-object element; inside an object, a
                        // missing partKey or apkName becomes "".
                        config.pluginList.add(new Plugin(plugin.optString("partKey"), plugin.optString("apkName")));
                    }
                }
                return config;
            } catch (JSONException e) {
                // One bad value discards the whole config; there is no partial result.
                return null;
            }
        }

        public String getUuid() {
            return uuid;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public List<Integer> getHostVersionList() {
            // The internal list, not a copy: changes made through it alter this config.
            return hostVersionList;
        }

        public List<Plugin> getPluginList() {
            return pluginList;
        }

        @Override
        public String toString() {
            return "Config{uuid=" + uuid + ", versionCode=" + versionCode + ", versionName=" + versionName
                    + ", hostVersionList=" + hostVersionList + ", pluginList=" + pluginList + "}";
        }

        /**
         * One plug-in apk of the zip: its part key and the apk's name at the zip root.
         */
        public static class Plugin {
            private final String partKey;
            private final String apkName;

            /**
             * Package-private, so code outside this package gets Plugins only from parsed configs.
             */
            Plugin(String partKey, String apkName) {
                this.partKey = partKey;
                this.apkName = apkName;
            }

            public String getApkName() {
                return apkName;
            }

            @Override
            public String toString() {
                return "Plugin{partKey=" + partKey + ", apkName=" + apkName + "}";
            }
        }
    }
}
