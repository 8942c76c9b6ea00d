// Stand-in for the Shadow plug-in framework (not available from any registry):
// an apk to load, with its odex and so folders.
package com.tencent.shadow.core.common;

public class InstalledApk {
    public final String apkFilePath;
    public final String oDexPath;
    public final String libraryPath;
    public final String partKey;

    public InstalledApk(String apkFilePath, String oDexPath, String libraryPath, String partKey) {
        this.apkFilePath = apkFilePath;
        this.oDexPath = oDexPath;
        this.libraryPath = libraryPath;
        this.partKey = partKey;
    }
}
