package com.draveto.sdk.care.api.plugin;

import com.tencent.shadow.core.runtime.container.PluginContainerContentProvider;

/**
 * 缺省的插件 ContentProvider 容器，权限为 "<宿主包名>.content.provider.authority.dynamic"。
 */
public class PluginDefaultContentProvider extends PluginContainerContentProvider {
}
