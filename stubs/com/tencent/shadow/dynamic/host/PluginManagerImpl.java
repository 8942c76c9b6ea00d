// Stand-in for the Shadow plug-in framework (not available from any registry):
// the plug-in manager that DynamicPluginManager forwards to.
package com.tencent.shadow.dynamic.host;

public interface PluginManagerImpl extends PluginManager {
}
