// Stand-in for the Shadow plug-in framework (not available from any registry):
// knows which loaded part declares a component, binds plug-in providers to host providers
// and turns a plug-in activity intent into an intent for its host container.
package com.tencent.shadow.core.loader.managers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.tencent.shadow.core.loader.infos.ContainerProviderInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ComponentManager {
    /** Extra of a container intent: the plug-in activity class. */
    public static final String EXTRA_PLUGIN_CLASS_NAME = "shadow_plugin_class_name";
    /** Extra of a container intent: the plug-in part key. */
    public static final String EXTRA_PART_KEY = "shadow_part_key";

    private static final String TAG = "ComponentManager";

    // component class name → part key
    private final Map<String, String> mComponentPartKeys = new ConcurrentHashMap<>();

    public abstract ComponentName onBindContainerActivity(ComponentName pluginActivity);

    public abstract ContainerProviderInfo onBindContainerContentProvider(ComponentName pluginContentProvider);

    /**
     * Called by the loader when a part is loaded: keeps its declared components and binds its providers.
     */
    public void addPluginPart(String partKey, PackageInfo packageInfo) {
        put(partKey, packageInfo.activities);
        put(partKey, packageInfo.services);
        put(partKey, packageInfo.providers);
        if (packageInfo.providers != null) {
            for (ComponentInfo provider : packageInfo.providers) {
                ContainerProviderInfo info = onBindContainerContentProvider(
                        new ComponentName(packageInfo.packageName, provider.name));
                Log.d(TAG, provider.name + " -> " + info.getClassName() + " (" + info.getAuthority() + ")");
            }
        }
    }

    private void put(String partKey, ComponentInfo[] components) {
        if (components != null) {
            for (ComponentInfo component : components) {
                mComponentPartKeys.put(component.name, partKey);
            }
        }
    }

    public String getComponentPartKey(ComponentName componentName) {
        return mComponentPartKeys.get(componentName.getClassName());
    }

    public Intent convertPluginActivityIntent(Intent pluginIntent) {
        ComponentName component = pluginIntent.getComponent();
        String partKey = component == null ? null : getComponentPartKey(component);
        if (partKey == null) {
            return pluginIntent;
        }
        Intent containerIntent = new Intent();
        containerIntent.setComponent(onBindContainerActivity(component));
        Bundle extras = pluginIntent.getExtras();
        if (extras != null) {
            containerIntent.putExtras(extras);
        }
        containerIntent.putExtra(EXTRA_PLUGIN_CLASS_NAME, component.getClassName());
        containerIntent.putExtra(EXTRA_PART_KEY, partKey);
        return containerIntent;
    }
}
