// Stand-in for IAIK IXSIL iaik.ixsil.exceptions.DOMUtilsException: a plain checked exception with
// the constructors DOMUtilsImpl uses (a message key, optionally with the cause).
package iaik.ixsil.exceptions;

public class DOMUtilsException extends Exception {

  public DOMUtilsException(String message) {
    super(message);
  }

  public DOMUtilsException(String message, Throwable cause) {
    super(message, cause);
  }
}
