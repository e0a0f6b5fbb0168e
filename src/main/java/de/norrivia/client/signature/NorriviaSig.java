package de.norrivia.client.signature;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.NoSlotException;
import de.norrivia.client.shared.exceptions.NoSuchSecurityDeviceException;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinInvalidException;
import de.norrivia.client.shared.exceptions.PinLenRangeException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.PinNotInitializedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.data.FileAccess;
import de.norrivia.util.intern.COALASigExceptionHandler;
import de.norrivia.util.intern.Norrivia_XMLStruktur;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_ReturnCode;
import de.norrivia.util.xml.Norrivia_THeader;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * Signiert bzw. authentifiziert Norrivia-XML mit einem Soft- oder Hardware-Token.
 *
 * @see NorriviaCOALA
 */

public class NorriviaSig {

	/**
	 * These tags wrap the extracted Nutzdatenblock when the result XML is rebuilt.
	 */
	private static final String END_DATENTEIL = "</DatenTeil>";

	private static final String START_DATENTEIL = "<DatenTeil>";

	private static final String DATENTEIL_TAG_NAME = "DatenTeil";

	/**
	 * Konstante fuer den Token Typ
	 */
	public static final String ELSTERSOFTTOKEN = "ELSTERSOFTTOKEN";

	/**
	 * Konstante fuer den Token Typ
	 */
	public static final String ELSTERHARDTOKEN = "ELSTERHARDTOKEN";

	/**
	 * Konstante fuer den Token Typ
	 */
	public static final String EXTERNHARDTOKEN = "EXTERNHARDTOKEN";

	/**
	 * Konstante fuer den Token Typ
	 */
	public static final String EXTERNMOBILTOKEN = "EXTERNMOBILTOKEN";

	/**
	 * Standard-Pfadtrenner
	 */
	public static final String FILESEP = System.getProperty("file.separator");

	/**
	 * Klassenprefix fuer Exceptionnummern
	 */
	public static final String CLASS_EXCEPTION_PREFIX = "10";

	/*
	 * Pfad fuer config Datei, hier wird der Status abgelegt
	 */
	public static String CONFIGDATEI_PATH = System.getProperty("user.home") + FILESEP + "coala.config";

	/**
	 * Name des Nutzdatentags
	 */
	public static final String NUTZDATENBLOCK = "Nutzdatenblock";

	/**
	 * Fehlermeldung, wenn pkcs11wrapper.dll fehlt
	 */
	private static final String FEHLENDE_DLL_STACKTXT = " fehlende pkcs11wrapper.dll: ";
	/**
	 * Fehlermeldung, wenn pkcs11wrapper.dll nicht gefunden
	 */
	private static final String FEHLENDE_DLL_KLARTEXT = " Treiber dll f\u00fcr Signaturkarte nicht gefunden";

	/**
	 * Instanz der verwendeten SecurityDevice
	 */
	private SecurityDevice securityDevice = null;


	/**
	 * 0 = Softtoken, sonst Hardware- bzw. externes Token, -1 = nicht gesetzt
	 */
	private int signDevice = -1;

	/**
	 * Pfad zum Softtoken-Zertifikat
	 */
	private String certPath = "";

	/**
	 * Pfad zur Sig-Treiber-Dll
	 */
	private String libraryname = "";

	/**
	 * xmlToSign ist ein XML-String, welcher die zu signierenden Daten enthaelt
	 */
	private String xmlToSign = null;

	/**
	 * xmlOriginal enthält das 'Original' des an initHeaders übergebenen XML-Strings
	 */
	private String xmlOriginal = null;


	/**
	 * Nutzdaten-Header des Original-XML
	 */
	private Norrivia_NHeader nutzdatenHeader = null;

	/**
	 * Fehlerbehandlung und Returncode-Verwaltung
	 */
	private COALASigExceptionHandler exHandler = null;

	/**
	 * Transport-Header des Original-XML
	 */
	private Norrivia_THeader tHeader = null;

	/**
	 * signed XML als String
	 */
	private String signedXML = null;

	/** Info ob Kartenpin noch benoetigt wird */
	private int needsPin;

	/** Checkt Debugvariable */
	private boolean DEBUG_ON = false;

	/**
	 * This stays null until handleSignedXmlAfterSig or handleSignedXmlAfterAuth completes;
	 * getReadySignedAndBuiltXML then falls back to a header-only XML.
	 */
	private String readySignedAndBuiltXML = null;

	// NorriviaSig classLogger
	private static CoalaLogger classLogger = null;

	// Text vor dem Norrivia-Tag, wird dem Ergebnis wieder vorangestellt
	private String originalPreNorriviaXml = "";

	/**
	 * This value is passed as the auth argument of sign to sign the Nutzdatenblock.
	 */
	public static final boolean SIGN_NUTZDATEN = false;

	/**
	 * This value is passed as the auth argument of sign to authenticate the DatenTeil.
	 */
	public static final boolean AUTH_DATENTEIL = true;

