// Stand-in for the Shadow plug-in framework (not available from any registry):
// base of the host activity that shows a plug-in activity.
package com.tencent.shadow.core.runtime.container;

import android.app.Activity;

public class PluginContainerActivity extends Activity {
}
