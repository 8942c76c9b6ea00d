// Stand-in for the Shadow plug-in framework (not available from any registry):
// tells which manager apk is the latest.
package com.tencent.shadow.dynamic.host;

import java.io.File;

public interface PluginManagerUpdater {
    File getLatest();
}
