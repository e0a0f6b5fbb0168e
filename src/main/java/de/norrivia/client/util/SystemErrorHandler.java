/*
 * Collects SAX parse problems: each of the three callbacks prints the details to standard output,
 * sets the flag for its severity and appends a formatted message to that severity's list. After
 * the parse, callers ask success() or the has- methods and read the lists. None of the callbacks
 * rethrows, so whether parsing goes on is left to the parser. Warnings are recorded but never
 * count as failure.
 */
package de.norrivia.client.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SystemErrorHandler implements ErrorHandler {
	private boolean error = false;
	private boolean fatalError = false;
	private boolean warning = false;

	/**
	 * Each list is created lazily on the first report of its kind, so the getters return null
	 * rather than an empty list when nothing was reported.
	 */
	private List errors = null;
	private List fatalErrors = null;
	private List warnings = null;

	private String getErrorMessage (SAXParseException aSAXParseException) {
		StringBuffer s = new StringBuffer("Line ");
		s.append(aSAXParseException.getLineNumber());
		s.append(", column ");
		s.append(aSAXParseException.getColumnNumber());
		s.append(": ");
		s.append(aSAXParseException.getMessage());

		return s.toString();
	} // getErrorMessage()

	public void error (SAXParseException aSAXParseException) throws SAXException {
		System.out.println("Error: ");
		this.printInfo(aSAXParseException);
		this.error = true;
		//  errors
		if (this.errors == null) {
			this.errors = new ArrayList(5);
		}
		this.errors.add( this.getErrorMessage(aSAXParseException) );
	} // error()

	public void warning (SAXParseException aSAXParseException) throws SAXException {
		System.out.println("Warning: ");
		this.printInfo (aSAXParseException);
		this.warning = true;
		//  warnings
		if (this.warnings == null) {
			this.warnings = new ArrayList(5);
		}
		this.warnings.add( this.getErrorMessage(aSAXParseException) );
	} // warning()

	public void fatalError (SAXParseException aSAXParseException) throws SAXException {
		System.out.println("Fatal Error: ");
		this.printInfo (aSAXParseException);
		this.fatalError = true;
		//  fatal errors
		if (this.fatalErrors == null) {
			this.fatalErrors = new ArrayList(5);
		}
		this.fatalErrors.add( this.getErrorMessage(aSAXParseException) );
	} // fatalError()

	public boolean success () {
		return ! this.hasAnyErrors();
	} // success()

	/**
	 * Only errors and fatal errors count, so a parse with warnings alone still passes success().
	 */
	public boolean hasAnyErrors () {
		if (!this.error && !this.fatalError) {
			return false;
		}
		return true;
	} // hasAnyErrors()

	public boolean hasErrors () {
		return this.error;
	} // hasErrors()

	public boolean hasFatalErrors () {
		return this.fatalError;
	} // hasFatalErrors()

	public boolean hasWarning () {
		return this.warning;
	} // hasWarning()

	public List getErrors () {
		return this.errors;
	} // getErrors()

	public List getWarnings () {
		return this.warnings;
	} // getWarnings()

	public List getFatalErrors () {
		return this.fatalErrors;
	} // getFatalErrors()

	/**
	 * Dumps public id, system id, line, column and message, one per line, to standard output.
	 */
	private void printInfo(SAXParseException e) {
		System.out.println("   Public ID: "+e.getPublicId());
		System.out.println("   System ID: "+e.getSystemId());
		System.out.println("   Zeile: "+e.getLineNumber());
		System.out.println("   Spalte: "+e.getColumnNumber());
		System.out.println("   Meldung: "+e.getMessage());
	}

} // SystemErrorHandler
