// Stand-in for the Shadow plug-in framework (not available from any registry):
// the record of an installed plug-in.
package b;

import java.util.HashMap;
import java.util.Map;

public class InstalledPlugin {
    public String uuid;
    public String dir;
    public long installTime;
    /** part key → apk path */
    public final Map<String, String> partApks = new HashMap<>();
    /** part key → so folder */
    public final Map<String, String> partSoDirs = new HashMap<>();
    public String loaderApk;
    public String runtimeApk;

    @Override
    public String toString() {
        return "InstalledPlugin{uuid=" + uuid + ", dir=" + dir + ", installTime=" + installTime
                + ", parts=" + partApks + ", so=" + partSoDirs + "}";
    }
}
