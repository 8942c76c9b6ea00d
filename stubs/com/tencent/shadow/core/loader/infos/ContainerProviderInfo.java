// Stand-in for the Shadow plug-in framework (not available from any registry):
// the host provider a plug-in provider is bound to.
package com.tencent.shadow.core.loader.infos;

public class ContainerProviderInfo {
    private final String className;
    private final String authority;

    public ContainerProviderInfo(String className, String authority) {
        this.className = className;
        this.authority = authority;
    }

    public String getClassName() {
        return className;
    }

    public String getAuthority() {
        return authority;
    }
}
