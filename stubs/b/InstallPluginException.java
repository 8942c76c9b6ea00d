// Stand-in for the Shadow plug-in framework (not available from any registry):
// error of a plug-in install step.
package b;

public class InstallPluginException extends Exception {
    public InstallPluginException(String message) {
        super(message);
    }
}
