/*
 * Checked exception carrying a message plus an optional error string set after construction.
 */
package de.norrivia.util;

public class FormulaException extends Exception {
	private String errorStr;

	public FormulaException(String message) {
		super(message);
	}

	public void setErrorStr(String errorStr) {
		this.errorStr = errorStr;
	}

	public String getErrorStr() {
		return errorStr;
	}
}
