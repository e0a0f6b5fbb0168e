package de.norrivia.util.intern;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.NorriviaCOALASig;
import de.norrivia.client.PreparedSigDevice;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.Norrivia_ReturnCode;
import de.norrivia.util.xml.Norrivia_THeader;

/**
 * Klasse NorriviaCoalaSig Diese Klasse ist für das Zurückliefern von Signaturen
 * für XML Daten gedacht. Die signierten Daten geben im "rückgabeXML" die
 * signierten Daten in einem eigenen Format zurück.
 * 
 */
public class NorriviaCoalaSigIntern {
  /** Versionsnummer COALASig */
  private static final String COALASigVERSION = "COALASig Version 3.6.0 - 05.03.2007";

  /**
   * Public and static, so setDebug switches it for every instance at once. It gates only the entry
   * log and error output in getReturnCodeAsXML.
   */
  public static boolean DEBUG_ON = false;

  /** Konfigurationsdatei für COALA */
	public static String CONFIGDATEI = System.getProperty("user.home")
		+ System.getProperty("file.separator") + "coala.config";

	/**
	 * One logger is shared by all instances. Methods clone it before setting a function name, so
	 * the shared copy stays unchanged.
	 */
	private static CoalaLogger classLogger = null;

  private NorriviaCOALA norriviaCOALA = null;
  private NorriviaCOALASig norriviaCOALASig = null;
  
  private COALASigExceptionHandler exceptionHandler;



	/**
	 * Set up the class logger to the classLogger
	 */
	private static void initClassLogger() {
		try {
			// Only the first successful call creates the logger; later constructors reuse it.
			if (classLogger == null) {
				CoalaLogManager manager = CoalaLogManager.getLogManager();
				String loggerClass = CoalaLogger.class.getName();
				String thisClass = NorriviaCoalaSigIntern.class.getName();
				classLogger = (CoalaLogger) manager.getClassLogger(loggerClass, thisClass);
			}
		} catch (RuntimeException ex) {
			// The failure is printed and rethrown so construction stops here instead of leaving
			// classLogger null for later methods.
			System.out.println("Fatal Error: " +
				"could not get CoalaLogger, " +
				"NullPointerExceptions will follow. " +
				"Check Logger.properties and coala.config");
			ex.printStackTrace();
			throw ex;
		}

	}

  
  
  /**
	 * Konstruktor
	 */
  public NorriviaCoalaSigIntern() {
    initClassLogger();
    // This constructor leaves norriviaCOALA and exceptionHandler null; only the sig component gets
    // created.
    norriviaCOALASig = new NorriviaCOALASig();
  }

  /**
   * Konstruktor mit Referenz auf ein NorriviaCOALA-Objekt.
   */
  public NorriviaCoalaSigIntern(NorriviaCOALA refNorriviaCOALA) {
    initClassLogger();
    norriviaCOALA = refNorriviaCOALA;
    exceptionHandler = new COALASigExceptionHandler();
    norriviaCOALASig = new NorriviaCOALASig(refNorriviaCOALA);
  }

  /**
   * Liefert die Client Version der DLL Signaturkomponente Clientseitig.
   * 
   * @return sVersion
   */
  public static String getM_COALASigVersion() {
    return COALASigVERSION;
  }

  /**
	 * Debugmodus der aktiven Session ein- und ausschalten.
	 * 
	 * @param debugOn
	 */
  public static void setDebug(boolean debugOn) {
    DEBUG_ON = debugOn;
  }

  /**
	 * Dient zur Signatur-Initialisierung, damit alle benötigten Pointer mit dem
	 * Handlewert gespeichert werden können. Dieses ist der Identifier
	 * /Schlüsselwert zu diesem Gerät.
	 * 
	 * @param iDeviceType
	 * @param sDeviceNamePath
	 * @return Integer selbst
	 */
  public int prepareNorriviaXMLSig(int iDeviceType, String sDeviceNamePath) {
    // Native device anfordern und in der Geraeteverwaltung merken
    PreparedSigDevice signDevice = PreparedSigDeviceManager
        .createPreparedSignDeviceForNative();
    // Und nun, die Kür
    signDevice.initToken(iDeviceType, sDeviceNamePath);
    // Preparation runs on the token set up by initToken just above, so that call must come first.
    signDevice.prepareSignDevice();
    // The returned handle is the device's hashCode, the same key the manager stores it under.
    // Callers pass it back to every per-device method here.
    return signDevice.hashCode();
  }

  /**
	 * Signiert die gegebenen XML-Daten per Signaturmethode, damit die XML Daten
	 * diese Signatur beinhalten.
	 * 
	 * @param NorriviaXMLEingabe -
	 *            das Eingabedaten
	 * @param pin -
	 *            die PIN
	 * @return XMLStr - mit den signierten Daten
	 * @throws NorriviaException
	 */
  public String makeNorriviaXmlSign(String NorriviaXMLEingabe, String pin, int iDeviceHandle) throws NorriviaException {
    // Das Teilobjekt aus dem Dictionary
    PreparedSigDevice myDevice = PreparedSigDeviceManager
          .getDevice(iDeviceHandle);
    //  Und nun, die zentrale Methode
      return norriviaCOALASig.makeNorriviaXmlSign(NorriviaXMLEingabe, pin, myDevice);
  }

