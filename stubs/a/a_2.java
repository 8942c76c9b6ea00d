// Stand-in for the Shadow plug-in framework (not available from any registry):
// the loader's load parameters (obfuscated class name kept; field b is the part key).
package a;

public class a_2 {
    public final String b;

    public a_2(String b) {
        this.b = b;
    }
}
