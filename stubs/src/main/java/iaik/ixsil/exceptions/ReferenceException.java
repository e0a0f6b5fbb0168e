// Stand-in for IAIK IXSIL iaik.ixsil.exceptions.ReferenceException: a plain checked exception with the
// constructors this project's code and the iaik.ixsil stand-ins use.
package iaik.ixsil.exceptions;

public class ReferenceException extends Exception {

  public ReferenceException(String message) {
    super(message);
  }
}
