// Stand-in for IAIK IXSIL iaik.ixsil.exceptions.InitException: a plain checked exception with the
// constructors this project's code and the iaik.ixsil stand-ins use.
package iaik.ixsil.exceptions;

public class InitException extends Exception {

  public InitException(String message) {
    super(message);
  }

  public InitException(String message, Throwable cause) {
    super(message, cause);
  }
}
