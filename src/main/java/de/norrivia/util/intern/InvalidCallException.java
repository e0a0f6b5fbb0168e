package de.norrivia.util.intern;

import de.norrivia.client.util.NorriviaException;

/**
 * Fehler, wenn eine Methode aufgerufen wurde, deren Aufruf nicht gültig ist
 */
public class InvalidCallException extends NorriviaException {

	/**
	 * All constructors only forward to NorriviaException; the separate type lets callers catch calls
	 * with unknown device handles on their own.
	 */
	public InvalidCallException() {
		super();
	}

	public InvalidCallException(Exception  eStr, String sIdCode) {
		super(eStr,sIdCode);
    }
  

	public InvalidCallException(String eStr, String sIDCode, String sExceptionID) {
		super(eStr,sIDCode,sExceptionID);
    }
  
	public InvalidCallException(String eStr, String sIDCode) {
		super(eStr,sIDCode);
    }

	public InvalidCallException(String eStr) {
		super(eStr);
    }
  

}
