// Stand-in for IAIK IXSIL iaik.ixsil.exceptions.SignedInfoException: a plain checked exception with the
// constructors this project's code and the iaik.ixsil stand-ins use.
package iaik.ixsil.exceptions;

public class SignedInfoException extends Exception {

  public SignedInfoException(String message) {
    super(message);
  }
}
