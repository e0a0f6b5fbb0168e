package de.norrivia.util.logging;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.util.intern.CoalaExceptionHandler;

import java.beans.PropertyChangeEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Singleton, der die Klassen-Logger vom Typ CoalaLogger verwaltet. Dieser Manager versucht, beim
 * Initialisieren die Logger-Properties zu setzen. Ist die Property "java.util.logging.config.file" nicht
 * gesetzt, wird "logger.properties" im Verzeichnis von decoala.jar (laut java.class.path) bzw. im
 * aktuellen Arbeitsverzeichnis verwendet. Kann der Manager die Log-Properties nicht laden, werden die
 * Default-Properties der JRE geladen und eine RuntimeException geworfen.<br>
 * <br>
 * <b>Der Manager erm&ouml;glicht, die Handler anzuh&auml;ngen, nachdem die Logger initialisiert
 * wurden.</b> Erstellen Sie zun&auml;chst jeden Logger f&uuml;r eine Klasse &uuml;ber die Methode
 * "getClassLogger" und rufen Sie dann die Methode addDefaultHandlers auf. Diese Methode f&uuml;gt einen
 * Console-Handler (Level FINEST) und einen Error-File-Handler (Level SEVERE) hinzu.<br>
 */
public class CoalaLogManager {
	//Zeiger auf das Manager-Objekt
	private LogManager manager = null;

	//Instanz des Singletons
	private static CoalaLogManager myManager = new CoalaLogManager();

	//Liste der Loggerklassen
	private static Hashtable /*<String name, CoalaLogger>*/classLoggers = null;

	//Pfadkennzeichen in der lokalen Property java.class.path; Suche nach diesem String
	//in der classPath-Property
	private static final String LIB_PATH_IDENTIFIER_LIVE = "decoala.jar";


	/**
	 * Runs while the class is being initialised, because myManager is created in a static field
	 * initialiser. A RuntimeException thrown here therefore reaches callers as an
	 * ExceptionInInitializerError on first use of the class. classLoggers is declared after
	 * myManager, so its "= null" initialiser runs after this constructor and would overwrite
	 * anything the constructor put there.
	 */
	private CoalaLogManager() {
		try {
			manager = LogManager.getLogManager();
			//Dateinamen der Property-Datei (DEFAULT: logger.properties)
			String logConfigFName = "logger.properties";
			// Dateinamen der Log-Properties
			String loggerPropertyFile = System.getProperty("java.util.logging.config.file");

			// An explicitly set java.util.logging.config.file always wins; the lookup below only
			// runs when that property is absent.
			if (loggerPropertyFile == null) {
				// erstelle Property-Datei-String
				String basePath = getCoalaClassPath(LIB_PATH_IDENTIFIER_LIVE);
				// A null basePath means decoala.jar is not on the class path. handleLocalStart
				// only prints a warning, and the relative name "logger.properties" is then
				// resolved against the working directory.
				if (basePath == null) {
					handleLocalStart();
				}
				String file = logConfigFName;
				// basePath is "" when decoala.jar is the first class path entry without a
				// directory, e.g. "decoala.jar;lib\x.jar". The file name then stays relative, as
				// in the null case.
				if (!"".equals(basePath) && (basePath != null)) {
					//Verzeichnis hinzufügen
					if (! basePath.endsWith(NorriviaCOALA.FILESEP)) {
						basePath += NorriviaCOALA.FILESEP;
					}
					file = basePath + logConfigFName;
				}
				// The property must be set before readConfiguration(), because the no-argument
				// readConfiguration reads its file name from this property.
				System.setProperty("java.util.logging.config.file", file);
			}

			// Initialize the logging system
			manager.readConfiguration();

			// The parent logger is registered after the configuration has been read, so the reset
			// done by readConfiguration does not act on it.
			addCoalaRootLogger ();


		} catch (Throwable e) {
			// Fallback: the JRE defaults are loaded so logging still works, and the failure is
			// then rethrown. If java.home is missing, the Error from loadDefaultProperties
			// replaces the original exception.
			System.err.print("warnig: could not load logger.properties in current directory, try default\r\n");
			loadDefaultProperties ();
			e.printStackTrace();
			CoalaExceptionHandler handler = new CoalaExceptionHandler();
			handler.setLastException(e);
			handler.getLastStackLines(10);
			throw new RuntimeException(e);
		}
	}

	private void handleLocalStart() {
		File test = new File("logger.properties");
		if (!test.exists())
			System.out.println("warning, working directory not in eclipse project, change run/debug settings (3. Tab: Working directory/FileSystem...)...");
	}

