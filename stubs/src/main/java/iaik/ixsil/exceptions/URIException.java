// Stand-in for IAIK IXSIL iaik.ixsil.exceptions.URIException: a plain checked exception with the
// constructors this project's code and the iaik.ixsil stand-ins use.
package iaik.ixsil.exceptions;

public class URIException extends Exception {

  public URIException(String message) {
    super(message);
  }

  public URIException(String message, Throwable cause) {
    super(message, cause);
  }
}
