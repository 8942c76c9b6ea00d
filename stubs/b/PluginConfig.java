// Stand-in for the Shadow plug-in framework (not available from any registry):
// what an installed plug-in zip holds (from its config.json).
package b;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PluginConfig {
    public String uuid;
    public File storageDir;
    public final Map<String, PartInfo> parts = new HashMap<>();
    public ApkFileInfo loaderApk;
    public ApkFileInfo runtimeApk;

    public static class PartInfo {
        public final File apkFile;

        public PartInfo(File apkFile) {
            this.apkFile = apkFile;
        }
    }

    public static class ApkFileInfo {
        public final File file;
        public final String hash;

        public ApkFileInfo(File file, String hash) {
            this.file = file;
            this.hash = hash;
        }
    }
}
