/*
 * Chooses the host-side containers that stand in for plugin components under Shadow's loader.
 * Activity binds look up the APKCare launch config: first the plugin class name, then the
 * "default" entry, then a fixed default container activity. Provider binds use the plugin's
 * declared provider class and authority. If either is empty, they fall back to a host-package
 * authority and a default provider class. The resulting ContainerProviderInfo is cached by class
 * name, so repeated binds return one shared object.
 */
package com.draveto.sdk.care.dynamic.base;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.manager.CareManager;
import com.tencent.shadow.core.loader.infos.ContainerProviderInfo;
import com.tencent.shadow.core.loader.managers.ComponentManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CareComponentManager extends ComponentManager {

    private final CareLogger.LoggerClass mLogger;
    private final Context mContext;
    /**
     * Keyed by provider class name only, so the first authority stored for a class is returned for
     * every later plugin using that class.
     */
    private final ConcurrentHashMap<String, ContainerProviderInfo> mContainerProviderMap;

    public CareComponentManager(Context context) {
        super();
        this.mLogger = CareManager.getLogger("CareComponentManager");
        this.mContainerProviderMap = new ConcurrentHashMap<>();
        this.mContext = context;
    }

    @Override
    public ComponentName onBindContainerActivity(ComponentName pluginActivity) {
        // A null config skips both lookups and falls through to the fixed container at the end.
        Map<String, String> map = APKCare.getInstance().getLaunchConfig();
        if (map != null) {
            // E.g. with {"com.p.Main": "com.h.A", "default": "com.h.B"}, com.p.Main binds to
            // com.h.A and any other activity binds to com.h.B; null or empty values count as
            // missing.
            String className = map.get(pluginActivity.getClassName());
            if (!TextUtils.isEmpty(className)) {
                mLogger.d("使用 " + className + " 启动 " + pluginActivity);
                // The container class name is paired with the host context's package, not the
                // plugin's.
                return new ComponentName(mContext, className);
            } else {
                className = map.get("default");
                // 是否存在缺省值
                if (!TextUtils.isEmpty(className)) {
                    return new ComponentName(mContext, className);
                }
            }
        }
        // 默认使用的 Activity 容器
        return new ComponentName(mContext, "com.draveto.sdk.care.dynamic.runtime.PluginDefaultContainerActivity");
    }

    @Override
    public ContainerProviderInfo onBindContainerContentProvider(ComponentName pluginContentProvider) {
        //获取ContentProviderClassName和ContentProviderAuthority
        String key = super.getComponentPartKey(pluginContentProvider);
        String contentProviderClassName = APKCare.getInstance().getPlugin(key).getContentProvider();
        String contentProviderAuthority = APKCare.getInstance().getPlugin(key).getContentProviderAuthority();
        // 如果插件定义未静态注册的ContentProvider，则使用缺省的ContainerProvider
        if (TextUtils.isEmpty(contentProviderClassName) ||
            TextUtils.isEmpty(contentProviderAuthority)) {
            // With host package com.h the authority becomes
            // com.h.content.provider.authority.dynamic; both values are replaced together, so a
            // default class is never paired with a plugin authority.
            contentProviderAuthority = mContext.getPackageName() + ".content.provider.authority.dynamic";
            contentProviderClassName = "com.draveto.sdk.care.api.plugin.PluginDefaultContentProvider";
        }
        mLogger.d(key + " 使用 " + contentProviderClassName + " 启动ContentProvider...");
        //使用contentProviderClassName作缓存
        ContainerProviderInfo containerProviderInfo = mContainerProviderMap.get(contentProviderClassName);
        // Only the first bind for a class creates an info; later binds reuse it even if their
        // authority differs.
        if (containerProviderInfo == null) {
            containerProviderInfo = new ContainerProviderInfo(contentProviderClassName, contentProviderAuthority);
            mContainerProviderMap.put(contentProviderClassName, containerProviderInfo);
        }
        return containerProviderInfo;
    }
}