	/**
	 * Parent-Logger erzeugen und in der LogManager-Klasse anmelden.
	 */
	private void addCoalaRootLogger () {
		try {
			// All lookups (getClassLogger, getRootLogger) use CoalaLogger.class.getName() as the
			// name. If that name is already registered, addLogger returns false and the existing
			// logger stays.
			CoalaLogger coalaLogger = new CoalaLogger (CoalaLogger.class.getName(), null);
			manager.addLogger(coalaLogger);
		} catch (UnsupportedOperationException e) {
			System.out.println("warning: Who uses constructor of CoalaLogger before CoalaLogManager?" + 
					"Usage: First static getter \"getLogManager\"" + 
					"should be invoked in main method of program");
		}
	}


	/**
	 * Default-Properties laden. Die Properties werden aus dem Jre-Verzeichnis
	 * lib/logging.properties geladen. Diese Properties geben das Default-Logging vor.
	 */
	protected void loadDefaultProperties () {
		// try to load a property file
		InputStream in = null;
		String fname = null;

		fname = System.getProperty("java.home");
		if (fname == null) {
			throw new Error("Can't find java.home ??");
		}
		try {
			File f = new File(fname, "lib");
			f = new File(f, "logging.properties");
			// Example: java.home=/opt/jre gives /opt/jre/lib/logging.properties.
			fname = f.getCanonicalPath();
			in = new FileInputStream(fname);
			BufferedInputStream bin = new BufferedInputStream(in);
			manager.readConfiguration(bin);
		} catch (IOException e1) {
			System.err.print("warnig: could not find default logging.properties in JRE/lib");
			e1.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e2) {}
		}
	}


	/**
	 * statischer Getter f&uuml;r das Manager-Objekt. Der Manager wird beim Laden der Klasse erzeugt und
	 * l&auml;dt dabei die Logger-Properties. Kann der Manager die Logger-Properties nicht laden, wird eine
	 * RuntimeException geworfen.<br>
	 * 
	 * @return Instanz der Klasse CoalaLogManager
	 */
	public static CoalaLogManager getLogManager() {
		return myManager;
	}


	/**
	 * Getter f&uuml;r einen dedizierten Klassen-Logger. Der Logger wird aus dem Root-Logger der Klasse
	 * CoalaLogger geklont, wenn er noch nicht im Cache vorhanden ist. Wird ein schon vorhandener Logger
	 * angefordert, wird der gecachte Logger zur&uuml;ckgesetzt und zur&uuml;ckgegeben.
	 * 
	 * @param name   Loggername<br><br>
	 * @param sClassArg der Klassen-Name
	 * @return Instanz des entsprechenden Loggers
	 */
	public synchronized Logger getClassLogger(String name, String sClassArg) {
		/**
		 * der Logger wird mit dem Namen und der Klasse angelegt;
		 * der root logger der Klasse CoalaLogger wird geholt und die Properties per
		 * cloneInternal übernommen. Existiert zu gegebenem Namen ein CoalaLogger,
		 * wird er aus dem Cache genommen.
		 */
		String loggerName = name + "#" + sClassArg;
		// Cache key example: name "app" and class "Foo" give "app#Foo". The same pair always
		// returns the same cached instance, reset on every call.
		CoalaLogger logger = getClassLoggerInternal(loggerName);
		if (logger == null) {
			// getLogger returns null when no logger of that name is registered; the parent is then
			// registered again.
			CoalaLogger coalaRootLogger =  (CoalaLogger)manager.getLogger(CoalaLogger.class.getName());
			if (coalaRootLogger == null) {
				addCoalaRootLogger ();
				coalaRootLogger = (CoalaLogger)manager.getLogger(CoalaLogger.class.getName());
			}
			//Logger nicht vorhanden - neuer Eintrag
			coalaRootLogger.setCloneName(loggerName);
			logger = coalaRootLogger.cloneInternal();
			logger.setClassToBeLogged(sClassArg);
			putClassLogger(loggerName, logger);
		} else {
			/**
			 * die instanzierten Members werden ZURÜCKGESETZT.
			 */
			logger.reset();			
		}
		return logger;
	}


	/**
	 * Swaps in an empty cache. Loggers already handed out keep working with their handlers, but
	 * addDefaultHandlers reaches only loggers created after this call.
	 */
	public synchronized void resetCoalaLoggerCache() {
		if (classLoggers != null) {
			Object[] loggers = classLoggers.values().toArray();
			for (int i = 0; i < loggers.length; i++) {
				CoalaLogger logger = (CoalaLogger)loggers[i];
				logger = null;
			}
		}
		classLoggers = new Hashtable();
	}

	/**
	 * Methode, die einen neuen Feldeintrag in der Liste der Logger-Objekte erzeugt.
	 * 
	 * @param key   Logger-Key
	 * @param value Logger-Objekt
	 */
	private void putClassLogger(String key, Object value) {
		if (classLoggers == null) {
			classLoggers = new Hashtable();
		}
		classLoggers.put(key, value);
	}


	/**
	 * Methode, um einen Logger-Eintrag zu bekommen.
	 * 
	 * @param key Name des Key
	 * @return der gecachte Logger oder null
	 */
	private CoalaLogger getClassLoggerInternal(String key) {
		CoalaLogger ret = null;
		if (classLoggers != null) {
			ret = (CoalaLogger) classLoggers.get(key);
		}
		return ret;
	}


	/**
	 * Methode, die einen Console-Handler (Level FINEST) und einen Error-File-Handler (Level SEVERE) an
	 * den Root-Logger und an jeden gecachten Klassen-Logger anh&auml;ngt.
	 */
	public void addDefaultHandlers() {
		try {
			// Precondition: getClassLogger has been called at least once; otherwise classLoggers
			// is null and the NullPointerException surfaces as the RuntimeException below. Each
			// call adds another pair of handlers, so calling it twice duplicates output.
			Object [] loggers = classLoggers.values().toArray();

			// One handler instance of each kind is shared by the parent logger and all cached
			// loggers.
			SysConsoleHandler handler = new SysConsoleHandler();
			handler.setLevel(Level.FINEST);
			getRootLogger().addHandler(handler);
			
			ErrorFileHandler errHandler = null;
			errHandler = new ErrorFileHandler();
			errHandler.setLevel(Level.SEVERE);
			getRootLogger().addHandler(errHandler);
			
			if (loggers != null) {
				int n = loggers.length;
				for (int i = 0; i < n; i++) {
					CoalaLogger currentLogger = (CoalaLogger)loggers[i];
					currentLogger.addHandler(handler);
					currentLogger.addHandler(errHandler);
				}
			}
		} catch (Exception e) {
			String message = "Error adding Handlers";
			System.out.println(message);
			e.printStackTrace();
			RuntimeException ex = new RuntimeException(message);
			ex.initCause(e);
			throw ex;
		}
	}

	/**
	 * Propagiere die Eigenschaftsänderungen an den Root-Logger von CoalaLogger!
	 * @param e
	 */
	public void firePropertyChanged(java.beans.PropertyChangeEvent e) {
		CoalaLogger rootLogger = getRootLogger();
		rootLogger.propertyChange(e);
	}

	/**
	 * Getter für den Root-Logger aus der hiesigen Logger-Klasse
	 * 
	 * @return Logger-Parent von der CoalaLogger.
	 */
	private CoalaLogger getRootLogger() {
		return (CoalaLogger) manager.getLogger(CoalaLogger.class.getName());
	}

	

	/**
	 * Ermittelt den Pfad, der im Property java.class.path vor dem ClassPath-Identifikator-Namen steht.
	 * Der Pfad wird aus dem Eintrag nach dem letzten Pfadtrenner (File.pathSeparator, ";" unter
	 * Windows, ":" sonst) vor dem Identifikator extrahiert.<br>
	 * 
	 * Beispiel: classPathIdentifier=decoala.jar <br>
	 * prep: java.class.path=C:\coala\src;C:\coala\jars\decoala.jar; <br>
	 * result: coalaClassPath=C:\coala\jars\
	 * 
	 * @param classPathIdentifier in Property java.class.path enthaltener Dateiname
	 * @return der Pfad vor dem Dateinamen oder null, wenn dieser nicht im java.class.path enthalten ist
	 */
	private String getCoalaClassPath(String classPathIdentifier) {
		// Entries are separated by File.pathSeparator. The first occurrence of the identifier
		// decides the result; the text before it, up to the preceding separator, is returned.
		String classpath = System.getProperty("java.class.path");
		String coalaPath = null;
		if (classpath != null) {
			int ix = classpath.indexOf(classPathIdentifier);
			if (ix >= 0) {
				//anhand des Dateinamens extrahiere den
				//Pfad aus der java.class.path-Variable
				String cut = classpath.substring(0, ix);
				ix = cut.lastIndexOf(File.pathSeparator);
				if (ix >= 0) {
					coalaPath = cut.substring(ix + 1, cut.length());
				} else {
					//contains only one entry
					coalaPath = cut;
				}
			}
		}
		return coalaPath;
	}
}
