/*
 * Supplies a JAXP DocumentBuilderFactory, falling back to instantiating the Xerces implementation
 * class by name when the standard lookup fails with FactoryConfigurationError. A shared static
 * logger is fetched lazily through CoalaLogManager before use, and each call logs through a clone
 * of it tagged with the function name. Failures of the fallback are logged by handleException, and
 * if no factory results the original error is rethrown.
 */
package de.norrivia.util.intern;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;

/**
 * Diese Klasse dient zum Erzeugen des DocumentBuilderFactory.
 * 
 */
public class DocumentBuilderFactoryIntern {
	
	/**
	 * Read once at class initialization, so entry, exit and debug messages follow the value
	 * NorriviaCOALA.m_DEBUG_ON had then.
	 */
	public static boolean DEBUG_ON = NorriviaCOALA.m_DEBUG_ON;
	private static CoalaLogger classLogger = null;
	
	private static void initClassLogger() {
		// init CoalaLogger:
		try {
			if (null == classLogger) {
				CoalaLogManager lm = CoalaLogManager.getLogManager();
				classLogger = (CoalaLogger) lm.getClassLogger(CoalaLogger.class.getName(), DocumentBuilderFactoryIntern.class.getName()); 
			} // of if
		} 
		catch (RuntimeException e) {
			System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will" +
				" follow. Check Logger.properties and coala.config");
			e.printStackTrace();
			// Rethrown because the callers go on to clone classLogger, which would still be null.
			throw e;
		}
	} // of initClassLogger()

	/**
	 * Liefert eine DocumentBuilderFactory.
	 * @return ein DocumentBuilderFactory-Objekt
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		
		final String SFUNC = "getDocumentBuilderFactory";
		initClassLogger();
		// The function name is set on this clone, not on classLogger itself.
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON)
			logger.entering();
		
		DocumentBuilderFactory retvalue = null;
		try {
			retvalue = DocumentBuilderFactory.newInstance();
		} 
		catch (FactoryConfigurationError f) {
			if (DEBUG_ON)
				logger.warning("caught FactoryConfigurationError, try to load class directly...");
			
			Class docuBuFacClass = null;
			try {
				//test with proprietary (Xerces-J) Class
				docuBuFacClass = Class.forName("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
				if (docuBuFacClass != null)
					if (DEBUG_ON)
						logger.finest("got Class");
				
				retvalue = (DocumentBuilderFactory)docuBuFacClass.newInstance();
				if (retvalue != null)
					if (DEBUG_ON)
						logger.finest("done, got DocumentBuilderFactoryImpl");
			} 
			catch (ClassNotFoundException c) {
				// Each of these failures is only logged, leaving retvalue null so that the
				// original FactoryConfigurationError is thrown below.
				handleException(c, logger);
			} 
			catch (InstantiationException i) {
				handleException(i, logger);
			} 
			catch (IllegalAccessException ia) {
				handleException(ia, logger);
			}
			// Without the fallback the original error goes to the caller instead of null.
			if (retvalue == null)
				throw f;
		}
		if (DEBUG_ON)
			logger.exiting();
		return retvalue;
	} // of getDocumentBuilderFactory()
	
	private static void handleException(Throwable e, CoalaLogger logger) {
		initClassLogger();
		CoalaExceptionHandler handler = new CoalaExceptionHandler();
		handler.setLastException(e);
		handler.getLastStackLines(3);
		// Only the exception message is written, at severe level.
		logger.severe(new StringBuffer("ExceptionMessage: ").append(e.getMessage()).toString());
		if (DEBUG_ON)
			logger.throwing(e);
	}

} // of DocumentBuilderFactoryIntern
