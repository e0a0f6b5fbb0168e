// Stand-in for IAIK IXSIL iaik.ixsil.exceptions.KeyProviderException: a plain checked exception with the
// constructors this project's code and the iaik.ixsil stand-ins use.
package iaik.ixsil.exceptions;

public class KeyProviderException extends Exception {

  public KeyProviderException(String message) {
    super(message);
  }
}
