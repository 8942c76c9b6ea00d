package com.draveto.sdk.care.dynamic.runtime;

import com.tencent.shadow.core.runtime.container.PluginContainerActivity;

/**
 * 缺省的插件 Activity 容器。
 */
public class PluginDefaultContainerActivity extends PluginContainerActivity {
}
