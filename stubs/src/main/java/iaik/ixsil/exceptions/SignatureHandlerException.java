// Stand-in for IAIK IXSIL iaik.ixsil.exceptions.SignatureHandlerException: a plain checked exception with the
// constructors this project's code and the iaik.ixsil stand-ins use.
package iaik.ixsil.exceptions;

public class SignatureHandlerException extends Exception {

  public SignatureHandlerException(String message) {
    super(message);
  }

  public SignatureHandlerException(String message, Throwable cause) {
    super(message, cause);
  }
}
