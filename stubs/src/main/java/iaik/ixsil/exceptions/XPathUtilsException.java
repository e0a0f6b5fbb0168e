// Stand-in for IAIK IXSIL iaik.ixsil.exceptions.XPathUtilsException: a plain checked exception with
// the constructors XPathUtilsImpl uses (a message key, with a cause or with message arguments).
package iaik.ixsil.exceptions;

import java.util.Arrays;

public class XPathUtilsException extends Exception {

  public XPathUtilsException(String message) {
    super(message);
  }

  public XPathUtilsException(String message, Throwable cause) {
    super(message, cause);
  }

  /** The arguments are appended to the message, e.g. "XPathUtils.05 [2]". */
  public XPathUtilsException(String message, Object[] args) {
    super(args == null ? message : message + " " + Arrays.toString(args));
  }
}