	/**
	 * initialisiert den ClassLogger
	 */
	private static void initClassLogger() {
		try {
			if (classLogger == null) {
				CoalaLogManager logManager = CoalaLogManager.getLogManager();
				classLogger = (CoalaLogger) logManager.getClassLogger(CoalaLogger.class.getName(),
						NorriviaSig.class.getName());
			}
		} catch (RuntimeException e) {
			// The error is rethrown so the constructor fails at this point. Every method clones
			// classLogger, which would otherwise fail later with a NullPointerException.
			System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. Check Logger.properties and coala.config");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Konstruktor
	 */
	NorriviaSig() {
		initClassLogger();
		// The debug flag is copied once at construction. Later changes to NorriviaCOALA.m_DEBUG_ON
		// do not affect an existing instance.
		DEBUG_ON = NorriviaCOALA.m_DEBUG_ON;
		String SFUNC = "NorriviaSig( Konstruktor )"; //$NON-NLS-1$
		// Each method works on its own clone of the shared class logger before setting its
		// function name.
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		if (DEBUG_ON)
			logger.enteringFinest();
		exHandler = new COALASigExceptionHandler();
		if (DEBUG_ON)
			logger.exitingFinest();
	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Initialisiert Norrivia-Header Member oder erzeugt sie neu
	 *
	 * @param xmlString
	 * </pre>
	 * </div>
	 * @throws NorriviaException
	 */
	void initHeaders(String xmlString) throws NorriviaException {
		String SFUNC = "initHeaders"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		try {
			logger.setFunctionToBeLogged("initHeaders"); //$NON-NLS-1$
			if (DEBUG_ON)
				logger.entering();
			xmlOriginal = xmlString;
			// The result of an earlier run on this instance is dropped.
			readySignedAndBuiltXML = null;
			// Only text strictly before the Norrivia root is kept for the result. If the root starts
			// at index 0, or is not found (-1), originalPreNorriviaXml is "".
			int preOriginalPreNorriviaXmlIndex = xmlString.indexOf("<Norrivia xmlns="); //$NON-NLS-1$
			originalPreNorriviaXml = preOriginalPreNorriviaXmlIndex > 0 ? xmlString.substring(0, preOriginalPreNorriviaXmlIndex) : ""; //$NON-NLS-1$
			if (DEBUG_ON)
				logger.finest("xml = " + xmlString); //$NON-NLS-1$
			// A fresh return code replaces whatever the input header carried. The header later
			// written to the result then reports only the outcome of this run.
			tHeader = new Norrivia_THeader(xmlString);
			// returncode zurücksetzen für korrekte Returncodeübergabe nach
			// signieren
			tHeader.setRc(new Norrivia_ReturnCode());
			nutzdatenHeader = new Norrivia_NHeader(xmlString);
			// For a Vorgang starting with "send-Sig", the Nutzdaten header gets an empty <Sig/>
			// element. The Nutzdatenblock signed in prepareXmlForSig is built from this header.
			if (tHeader.getVorgang().startsWith("send-Sig")) { //$NON-NLS-1$
				nutzdatenHeader.setSigUser("<Sig/>"); //$NON-NLS-1$
			}
			// This clears any return code left from an earlier run on this instance before new
			// work starts.
			exHandler.resetNorriviaReturnCode();
			if (DEBUG_ON)
				logger.exiting();

		} catch (NorriviaException e) {
			if (DEBUG_ON)
				e.printStackTrace();
			exHandler.setLastException(e);
			exHandler.logError(logger, "Error" + e.getFehlerNr(), e); //$NON-NLS-1$
			// Rethrow for further Handling in other Exception-Handlers
			exHandler.handleAndRethrowException(e, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initHeaders( String)"), null, null, null); //$NON-NLS-1$
		} catch (Exception e) {
			if (DEBUG_ON)
				e.printStackTrace();
			exHandler.setLastException(e);
			exHandler.logError(logger, "Unerwarteter Fehler", e); //$NON-NLS-1$
			// Rethrow for further Handling in other Exception-Handlers
			exHandler.handleAndRethrowException(e, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initHeaders( String)"), "01008001", "Unerwarteter Fehler", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"Unerwarteter Fehler"); //$NON-NLS-1$
		}
	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Initialisiert nur den Transport-Header
	 *
	 * @param xmlString
	 * </pre>
	 * </div>
	 * @throws NorriviaException
	 */
	void initTHeaderOnly(String xmlString) throws NorriviaException {
		String SFUNC = "initHeaders"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		try {
			logger.setFunctionToBeLogged("initHeaders"); //$NON-NLS-1$
			if (DEBUG_ON)
				logger.entering();
			xmlOriginal = xmlString;
			readySignedAndBuiltXML = null;
			// This follows the same rule as in initHeaders: the prefix is only taken when "<Norrivia
			// xmlns=" occurs after position 0.
			int preOriginalPreNorriviaXmlIndex = xmlString.indexOf("<Norrivia xmlns="); //$NON-NLS-1$
			originalPreNorriviaXml = preOriginalPreNorriviaXmlIndex > 0 ? xmlString.substring(0, preOriginalPreNorriviaXmlIndex) : ""; //$NON-NLS-1$
			if (DEBUG_ON)
				logger.finest("xml = " + xmlString); //$NON-NLS-1$
			tHeader = new Norrivia_THeader(xmlString);
			// returncode zurücksetzen für korrekte Returncodeübergabe nach
			// signieren
			tHeader.setRc(new Norrivia_ReturnCode());
			// For a Vorgang starting with "send-Auth", the empty <Sig/> goes into the transport
			// header instead. signDatenteil later replaces it with the Sig user from the signed
			// XML.
			if (tHeader.getVorgang().startsWith("send-Auth")) { //$NON-NLS-1$
				tHeader.setSigUser("<Sig/>"); //$NON-NLS-1$
			}
			exHandler.resetNorriviaReturnCode();
			if (DEBUG_ON)
				logger.exiting();

		} catch (NorriviaException e) {
			if (DEBUG_ON)
				e.printStackTrace();
			exHandler.setLastException(e);
			exHandler.logError(logger, "Error" + e.getFehlerNr(), e); //$NON-NLS-1$
			// Rethrow for further Handling in other Exception-Handlers
			exHandler.handleAndRethrowException(e, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initHeaders( String)"), null, null, null); //$NON-NLS-1$
		} catch (Exception e) {
			if (DEBUG_ON)
				e.printStackTrace();
			exHandler.setLastException(e);
			exHandler.logError(logger, "Unerwarteter Fehler", e); //$NON-NLS-1$
			// Rethrow for further Handling in other Exception-Handlers
			exHandler.handleAndRethrowException(e, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initHeaders( String)"), "01008001", "Unerwarteter Fehler", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"Unerwarteter Fehler"); //$NON-NLS-1$
		}
	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Einstellungen für Hardware-Tokens bzw. Kartenleser vorbereiten
	 *
	 * @param securityDeviceIdentifier (1, 2 oder 3)
	 * @param library
	 * 		   Pkcs11Dll bzw. Treiber für Signaturtoken
	 * @throws NorriviaException
	 * </pre>
	 * </div>
	 */
	void setHardTokenIniValues(int securityDeviceIdentifier, String library) throws NorriviaException {
		String SFUNC = "setHardTokenIniValues( int securityDeviceIdentifier, String library )"; //$NON-NLS-1$
		String FCODE = "003"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("setHardTokenIniValues( int securityDeviceIdentifier, String library )"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.enteringFinest();
		// signDevice is assigned before the id is validated, but libraryname only after. If the
		// handler throws on an invalid id, signDevice holds the rejected id and libraryname keeps
		// its previous value.
		signDevice = securityDeviceIdentifier;
		TokenIdValidator validator = new TokenIdValidator(securityDeviceIdentifier);
		if (!validator.isHardOrExternTokenId()) {
			// ErrorCode10003001: ungültige Initialisierung des SecurityDevice
			String stackTxt = "Fehlerhafte ID f\u00fcr HardToken, muss 1, 2, oder 3 sein!"; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(stackTxt, CLASS_EXCEPTION_PREFIX + FCODE + "001", stackTxt); //$NON-NLS-1$
			exHandler.logError(logger, "Error" + CLASS_EXCEPTION_PREFIX + FCODE + "001: " //$NON-NLS-1$ //$NON-NLS-2$
					+ stackTxt, ex);
			exHandler.handleAndRethrowException(ex, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"setHardTokenIniValues( int securityDeviceIdentifier, String library )"), null, null, null); //$NON-NLS-1$
		}
		if (DEBUG_ON)
			logger.exitingFinest();
		libraryname = library;
	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Informiert die Klasse, dass ein Softtoken verwendet wird.
	 *
	 * @param path zum Zertifikat
	 *
	 * @throws NorriviaException
	 * </pre>
	 * </div>
	 */
	void setSoftTokenIniValues(String path) throws NorriviaException {
		String SFUNC = "setSoftTokenIniValues( String path )"; //$NON-NLS-1$
		String FCODE = "008"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("setSoftTokenIniValues( String path )"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.enteringFinest();
		// signDevice is set to 0 before the path check, while certPath is set only after it. A
		// missing path therefore still leaves the object marked as soft-token.
		signDevice = 0;
		File checkPath = new File(path);
		if (!checkPath.exists()) {
			String stackTxt = "Pfad zum Token: \"" + path + "\" exisiert nicht"; //$NON-NLS-1$
			String errTxt = "Pfad zum Token existiert nicht"; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(stackTxt, CLASS_EXCEPTION_PREFIX + FCODE + "001", errTxt); //$NON-NLS-1$
			exHandler.logError(logger, "Error" + CLASS_EXCEPTION_PREFIX + FCODE + "001: " //$NON-NLS-1$ //$NON-NLS-2$
					+ stackTxt, ex);
			exHandler.handleAndRethrowException(ex, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"setSoftTokenIniValues( String path )"), null, null, null); //$NON-NLS-1$
		}
		if (DEBUG_ON)
			logger.exitingFinest();
		certPath = path;
	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Initialisiert das angegebene Soft- bzw. Hardware-Token
	 *
	 * @throws NorriviaException
	 * </pre>
	 * </div>
	 */
	void initToken() throws NorriviaException {
		String SFUNC = "initToken"; //$NON-NLS-1$
		String FCODE = "001"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("initToken"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.entering();
		TokenParamSpec spec = null;
		// Sind die Mitglieder zur Initialisierung gesetzt worden?
		if (!membersInitialized()) {
			String stackTxt = "Fehlerhafte Initialisierung. Fehlender oder falscher Aufruf der Initialisierungs-Methode: \" initToken( int DeviceTyp, String Pfad zum Soft-Zertifikat oder dll )\""; //$NON-NLS-1$
			String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "003"; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(stackTxt, errorCode,
					"Fehlerhafte Initialisierung der Software. Wenden Sie sich an Ihren Softwarehersteller."); //$NON-NLS-1$
			exHandler.logError(logger, "Error " + errorCode, ex); //$NON-NLS-1$
			exHandler.handleAndRethrowException(ex, this.getClass().getName() + ", " + SFUNC, null, null, null); //$NON-NLS-1$
		}
		try {
			if (DEBUG_ON)
				logger.finest("SecurityProviderWorkaround"); //$NON-NLS-1$

			// Erzeuge für den ausgewählten Signaturtoken eine Instanz
			if (DEBUG_ON)
				logger.finest("try to open SecurityDevice..."); //$NON-NLS-1$
			securityDevice = SecurityDeviceFactory.openSecurityDevice(signDevice);
			if (DEBUG_ON)
				logger.info("SecurityDevice opened..."); //$NON-NLS-1$

			// Initialisiere den generischen Parameter für die
			// Signaturvorrichtung:
			if (signDevice == 0)
				spec = new TokenParamSpec(certPath);
			else
				spec = new TokenParamSpec(libraryname);

			// The value returned by init is kept so callers can ask needsPin() whether a PIN is
			// still required.
			needsPin = securityDevice.init(spec);

			if (DEBUG_ON)
				logger.finest("SecurityDevice needsPin = " + needsPin); //$NON-NLS-1$
		} catch (IOException e) {
			String msg = "Falsche Treiber-dll \"" + libraryname + "\" angegeben"; //$NON-NLS-1$
			String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "001"; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException("Ex-Message: " + e.getMessage() + msg, //$NON-NLS-1$
					errorCode, "Falsche Treiber-Dll angegeben"); //$NON-NLS-1$
			if (DEBUG_ON)
				e.printStackTrace();
			ex.initCause(e);
			exHandler.logError(logger, "Error: " + errorCode + ", " + msg, e); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initToken)"), null, null, null); //$NON-NLS-1$
		} catch (NoSuchSecurityDeviceException e) {
			String detail = "Nicht unterst\u00fctzte Signaturvorrichtung: " + e.getMessage(); //$NON-NLS-1$
			String message = "Signaturvorrichtung nicht unterst\u00fctzt"; //$NON-NLS-1$
			String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "004"; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(detail, errorCode, message);
			if (DEBUG_ON)
				e.printStackTrace();
			ex.initCause(e);
			exHandler.logError(logger, "Error: " + errorCode + ", " + detail, e); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initToken)"), null, null, null); //$NON-NLS-1$
		} catch (NoSlotException e) {
			String message = "Karte kann nicht angesprochen werden: \u00dcberpr\u00fcfen Sie, ob die Karte korrekt eingelegt ist. Ist dies der Fall, \u00fcberpr\u00fcfen Sie die Installation"; //$NON-NLS-1$
			String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "005"; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(message, errorCode, message);
			if (DEBUG_ON)
				e.printStackTrace();
			ex.initCause(e);
			exHandler.logError(logger, "Error: " + errorCode + ", " + message, e); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initToken)"), null, null, null); //$NON-NLS-1$
		} catch (SecurityDeviceException e) {
			String message = "Interner Kartenfehler. \u00dcberpr\u00fcfen Sie die Installation"; //$NON-NLS-1$
			exHandler.logError(logger, message, e);
			String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "006"; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(message, errorCode, message);
			if (DEBUG_ON)
				e.printStackTrace();
			ex.initCause(e);
			exHandler.logError(logger, "Error: " + errorCode + ", " + message, e); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initToken)"), null, null, null); //$NON-NLS-1$
		} catch (Exception e) {
			exHandler.setLastException(e);
			String lastStackLines = exHandler.getLastStackLines(2);
			exHandler.logError(logger, "Error 01008001, Stack-Infos: " + lastStackLines, e); //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(lastStackLines + ", Meldung:\n" //$NON-NLS-1$
					+ e.getMessage(), "01008001", "Unerwarteter Fehler"); //$NON-NLS-1$ //$NON-NLS-2$
			if (DEBUG_ON)
				e.printStackTrace();
			ex.initCause(e);

			exHandler.handleAndRethrowException(ex, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initToken)"), null, null, null); //$NON-NLS-1$
		} catch (LinkageError e) {
			String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "002"; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(FEHLENDE_DLL_STACKTXT, errorCode, FEHLENDE_DLL_KLARTEXT);
			if (DEBUG_ON)
				e.printStackTrace();
			ex.initCause(e);
			exHandler.logError(logger, "Error: " + errorCode + ", " + FEHLENDE_DLL_STACKTXT, e);
			exHandler.handleAndRethrowException(ex, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initToken)"), null, null, null); //$NON-NLS-1$
		} catch (Throwable e) {
			exHandler.setLastException(e);
			String lastStackLines = exHandler.getLastStackLines(2);
			NorriviaException ex = new NorriviaException(lastStackLines,
					"01008001", "Unerwarteter Fehler"); //$NON-NLS-1$ //$NON-NLS-2$
			if (DEBUG_ON)
				e.printStackTrace();
			ex.initCause(e);
			exHandler.logError(logger, "Error: 01008001, " + FEHLENDE_DLL_STACKTXT + "\n" + "lastStackLines:" + lastStackLines, e); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initToken)"), null, null, null); //$NON-NLS-1$
		}
		if (DEBUG_ON)
			logger.exiting();
	}

	/**
	 * Bereitet das XML für eine <b>Nutzdaten</b>-Signatur auf: baut das Norrivia-XML aus Transport-Header und
	 * Datenteil neu auf, prüft, dass genau ein Nutzdatenblock vorhanden ist, und setzt den Nutzdatenblock mit
	 * vorangestellter XML-Deklaration in {@link #xmlToSign}.
	 *
	 * @throws NorriviaException
	 */
	void prepareXmlForSig() throws NorriviaException {
		String SFUNC = "checkForNutzdatenAndPrepareXml"; //$NON-NLS-1$
		String FCODE = "004"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("checkForNutzdatenAndPrepareXml"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.finest("rebuilding NorriviaXML"); //$NON-NLS-1$

			xmlToSign = Norrivia_XMLStruktur.builtNorriviaXML(tHeader, Norrivia_XMLStruktur
					.builtNorriviaDatenTeil(nutzdatenHeader,xmlOriginal));

		if (DEBUG_ON)
			logger.finest("NorriviaXML built, checking Nutzdatenblock"); //$NON-NLS-1$

		// öffnende Nutzdatenblock-Tags zählen
		int i = 0;
		int zaehl = 0;
		// This counts the opening tag exactly as written, "<Nutzdatenblock>", in the record as given
		// (the rebuilt one holds only the first block). An opening tag with
		// attributes or whitespace is not counted, so zero matches lead to error 10004001.
		i = xmlOriginal.indexOf("<Nutzdatenblock>", i); //$NON-NLS-1$
		while (i != -1) {
			zaehl++;
			i = xmlOriginal.indexOf("<Nutzdatenblock>", i + 1); //$NON-NLS-1$
		}

		if (zaehl == 0) {
			String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "001"; //$NON-NLS-1$
			String msg = "Aufbau der XML-Struktur fehlerhaft - kein Nutzdatenblock vorhanden."; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(msg, errorCode,
					"Bitte erstellen Sie die Datei erneut, tritt der Fehler weiterhin auf, dann wenden Sie sich bitte an Ihren Softwarehersteller/Ersteller der Datei."); //$NON-NLS-1$
			exHandler.logError(logger, "Error: " + errorCode + ", " + msg, ex); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, this.getClass().getName() + ", " + SFUNC, null, null, null); //$NON-NLS-1$
		} else if (zaehl > 1) {
			String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "002"; //$NON-NLS-1$
			String msg = "sigNorriviaXML(): Bei Signatur werden keine Sammel-Lieferungen (mehrere Nutzdatenbloecke) unterst\u00fctzt."; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(msg, errorCode,
					"Bitte erstellen sie Einzelf\u00e4lle und versuchen Sie es nochmal, f\u00fcr die Signatur werden keine Sammel-Lieferungen unterst\u00fctzt."); //$NON-NLS-1$
			exHandler.logError(logger, "Error: " + errorCode + ", " + msg, ex); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, this.getClass().getName() + ", " + SFUNC, null, null, null); //$NON-NLS-1$
		}
		if (DEBUG_ON)
			logger.finest("Nutzdateblock checked, one found, ok"); //$NON-NLS-1$
		NorriviaCOALA coala = new NorriviaCOALA();
		// What gets signed is the XML declaration followed by the Nutzdatenblock cut out of the
		// rebuilt document, not the whole Norrivia document.
		xmlToSign = coala.getXmlEncoding() + NorriviaXMLWorker.tag2tag(xmlToSign, NorriviaSig.NUTZDATENBLOCK);
		if (DEBUG_ON)
			logger.exiting();
	}

	/**
	 * Bereitet das XML für eine <b>Datenteil</b>-Authentifizierung auf: extrahiert den DatenTeil aus dem Original,
	 * baut damit das Norrivia-XML neu auf und setzt es mit vorangestellter XML-Deklaration in {@link #xmlToSign}.
	 *
	 * @throws NorriviaException
	 */
	void prepareXmlForAuth() throws NorriviaException {
		String SFUNC = "prepareXmlForAuth"; //$NON-NLS-1$
		// This method shares FCODE "004" with prepareXmlForSig, so its codes fall in the same
		// 10004xxx range.
		String FCODE = "004"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("prepareXmlForAuth"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.finest("rebuilding NorriviaXML"); //$NON-NLS-1$
		try {
			// The DatenTeil is taken from the original input unchanged and not rebuilt from
			// nutzdatenHeader, so the authentication covers the data part as received.
			String datenteilPart = NorriviaXMLWorker.tag2tag(xmlOriginal, NorriviaSig.DATENTEIL_TAG_NAME);
			xmlToSign = Norrivia_XMLStruktur.builtNorriviaXML(tHeader, datenteilPart);
			if (DEBUG_ON)
				logger.finest("NorriviaXML built, checking Nutzdatenblock"); //$NON-NLS-1$
			NorriviaCOALA coala = new NorriviaCOALA();
			xmlToSign = coala.getXmlEncoding() + xmlToSign;
		} catch (Exception e) {
			if (DEBUG_ON)
				e.printStackTrace();
			exHandler.setLastException(e);
			exHandler.logError(logger, "Unerwarteter Fehler", e); //$NON-NLS-1$
			// Rethrow for further Handling in other Exception-Handlers
			exHandler.handleAndRethrowException(e, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(),
					"initHeaders( String)"), "01008001", "Unerwarteter Fehler", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"Unerwarteter Fehler"); //$NON-NLS-1$
		}
		if (DEBUG_ON)
			logger.exiting();
	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Prüft, ob der Vorgang auf den gewünschten Wert (oder den Wert mit "-Offline") endet, sonst Fehler
	 *
	 * @param wantedValue der zu prüfende String
	 * @throws NorriviaException
	 * </pre>
	 * </div>
	 */
	void checkVorgangTag(String wantedValue) throws NorriviaException {
		String SFUNC = "checkVorgangTag"; //$NON-NLS-1$
		String FCODE = "005"; //$NON-NLS-1$

		final String tagPostfix = "-Offline";
		final String wantedValueWithPostfix = wantedValue + tagPostfix;

		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("checkVorgangTag"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.entering();
		if (DEBUG_ON)
			logger.finest("check Vorgang-Tag..."); //$NON-NLS-1$
		String vorgang = tHeader.getVorgang();
		// Only the end of Vorgang is compared. For example, with wantedValue "send-Auth", both
		// "send-Auth" and "send-Auth-Offline" pass, as does any Vorgang merely ending in one of
		// them.
		if (!vorgang.endsWith(wantedValue) &&
           !vorgang.endsWith(wantedValueWithPostfix))
		{
			String message = COALASigExceptionHandler.constructClassInfos(this
					.getClass().getName(), "checkVorgangTag") //$NON-NLS-1$
					+ " Authentifizierung abgebrochen: Im Vorgang ist nicht angegeben, " //$NON-NLS-1$
					+ "dass eine Authentifizierung ausgef\u00fchrt werden soll. Erlaubte Werte:" + "\r\n" + "'" + wantedValue + "' oder '" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ wantedValueWithPostfix + "'"; //$NON-NLS-1$
			String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "001"; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(message, errorCode,
					"Dieser Fall wird aufgrund der Einstellungen im Vorgang nicht authentifiziert."); //$NON-NLS-1$
			exHandler.logError(logger, "Error " + errorCode + ", Vorgang-Tag: " + vorgang + ", Fall wird nicht authentifiziert", ex);
			exHandler.handleAndRethrowException(ex, COALASigExceptionHandler.constructClassInfos(this.getClass().getName(), "checkVorgangTag"), null, null, null); //$NON-NLS-1$
		} else
		{
			if (DEBUG_ON)
				logger.info("Vorgang-Tag: Sig, Vorgang: mit Signatur "); //$NON-NLS-1$
		}
		if (DEBUG_ON)
			logger.exiting();
	}

	/**
	 * Signiert den DatenTeil und übernimmt den Sig-Eintrag in den Transport-Header
	 *
	 * @param pin
	 * @throws Throwable
	 */
	private void signDatenteil(String pin) throws Throwable {
		String SFUNC = "signDatenteil(String)"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("signDatenteil(String)"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.info("try to perform Authentification..."); //$NON-NLS-1$

		X509Certificate[] cert = new X509Certificate[1];
		String localxmlToSign = this.getXmlToSign();
		NorriviaCOALA norriviaCOALA = new NorriviaCOALA();

		// The same charset from getEncoding is used to encode the input and to decode the device's
		// output, so the String round trip stays consistent.
		byte[] bytesToSign = localxmlToSign.getBytes(norriviaCOALA.getEncoding());
		// The DatenTeil path uses the ofdXmlSign overload that takes "Sig" and the XPath
		// "ancestor-or-self::DatenTeil". The Nutzdaten path at signNutzdaten uses the
		// three-argument overload instead.
		byte[] signedBytes = this.securityDevice.ofdXmlSign(bytesToSign, pin, "Sig", "ancestor-or-self::" + DATENTEIL_TAG_NAME,
				cert);
		this.signedXML = new String(signedBytes, norriviaCOALA.getEncoding());
		// The signed document is parsed again only to take its Sig user into the existing tHeader.
		// The final XML is built from this tHeader, whose return code was reset in
		// initTHeaderOnly, not from the signed document's header.
		Norrivia_THeader newHeader = new Norrivia_THeader(signedXML);
		tHeader.setSigUser(newHeader.getSigUser());
		if (DEBUG_ON)
			logger.info("Authentification performed successfully!"); //$NON-NLS-1$
	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Gibt Security-Device frei und setzt bei Fehler den Returncode
	 * </pre>
	 * </div>
	 */
	void releaseToken() {
		String SFUNC = "releaseToken"; //$NON-NLS-1$
		String FCODE = "007"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("releaseToken"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.enteringFinest();
		try {
			// A null device means initToken never reached openSecurityDevice, so there is nothing
			// to release.
			if (securityDevice != null)
				securityDevice.release();
		} catch (Exception e) {
			String rcNr = CLASS_EXCEPTION_PREFIX + FCODE + "001";
			String classinfos = COALASigExceptionHandler.constructClassInfos(
					this.getClass().getName(), "releaseToken");
			String stackTxt = "XML konnte nicht signiert werden: Fehler beim Freigeben der SecurityDevice-Ressourcen: " + e.getMessage();
			String rueckgabeTxt = e.getClass().getName() + " beim Freigeben der Zertifikat-Ressourcen. "
					+ "Sollte dieser Fehler wiederholt auftreten, wenden Sie sich bitte an Ihren Softwarehersteller.";
			exHandler.logError(logger, "Error: " + rcNr + ", " + stackTxt, e);
			// handleException is used here rather than the rethrowing variant, so a release
			// failure does not propagate. Code 10007001 is recorded and copied into the transport
			// header instead.
			exHandler.handleException(e, classinfos, rcNr, stackTxt, rueckgabeTxt);
			returnCodeToTHeaderAfterSigOrEx();
			if (DEBUG_ON)
				e.printStackTrace();
		}
		if (DEBUG_ON)
			logger.exitingFinest();
	}

	/**
	 * Signiert die Nutzdaten
	 *
	 * @param pin
	 * @throws Throwable
	 */
	private void signNutzdaten(String pin) throws Throwable {
		String SFUNC = "signNutzdaten(String)"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("signNutzdaten(String)"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.info("try to perform Authentification..."); //$NON-NLS-1$
		X509Certificate[] cert = new X509Certificate[1];
		String localxmlToSign = this.getXmlToSign();
		NorriviaCOALA norriviaCOALA = new NorriviaCOALA();

		byte[] bytesToSign = localxmlToSign.getBytes(norriviaCOALA.getEncoding());
		byte[] signedBytes = this.securityDevice.ofdXmlSign(bytesToSign, pin, cert);
		this.signedXML = new String(signedBytes, norriviaCOALA.getEncoding());
		if (DEBUG_ON)
			logger.info("Authentification performed successfully!"); //$NON-NLS-1$
	}

	/**
	 * Setzt Status in coala.config
	 */
	void setStatusEintrag() {
		String SFUNC = "setStatusEintrag"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("setStatusEintrag"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.enteringFinest();
		Norrivia_ReturnCode rcHeader = exHandler.getNorriviaReturnCode();
		String rcNr = rcHeader.getRueckgabecode();
		try {
			// Status wird auf Returncode gesetzt

			if (rcNr.equalsIgnoreCase("0") || rcNr.equalsIgnoreCase("")) //$NON-NLS-1$ //$NON-NLS-2$
				FileAccess.setIniValue("Info", "Status", "01008000", CONFIGDATEI_PATH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			else
				FileAccess.setIniValue("Info", "Status", rcNr, CONFIGDATEI_PATH); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			if (DEBUG_ON)
				logger.warning("Error setting Status");
		}
		if (DEBUG_ON)
			logger.exitingFinest();

	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Übergibt den internen Returncode aus dem ExceptionHandler dem TransportHeader
	 *            </pre>
	 *            </div>
	 */
	void returnCodeToTHeaderAfterSigOrEx() {
		String SFUNC = "returnCodeToTHeaderAfterSigOrEx"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("returnCodeToTHeaderAfterSigOrEx"); //$NON-NLS-1$
		if (DEBUG_ON) {
			logger.entering();
			logger.finest("setting ReturnCode..."); //$NON-NLS-1$
		}
		// Returncode für Transfer erzeugen
		Norrivia_ReturnCode rcHeader = exHandler.getNorriviaReturnCode();
		// If tHeader was never created, because initHeaders failed or was not called, a blank
		// header is built. handleSignedXmlAfterSig then produces a result XML with an empty data
		// part that still carries the return code.
		if (tHeader != null) {
			tHeader.setRc(rcHeader);
			if (DEBUG_ON)
				logger.info("ReturnCode \"" + rcHeader.getRueckgabecode() + "\"set"); //$NON-NLS-1$

		} else {
			try {
				if (DEBUG_ON)
					logger.fine("THeader not initialized, probably Exception before call \"makeNorriviaXmlSign\" try to construct new THeader..."); //$NON-NLS-1$
				tHeader = new Norrivia_THeader();
				tHeader.setRc(getReturnCode());
				handleSignedXmlAfterSig();
				if (DEBUG_ON)
					logger.fine("Ok, THeader cunstructed and RC: \"" + getReturnCode() + "\" set..."); //$NON-NLS-1$
			} catch (NorriviaException e) {
				if (DEBUG_ON) {
					System.out.println("Fehler beim Schreiben des Norrivia_ReturnCodes in das R\u00fcckgabeXML"); //$NON-NLS-1$
					Norrivia_ReturnCode rc = getExHandler().getNorriviaReturnCode();
					System.out.println("Ausl\u00f6sender Fehler war: " + rc.getRueckgabetext()); //$NON-NLS-1$
					System.out.println("Ausl\u00f6sender FehlerCode war: " + rc.getRueckgabecode()); //$NON-NLS-1$
					System.out.println("Stacktext war: " + rc.getStacktext()); //$NON-NLS-1$
					e.printStackTrace();
				}
			}
			if (DEBUG_ON)
				logger.exiting();
		}
	}

	/**
	 * Behält im XML nur den Nutzdatenblock
	 *
	 * @throws NorriviaException
	 */
	void handleSignedXmlAfterSig() throws NorriviaException {
		String SFUNC = "handleSignedXmlAfterSig"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("handleSignedXmlAfterSig"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.entering();
		String xml = ""; //$NON-NLS-1$
		try {
			// A null or empty signedXML, for example after a failed signature, gives an empty data
			// part. The result still contains the transport header with its return code.
			if (!"".equals(this.signedXML) && this.signedXML != null) {
				if (DEBUG_ON)
					logger.finest("got signed XML, exctract Nutzdatenblock..."); //$NON-NLS-1$
				xml = NorriviaXMLWorker.tag2tag(this.signedXML, NUTZDATENBLOCK);
				if (DEBUG_ON)
					logger.finest("done, encapsulate with DatenTeil..."); //$NON-NLS-1$
				StringBuffer datenteil = new StringBuffer(START_DATENTEIL);
				datenteil.append(xml);
				datenteil.append(END_DATENTEIL);
				if (DEBUG_ON)
					logger.finest("done, encapsulate with DatenTeil..."); //$NON-NLS-1$
				xml = datenteil.toString();
				if (DEBUG_ON) {
					logger.info("ready signed XML built, building NorriviaXml"); //$NON-NLS-1$
				}

			} else {
				xml = ""; //$NON-NLS-1$
				if (DEBUG_ON)
					logger.info("empty XML, Exception occured"); //$NON-NLS-1$
			}
			this.readySignedAndBuiltXML = Norrivia_XMLStruktur.builtNorriviaXML(tHeader, xml);
			// Text that stood before the Norrivia root in the input is put back in front. For
			// example, input starting "<?xml version=\"1.0\"?>\n<Norrivia xmlns=..." keeps "<?xml
			// version=\"1.0\"?>\n" as the prefix.
			this.readySignedAndBuiltXML = originalPreNorriviaXml + this.readySignedAndBuiltXML;
			if (DEBUG_ON)
				logger.info("Norrivia XML built"); //$NON-NLS-1$
			if (DEBUG_ON)
				logger.finest("readySignedAndBuiltXML =\n" + this.readySignedAndBuiltXML); //$NON-NLS-1$
		} catch (Exception e) {
			String rcNr = "01008001";
			String classinfos = COALASigExceptionHandler.constructClassInfos(
					this.getClass().getName(), "handleSignedXmlAfterSig");
			String stackTxt = e.getClass().getName() + ":XML konnte nicht signiert werden: Fehler beim Nachbereiten der "
					+ "signierten Daten: " + e.getMessage();
			String rueckgabeTxt = e.getClass().getName() + " beim beim Nachbereiten der signierten Daten. "
					+ "Sollte dieser Fehler wiederholt auftreten, wenden Sie sich bitte an Ihren Softwarehersteller.";
			exHandler.logError(logger, "Error: " + rcNr, e);
			exHandler.handleAndRethrowException(e, classinfos, rcNr,	stackTxt, rueckgabeTxt);
			if (DEBUG_ON)
				e.printStackTrace();
		}
		if (DEBUG_ON)
			logger.exiting();

	}

	void handleSignedXmlAfterAuth() throws NorriviaException {
		String SFUNC = "handleSignedXmlAfterAuth"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("handleSignedXmlAfterAuth"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.entering();
		// handle signedXML...
		String xml = ""; //$NON-NLS-1$
		try {
			if (!"".equals(this.signedXML) && this.signedXML != null) {
				if (DEBUG_ON)
					logger.finest("got signed XML, exctract Nutzdatenblock..."); //$NON-NLS-1$
				// A signed DatenTeil is taken over whole, with every Nutzdatenblock and the content
				// around them, as the signature covers it. Only a signed Nutzdatenblock without a
				// DatenTeil is wrapped in a new DatenTeil.
				int iNutzdatenIndex = signedXML.indexOf(NUTZDATENBLOCK);
				if (iNutzdatenIndex >= 0 && signedXML.indexOf("<" + DATENTEIL_TAG_NAME) < 0) {
					xml = NorriviaXMLWorker.tag2tag(this.signedXML, NUTZDATENBLOCK);
					if (DEBUG_ON)
						logger.finest("done, encapsulate with DatenTeil..."); //$NON-NLS-1$
					StringBuffer datenteil = new StringBuffer(START_DATENTEIL);
					datenteil.append(xml);
					datenteil.append(END_DATENTEIL);
					if (DEBUG_ON)
						logger.finest("done, encapsulate with DatenTeil..."); //$NON-NLS-1$
					xml = datenteil.toString();
					if (DEBUG_ON) {
						logger.info("ready signed XML built, building NorriviaXml"); //$NON-NLS-1$
					}
				} else
					xml = NorriviaXMLWorker.tag2tag(signedXML, NorriviaSig.DATENTEIL_TAG_NAME);

			} else {
				xml = ""; //$NON-NLS-1$
				if (DEBUG_ON)
					logger.info("empty XML, Exception occured"); //$NON-NLS-1$
			}
			tHeader.getSigUser();
			this.readySignedAndBuiltXML = Norrivia_XMLStruktur.builtNorriviaXML(tHeader, xml);
			this.readySignedAndBuiltXML = originalPreNorriviaXml + this.readySignedAndBuiltXML;
			if (DEBUG_ON)
				logger.info("Norrivia XML built"); //$NON-NLS-1$
			if (DEBUG_ON)
				logger.finest("readySignedAndBuiltXML =\n" + this.readySignedAndBuiltXML); //$NON-NLS-1$
		} catch (Exception e) {
			String rcNr = "01008001";
			String classinfos = COALASigExceptionHandler.constructClassInfos(this.getClass().getName(), "handleSignedXmlAfterAuth");
			String stackTxt = e.getClass().getName() + ":XML konnte nicht authentifiziert werden: Fehler beim Nachbereiten der "
					+ "signierten Daten: " + e.getMessage();
			String rueckgabeTxt = e.getClass().getName() + " beim beim Nachbereiten der signierten Daten. "
					+ "Sollte dieser Fehler wiederholt auftreten, wenden Sie sich bitte an Ihren Softwarehersteller.";
			exHandler.logError(logger, "Error: " + rcNr, e);
			exHandler.handleAndRethrowException(e, classinfos, rcNr, stackTxt, rueckgabeTxt);
			if (DEBUG_ON)
				e.printStackTrace();
		}
		if (DEBUG_ON)
			logger.exiting();

	}

	public String getSignedXML() {
		return signedXML;
	}

	public String getXmlToSign() {
		return xmlToSign;
	}

	public int needsPin() {
		return needsPin;
	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Gibt das fertig aufgebaute XML zurück
	 *
	 * @return das signierte XML oder, falls nicht vorhanden, ein XML mit dem aktuellen ReturnCode
	 *         </pre>
	 *         </div>
	 */
	public String getReadySignedAndBuiltXML() {
		String SFUNC = "getReadySignedAndBuiltXML"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("getReadySignedAndBuiltXML"); //$NON-NLS-1$
		if (DEBUG_ON)
			logger.enteringFinest();
		String ret = ""; //$NON-NLS-1$

		// if readySignedAndBuiltXML already built and filled, return it
		if (!"".equals(this.readySignedAndBuiltXML) && this.readySignedAndBuiltXML != null) //$NON-NLS-1$
			ret = this.readySignedAndBuiltXML;
		// otherwise build XML from the current returnCode
		else {
			logger.info("readySignedAndBuiltXML empty, probably Exception before calling makeNorriviaXmlSign"); //$NON-NLS-1$
			logger.finest("constructing returnXML from current ReturnCode..."); //$NON-NLS-1$
			ret = returnCodeToTHeaderXML(getReturnCode());
			logger.finest("done, return it"); //$NON-NLS-1$
		}
		if (DEBUG_ON)
			logger.exitingFinest();

		return ret;

	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Übernimmt einen ReturnCode und bildet daraus ein XML
	 *
	 * @param retCode
	 * @return the XML as String
	 * </pre>
	 * </div>
	 */
	public static String returnCodeToTHeaderXML(Norrivia_ReturnCode retCode) {
		// This builds a header-only XML from a fresh Norrivia_THeader. Nothing from the input
		// document is included.
		Norrivia_THeader aHeader = new Norrivia_THeader();
		aHeader.setRc(retCode);
		return aHeader.toXML();
	}

	/**
	 * @return Returncode aus dem ExceptionHandler
	 */
	public Norrivia_ReturnCode getReturnCode() {

		return exHandler.getNorriviaReturnCode();

	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Überprüft ob Signatur-Geräte initialisiert sind
	 *
	 * @return true wenn initialisiert
	 *         false wenn nicht
	 *         </pre>
	 *         </div>
	 */
	boolean membersInitialized() {
		// Either non-empty path satisfies the check; it is not checked whether the path matches
		// signDevice. The default -1 means neither setHardTokenIniValues nor setSoftTokenIniValues
		// has run.
		if (signDevice < 0)
			return false;
		if (libraryname.length() == 0 && certPath.length() == 0)
			return false;
		return true;
	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Signiert den DatenTeil (auth = true) bzw. die Nutzdaten (auth = false)
	 *
	 * @throws NorriviaException
	 * </pre>
	 * </div>
	 */
	void sign(String pin, boolean auth) throws NorriviaException {
		String SFUNC = "sign"; //$NON-NLS-1$
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("sign"); //$NON-NLS-1$
		String FCODE = "006"; //$NON-NLS-1$
		if (DEBUG_ON)
			logger.entering();
		try {
			// auth true signs the DatenTeil through the transport header's Sig; false signs only
			// the Nutzdatenblock.
			if (auth)
				signDatenteil(pin);
			else
				signNutzdaten(pin);

		} catch (CryptoProviderException ex) {
			// Die XML-Struktur ist fehlerhaft
			exHandler.setLastException(ex);
			// The code is "10" + "006" + "005" = 10006005. A CryptoProviderException from the
			// device is reported as a structural fault in the XML that was signed.
			String rCode = CLASS_EXCEPTION_PREFIX + FCODE + "005"; //$NON-NLS-1$
			String errorMess = "Struktur des zu signierenden XML fehlerhaft"; //$NON-NLS-1$
			if (DEBUG_ON)
				ex.printStackTrace();
			String stackTxt = "CryptoProviderException: " + ex.getMessage();
			exHandler.logError(logger, stackTxt + "Error: " + rCode, ex); //$NON-NLS-1$
			exHandler.handleAndRethrowException(ex, this.getClass().getName() + ", " + SFUNC, rCode, stackTxt, errorMess); //$NON-NLS-1$
		} catch (InvalidDeviceException ex) {
			String rCode = ""; //$NON-NLS-1$
			// 10006004 = Korruptes Zertifikat (Soft)
			String rcNrPWOrKorr = CLASS_EXCEPTION_PREFIX + FCODE + "004";
			// 10006007 = Hardwarefehler
			String rcNrHardwareFehler = CLASS_EXCEPTION_PREFIX + FCODE + "007";
			String hardwareError = "Hardwarefehler"; //$NON-NLS-1$
			String errorMess = ""; //$NON-NLS-1$
			String stackTxt = ""; //$NON-NLS-1$
			// Here signDevice 0 (soft token) maps to 10006004 "Korruptes Zertifikat". Every other
			// device id maps to 10006007 "Hardwarefehler", which also carries the exception
			// message in the stack text.
			if (signDevice == 0) {
				errorMess = "Korruptes Zertifikat"; //$NON-NLS-1$
				stackTxt = SFUNC + ": " + errorMess; //$NON-NLS-1$
				rCode = rcNrPWOrKorr;
			} else {
				stackTxt = SFUNC + ": " + hardwareError + " Exception-Message: " + ex.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
				errorMess = hardwareError;
				rCode = rcNrHardwareFehler;
			}
			if (DEBUG_ON)
				ex.printStackTrace();
			exHandler.logError(logger, "Error: " + rCode + ", " + stackTxt, ex); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, this.getClass().getName() + ", " + SFUNC, rCode, stackTxt, errorMess); //$NON-NLS-1$
		} catch (PinErrorException ex) {
			logger.warning("PinErrorException"); //$NON-NLS-1$
			String rCode = CLASS_EXCEPTION_PREFIX + FCODE + "001"; //$NON-NLS-1$
			String stackTxt = "Ung\u00fcltige PIN"; //$NON-NLS-1$
			String errorMess = ""; //$NON-NLS-1$
			final String pinLockedText = "PIN gesperrt"; //$NON-NLS-1$
			String rcNrPINLockedWarning = CLASS_EXCEPTION_PREFIX + FCODE + "002"; //$NON-NLS-1$
			String rcNrLock = CLASS_EXCEPTION_PREFIX + FCODE + "003"; //$NON-NLS-1$
			// The value -5 is kept when getPinStatus itself throws. Neither branch below then
			// matches, so the general invalid-PIN code 10006001 ("10" + "006" + "001") is
			// reported.
			int pinStatus = -5;
			{
				errorMess = stackTxt;
				String exMessage = ex.getMessage();
				String detailMessage = getDetailedPinErrorMessage(ex);
				stackTxt += ", Typ: " + ex.getClass().getName() //$NON-NLS-1$
						+ ", Exception-Message: " + exMessage //$NON-NLS-1$
						+ ", Detail-Infos: " + detailMessage; //$NON-NLS-1$
				try {
					pinStatus = this.securityDevice.getPinStatus();
				} catch (SecurityDeviceException e) {
					if (DEBUG_ON)
						e.printStackTrace();
					exHandler.logError(logger, "unexpected Error handling PIN-Error: " + rCode + ", " + stackTxt, e); //$NON-NLS-1$
				}
				// 3: nächster Fehlversuch sperrt die PIN, 1: PIN gesperrt
				if (pinStatus == 3) {
					if (pinStatus == 3) {
						errorMess += ". Achtung! Bei der n\u00e4chsten falschen Eingabe wird die Pin gesperrt"; //$NON-NLS-1$
						rCode = rcNrPINLockedWarning;
					}
				} else if (pinStatus == 1) {
					stackTxt = SFUNC + ": " + pinLockedText + ", Exception-Message:" + exMessage; //$NON-NLS-1$ //$NON-NLS-2$
					errorMess = pinLockedText;
					rCode = rcNrLock;
				}
			}
			exHandler.logError(logger, "Error: " + rCode + ", " + stackTxt, ex); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, this.getClass().getName() + ", " + SFUNC, rCode, stackTxt, errorMess); //$NON-NLS-1$
		} catch (Exception ex) {
			String rcNr = "01008001"; //$NON-NLS-1$
			String stackTxt = "XML konnte nicht signiert werden: " //$NON-NLS-1$
					+ ex.getClass().getName() + ": " + ex.getMessage(); //$NON-NLS-1$
			String rueckgabeTxt = " Unerwarteter Fehler bei der Signatur. Sollte dieser Fehler wiederholt auftreten, wenden Sie sich bitte an Ihren Softwarehersteller."; //$NON-NLS-1$
			if (DEBUG_ON)
				ex.printStackTrace();
			exHandler.setLastException(ex);
			exHandler.logError(logger, "Error: " + rcNr + ", " + stackTxt, ex); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, this.getClass().getName() + ", " + SFUNC, rcNr, stackTxt, rueckgabeTxt); //$NON-NLS-1$
		} catch (NoClassDefFoundError t) {
			String mess = "Unerwarteter Fehler, wahrscheinliche Ursache: Fehlerhafte Reihenfolge der jar-Dateien im classpath: Soll: \r\n esicl VOR IXSIL-1-2.0. Wenden Sie sich unter Angabe\r\ndieser Meldung und der Fehlernummer an Ihren Softwarehersteller."; //$NON-NLS-1$
			String unExMess = "Schwerer Fehler: Fehlerhafte Installation \u00dcberpr\u00fcfen Sie, ob alle jars vorhanden sind und die richtige Kombination von Klassen und JVM laut Doku vorliegt. Neustart empfohlen"; //$NON-NLS-1$
			String message = t.getMessage();
			String rcNr = CLASS_EXCEPTION_PREFIX;
			if (message != null) {
				// fehlende Xalan-Klasse deutet auf falsche jar-Reihenfolge hin
				if (message.indexOf("org/apache/xml/utils/PrefixResolver") < 0) { //$NON-NLS-1$
					mess = unExMess;
					rcNr += FCODE + "006";
				} else {
					rcNr += FCODE + "008"; //$NON-NLS-1$
				}
			} else {
				rcNr += FCODE + "006"; //$NON-NLS-1$
			}
			String exInfos = t.getClass().getName() + ": " + message; //$NON-NLS-1$
			String stackTxt = mess + ", " + exInfos; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(stackTxt, rcNr, mess);
			ex.initCause(t);
			if (DEBUG_ON) {
				System.out.println("signNutzdaten(): " + message); //$NON-NLS-1$
				t.printStackTrace();
			}
			exHandler.setLastException(ex);
			exHandler.logError(logger, exInfos + ", ErrorCode: " + rcNr, ex); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, this.getClass().getName() + ", " + SFUNC, null, null, null); //$NON-NLS-1$
		} catch (Throwable t) {
			String mess = "Schwerer Fehler: Fehlerhafte Installation \u00dcberpr\u00fcfen Sie, ob alle jars vorhanden sind und die richtige Kombination von Klassen und JVM laut Doku vorliegt. Neustart empfohlen"; //$NON-NLS-1$
			String exInfos = t.getClass().getName() + ": " + t.getMessage(); //$NON-NLS-1$
			String stackTxt = mess + ", " + exInfos; //$NON-NLS-1$
			// The code "10" + "006006" gives 10006006. That is the same number the
			// NoClassDefFoundError branch uses when the class name in its message does not match.
			String rcNr = CLASS_EXCEPTION_PREFIX + "006006"; //$NON-NLS-1$
			NorriviaException ex = new NorriviaException(stackTxt, rcNr, mess);
			ex.initCause(t);
			if (DEBUG_ON) {
				System.out.println("signNutzdaten(): " + t.getMessage()); //$NON-NLS-1$
				t.printStackTrace();
			}
			exHandler.setLastException(ex);
			exHandler.logError(logger, exInfos + ", ErrorCode: " + rcNr, ex); //$NON-NLS-1$ //$NON-NLS-2$
			exHandler.handleAndRethrowException(ex, this.getClass().getName() + ", " + SFUNC, null, null, null); //$NON-NLS-1$
		}
		if (DEBUG_ON)
			logger.exiting();
	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Gibt ExceptionHandler zurück
	 *
	 * @return exceptionhandler
	 * </pre>
	 * </div>
	 */
	public COALASigExceptionHandler getExHandler() {
		return exHandler;
	}

	/**
	 * Returncode zuruecksetzen
	 */
	public void resetReturnCode() {
		this.exHandler.resetNorriviaReturnCode();
	}

	void setNHeader(Norrivia_NHeader nHeader) {
		this.nutzdatenHeader = nHeader;
	}

	/**
	 * <div style="text-align:justify; width:95%"> <pre>
	 * Formatierung der Detail-Meldung für PIN-Fehler
	 *
	 * @return Detail-Meldung
	 * </pre>
	 * </div>
	 */
	private String getDetailedPinErrorMessage(PinErrorException ex) {
		String message = "keine Detail-Message vorhanden"; //$NON-NLS-1$
		// These checks are separate ifs, not else-ifs, so the last matching type wins. An
		// exception that is an instance of several of these types gets the text of the lowest
		// check, with PinIncorrectException taking priority over all others.
		if (ex instanceof PinInvalidException) {// ungültige pin
			message = "Leerstring oder ung\u00fcltiges Eingabezeichen"; //$NON-NLS-1$
		}
		if (ex instanceof PinLenRangeException) {// ungültige pinlänge
			message = "PIN zu lang oder zu kurz"; //$NON-NLS-1$
		}
		if (ex instanceof PinNotInitializedException) {// keine pin gespeichert
			message = "PIN nicht initialisiert"; //$NON-NLS-1$
		}
		if (ex instanceof PinLockedException) {// PIN gesperrt
			message = "PIN gesperrt"; //$NON-NLS-1$
		}
		if (ex instanceof PinIncorrectException) {// Pin inkorrekt
			message = "falsche PIN"; //$NON-NLS-1$
		}
		return message;

	}

}
