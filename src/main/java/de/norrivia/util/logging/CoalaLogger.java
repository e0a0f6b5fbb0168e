package de.norrivia.util.logging;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Klassen-Logger. CoalaLogManager legt je Klasse einen Logger per cloneInternal an; jede Methode
 * holt sich per clone() eine eigene Kopie und setzt den Funktionsnamen. Die Kopie teilt Handler und
 * Level mit dem Klassen-Logger. Jeder Record tr&auml;gt Klasse und Funktion als Quelle.
 */
public class CoalaLogger extends Logger implements Cloneable, PropertyChangeListener {
	private static final String ENTRY = "ENTRY";
	private static final String RETURN = "RETURN";
	private static final String THROW = "THROW";

	private String classToBeLogged = "";
	private String functionToBeLogged = "";
	private String cloneName = null;

	public CoalaLogger(String name, String resourceBundle) {
		super(name, resourceBundle);
	}

	/**
	 * Flache Kopie: Handler und Level bleiben geteilt, nur Klassen- und Funktionsname sind eigen.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Erzeugt einen neuen Klassen-Logger mit dem per setCloneName gesetzten Namen. Er erbt das Level
	 * von diesem Logger und &uuml;bernimmt dessen Handler.
	 */
	public CoalaLogger cloneInternal() {
		CoalaLogger logger = new CoalaLogger(cloneName == null ? getName() : cloneName, getResourceBundleName());
		logger.setParent(this);
		logger.setUseParentHandlers(false);
		Handler[] handlers = getHandlers();
		for (int i = 0; i < handlers.length; i++) {
			logger.addHandler(handlers[i]);
		}
		return logger;
	}

	public void setCloneName(String cloneName) {
		this.cloneName = cloneName;
	}

	public void setClassToBeLogged(String classToBeLogged) {
		this.classToBeLogged = classToBeLogged;
	}

	public void setFunctionToBeLogged(String functionToBeLogged) {
		this.functionToBeLogged = functionToBeLogged;
	}

	/**
	 * Setzt den Funktionsnamen zur&uuml;ck.
	 */
	public void reset() {
		functionToBeLogged = "";
	}

	public void log(LogRecord record) {
		record.setSourceClassName(classToBeLogged);
		record.setSourceMethodName(functionToBeLogged);
		super.log(record);
	}

	public void entering() {
		log(Level.FINER, ENTRY);
	}

	public void exiting() {
		log(Level.FINER, RETURN);
	}

	public void enteringFinest() {
		log(Level.FINEST, ENTRY);
	}

	public void exitingFinest() {
		log(Level.FINEST, RETURN);
	}

	public void throwing(Throwable thrown) {
		log(Level.FINER, THROW, thrown);
	}

	/**
	 * @return der Console-Handler dieses Loggers oder null
	 */
	public SysConsoleHandler getSysConsoleHandler() {
		Handler[] handlers = getHandlers();
		for (int i = 0; i < handlers.length; i++) {
			if (handlers[i] instanceof SysConsoleHandler) {
				return (SysConsoleHandler) handlers[i];
			}
		}
		return null;
	}

	/**
	 * "OUTPUTSTREAM_PROPERTY" lenkt den Console-Handler auf den neuen PrintStream,
	 * "RESET_OUTPUTSTREAM_PROPERTY" zur&uuml;ck auf den &uuml;bergebenen Stream.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		SysConsoleHandler handler = getSysConsoleHandler();
		if (handler != null && ("OUTPUTSTREAM_PROPERTY".equals(e.getPropertyName())
				|| "RESET_OUTPUTSTREAM_PROPERTY".equals(e.getPropertyName()))) {
			handler.setOutputStream((PrintStream) e.getNewValue());
		}
	}
}