  /**
	 * Signiert die gegebenen XML-Daten per Approve-New Authentication mit
	 * Challenge. die XML-Daten diese Signatur beinhalten.
	 * 
	 * @param NorriviaXMLEingabe -
	 *            das Eingabedaten
	 * @param pin -
	 *            die PIN
	 * @param iDeviceHandle -
	 *            Handle des Sicherheitsgerätes
	 * @param sEmpfaengerChallenge -
	 *            Empfängerchallenge
	 * @param sHerstellerID -
	 *            HerstellerID
	 * @return XMLStr - mit den signierten Daten
	 * @throws NorriviaException
	 */

  public String makeNorriviaXmlAuth(String NorriviaXMLEingabe, String pin, int iDeviceHandle, String sEmpfaengerChallenge,
			String sHerstellerID) throws NorriviaException {
    // Das Teilobjekt aus dem Dictionary
    PreparedSigDevice myDevice = PreparedSigDeviceManager
        .getDevice(iDeviceHandle);
    // getDevice throws InvalidCallException for an unknown or freed handle, so no signing is
    // attempted without a prepared device.
    return norriviaCOALASig.makeNorriviaXmlAuth(NorriviaXMLEingabe, pin, myDevice, sEmpfaengerChallenge, sHerstellerID);
  }

  /**
	 * Signiert die gegebenen XML-Daten per Approve-New Authentication ohne
	 * Challenge. die XML-Daten diese Signatur beinhalten.
	 * 
	 * @param NorriviaXMLEingabe -
	 *            das Eingabedaten
	 * @param pin -
	 *            die PIN
	 * @param iDeviceHandle -
	 *            Handle des Sicherheitsgerätes
	 * @return XMLStr - mit den signierten Daten
	 * @throws NorriviaException
	 */
  public String makeNorriviaXmlAuth(String NorriviaXMLEingabe, String pin, int iDeviceHandle)
      throws NorriviaException {
    // Das Teilobjekt aus dem Dictionary
    PreparedSigDevice myDevice = PreparedSigDeviceManager
        .getDevice(iDeviceHandle);
    // Same as above but without recipient challenge and manufacturer ID.
    return norriviaCOALASig.makeNorriviaXmlAuth(NorriviaXMLEingabe, pin, myDevice);
  }

  /**
   * Gibt ein prepariertes Device wieder frei. Danach sind keine Signaturen ueber dieses
   * Device mehr moeglich.
   * 
   * @param iDeviceHandle - Handle des zu bereinigenden Devices
   * @throws InvalidCallException wenn der Aufruf nicht moeglich ist
   */
  public void freeTokenResources(int iDeviceHandle) throws InvalidCallException {
 		final String SFUNC = "makeNorriviaXmlSign";
			// Cloned so setting the function name does not touch the shared classLogger.
			CoalaLogger myLogger = (CoalaLogger) classLogger.clone();
			myLogger.setFunctionToBeLogged(SFUNC);
			// Entry and exit logging here follow NorriviaCOALA.m_DEBUG_ON, not this class's
			// DEBUG_ON.
			if (NorriviaCOALA.m_DEBUG_ON) myLogger.enteringFinest();

    // An unknown handle throws here, before anything is released.
    PreparedSigDevice myDevice = PreparedSigDeviceManager.getDevice(iDeviceHandle);
    // Token resources are released before the handle is removed. Afterwards getDevice throws for
    // this handle.
    myDevice.freeTokenResources();
    PreparedSigDeviceManager.free(iDeviceHandle);

		if (NorriviaCOALA.m_DEBUG_ON) myLogger.exitingFinest();
  }
  
  /**
	 * Liefert Norrivia_ReturnCode als Objekt zurück.
	 * 
	 * @return ReturnCode
	 * @throws InvalidCallException
	 */
  public Norrivia_ReturnCode getReturnCode(int iDeviceHandle)
      throws InvalidCallException {
    // Das Teilobjekt aus dem Dictionary
    PreparedSigDevice myDevice = PreparedSigDeviceManager.getDevice(iDeviceHandle);
    return myDevice.getReturnCode();
  }

