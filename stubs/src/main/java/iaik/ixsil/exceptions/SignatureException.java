// Stand-in for IAIK IXSIL iaik.ixsil.exceptions.SignatureException: a plain checked exception with the
// constructors this project's code and the iaik.ixsil stand-ins use.
package iaik.ixsil.exceptions;

public class SignatureException extends Exception {

  public SignatureException(String message) {
    super(message);
  }

  public SignatureException(String message, Throwable cause) {
    super(message, cause);
  }
}
