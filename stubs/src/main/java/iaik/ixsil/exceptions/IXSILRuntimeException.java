// Stand-in for IAIK IXSIL iaik.ixsil.exceptions.IXSILRuntimeException: the unchecked exception
// DOMUtilsImpl throws with a message key.
package iaik.ixsil.exceptions;

public class IXSILRuntimeException extends RuntimeException {

  public IXSILRuntimeException(String message) {
    super(message);
  }
}