	/**
	 * Liefert den gesamten Rückgabe Code als ReturnCode im XML zurück.
	 * 
	 * @return
	 * @throws InvalidCallException
	 */
	public String getReturnCodeAsXML(int iDeviceHandle)
			throws InvalidCallException {
		final String SFUNC = "";
			CoalaLogger myLogger = (CoalaLogger) classLogger.clone();
			myLogger.setFunctionToBeLogged(SFUNC);
			// Entry logging follows this class's DEBUG_ON, while the exit log below follows
			// NorriviaCOALA.m_DEBUG_ON.
			if (DEBUG_ON) myLogger.entering();

		// das Dictionary durchlesen
		// Das Teilobjekt, zugreifen
		PreparedSigDevice myDevice = PreparedSigDeviceManager.getDevice(iDeviceHandle);
		// Stays null if building the XML throws. The exception is not rethrown, so callers must
		// handle a null result.
		String sXMLZurueck = null;
		// den gesamten ReturnCode in den DatenTeil schreiben und
		// diesen zurückliefern
		try {
			// The device's return code goes into the header, and the data part is an empty
			// DatenTeil element.
			Norrivia_THeader aHeader = new Norrivia_THeader();
			aHeader.setRc(myDevice.getReturnCode());
			// Daten ins XMl schreiben
			sXMLZurueck = Norrivia_XMLStruktur.builtNorriviaXML(aHeader, "<DatenTeil></DatenTeil>");

		} catch (Exception ex) {
			// Outside debug mode a failure produces no output; only the null return shows it.
			if (DEBUG_ON) {
				ex.printStackTrace();
                // This handler is created only to log the error through logError.
                COALASigExceptionHandler sigExeption =  new COALASigExceptionHandler();
				System.out.println("Fehler beim Schreiben des Norrivia_ReturnCodes in das Rückgabe"
						+ "XML");
				Norrivia_ReturnCode rc = myDevice.getReturnCode();
				String sErrorMessage="unexpecting Error accessing/writing ReturnCode: Cause was" + rc;
                sigExeption.logError(myLogger,sErrorMessage,ex);
				System.out.println("Auslösender Fehler war: " + rc.getRueckgabetext());
				System.out.println("Auslösender FehlerCode war: " + rc.getRueckgabecode());
				System.out.println("Stacktext war: " + rc.getStacktext());

			}
		}
		
		if (NorriviaCOALA.m_DEBUG_ON) myLogger.exitingFinest();

		return sXMLZurueck;

	}

  /**
   * Setzt den ReturnCode des Devices zurueck.
   * 
   * @throws InvalidCallException
   */
  public void resetReturnCode(int iDeviceHandle) throws InvalidCallException {
    // und das WE Signaturgerät bzw. seine Klasse
    PreparedSigDevice myDevice = PreparedSigDeviceManager.getDevice(iDeviceHandle);
    myDevice.resetReturnCode();
  }

  /**
   * Zum Nachschlagen, wenn man wissen will ob erst ein PIN Aufruf notwendig ist.
   * 
   * @param iDeviceHandle - Handle des zu untersuchenden Devices
   * @return Ergebnis der PIN-Abfrage des Devices
   * @throws InvalidCallException 
   */
  public int needsPin(int iDeviceHandle) throws InvalidCallException{
    // und das WE Signaturgerät bzw. seine Klasse
      PreparedSigDevice myDevice = PreparedSigDeviceManager.getDevice(iDeviceHandle);
      return myDevice.needsPin();
  }
  
  /**
   * Extrahiert den Transportschluessel aus einem Zertifikat und liefert ihn zurueck
   * 
   * @param deviceType - Der DevicePodType (gleiche Kontanten wie fuer prepareDevice)
   * @param pathOrLib - Der Pfad oder Name der Bibliothek, die geoeffnet werden soll
   * @param pin - Die PIN zum Oeffnen des Sicherheitstokens
   * 
   * @return Liefert den Transportschluessel
   */
	public String getTransportKeyFromCert(int deviceType, String pathOrLib, String pin)
      throws NorriviaException, Exception {
      // Works from device type and path directly, without a prepared handle or the device manager.
      return norriviaCOALASig.getTransportKeyFromCert(deviceType, pathOrLib, pin);
  }
  
	/**
	 * Entschluesselt ein verschluesseltes XML mit dem Zertifikat
	 * 
	 * @param NorriviaXML_cryptedND Das zu entschluesselnde XML
	 * @param deviceType - Der DevicePodType (gleiche Kontanten wie fuer prepareDevice)
	 * @param pathOrLib - Der Pfad oder Name der Bibliothek, die geoeffnet werden soll
	 * @param pin - Die PIN zum Oeffnen des Sicherheitstokens
	 * @return Liefert das entschluesselte XML
	 * @throws NorriviaException
	 */
	public String decodeWithCertificate(String NorriviaXML_cryptedND, int deviceType, String pathOrLib, String pin)
			throws NorriviaException {
		// Like getTransportKeyFromCert, this needs no handle from prepareNorriviaXMLSig.
		return norriviaCOALASig.decodeWithCertificate(NorriviaXML_cryptedND, deviceType, pathOrLib,
				pin);
	}
	

    
    /**
     * The message is prefixed with "Error: <code>, " only for a non-empty errcode; for example,
     * "42" gives "Error: 42, ".
     */
    private void handleException(Throwable ex, CoalaLogger classLogger, String errcode) {
		//create new ExcHandler
		String errorMessage = "";
		if (errcode != null && !"".equals(errcode)) {
			errorMessage = "Error: " + errcode + ", ";
		}
			// A plain CoalaExceptionHandler is used, not the signature-specific subclass.
			CoalaExceptionHandler exceptionHandler = new CoalaExceptionHandler();
		exceptionHandler.logError(classLogger, errorMessage, ex);
	}

}
