// Stand-in for IAIK IXSIL iaik.ixsil.init.IXSILConstants: only NL_, the line separator
// DOMUtilsImpl gives its XML serializer.
package iaik.ixsil.init;

public class IXSILConstants {

  public static final String NL_ = "\n";

  private IXSILConstants() {
  }
}
