package de.norrivia.client;

import de.norrivia.basis.util.coding.CodingDef;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.intern.COALASigExceptionHandler;
import de.norrivia.util.intern.CoalaExceptionHandler;
import de.norrivia.util.intern.Norrivia_XMLStruktur;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_ReturnCode;
import de.norrivia.util.xml.Norrivia_THeader;

import iaik.utils.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Stellt elementare Operationen zur V-Signatur bereit.
 * makeNorriviaXmlAuth(String, String, PreparedSigDevice, String, String): <br>
 * Hinweis: Diese Methode ruft einfach die Methode makeNorriviaXmlAuth ohne Namen und Vornamen auf,
 * Name und Vorname werden nicht verwendet; es wird keine Exception geworfen.
 */
public class NorriviaCOALASig {

	/**
	 * getM_COALASigVersion returns this text as is, in the format name, version number, date.
	 */
	private static final String COALASigVERSION = "COALASig Version 3.6.0 - 05.03.2007";

	/** Wert fuer setDebug(), damit werden Debugausgaben angeschaltet (false = Aus). */
	public static boolean DEBUG_ON = false;
	/** Referenz auf die gemeinsam genutzte Klasse NorriviaCOALA. */
	private NorriviaCOALA norriviaCOALA = null;

	/** Symbol fuer keinen Dialog. */
	public static final int NO_DLG_NEEDED = 0;
	/** Symbol fuer den Signaturdialog. */
	public static final int DLG_4SIGNATURE = 1;
	/** Symbol fuer den Endschluesselungsdialog. */
	public static final int DLG_4DECRYPTION = 2;
	/** Symbol fuer die Dialoge Signatur und Ent-schluesselung. */
	public static final int DLG_4ALL = 3;

	/** ID fuer NORRIVIA-Softtoken. */
	public static final int ELSTERSOFTTOKEN_ID = 0;
	/** ID fuer NORRIVIA-Hardtoken. */
	public static final int ELSTERHARDTOKEN_ID = 1;
	/** ID fuer externes Hardtoken. */
	public static final int EXTERNHARDTOKEN_ID = 2;
	/** ID fuer externes Mobiltoken. */
	public static final int EXTERNMOBILTOKEN_ID = 3;


	/**
	 * Shared by all instances. It is filled once by initClassLogger, and each method works on a
	 * clone of it.
	 */
	private static CoalaLogger classLogger = null;

	private COALASigExceptionHandler exceptionHandler;

	/**
	 * Fills classLogger from CoalaLogManager. The CoalaLogger class name is the resource bundle
	 * name and this class name is the logger name. It runs on every construction but does work
	 * only while classLogger is null.
	 */
	private static void initClassLogger() {

		try {
			if (classLogger == null) {

				CoalaLogManager logManager = CoalaLogManager.getLogManager();

				String resourceBundleName = CoalaLogger.class.getName();

				classLogger = (CoalaLogger) logManager.getClassLogger(
					resourceBundleName,
					NorriviaCOALASig.class.getName());
			}

		} catch (RuntimeException e) {
			// Printed to standard output because no logger exists yet. Rethrown because every
			// later classLogger.clone() would fail.
			System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions " +
						"will follow. Check Logger.properties and coala.config");
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Leerer Konstruktor. Der Member NorriviaCOALA bleibt in diesem Fall ungesetzt.
	 */
	public NorriviaCOALASig() {
		// Without NorriviaCOALA, makeNorriviaXmlAuth throws 02002001; decodeWithCertificate takes the
		// encoding, which all instances share, from a new NorriviaCOALA.
		initClassLogger();
	} // NorriviaCOALASig()

	
	/**
	 * Konstruktor. Es wird gleich ein Member-Objekt von NorriviaCOALA mitgenommen.
	 * @param refNorriviaCOALA Referenz auf eine Exemplar (Instanz) der Klasse NorriviaCOALA.
	 */
	public NorriviaCOALASig( NorriviaCOALA refNorriviaCOALA ) {
		initClassLogger();
		norriviaCOALA = refNorriviaCOALA;
		exceptionHandler = new COALASigExceptionHandler();
	} // NorriviaCOALASig( NorriviaCOALA )
	
		
	
	
	/**
	 * Liefert die Versionsnr des COALA-PlugIns COALASig zurück.
	 * @return Die Versionsnummer des COALA-Plugins COALASig, Format: "Name Versionsnr Datum "
	 */
	public static String getM_COALASigVersion() {
		return( COALASigVERSION );
	} // getM_COALASigVersion()
	/**
	 * Setzt das Member, ob Debugausgaben angezeigt werden sollen oder nicht.
	 * @param zuSetzen   Legt fest, ob Debugausgaben des Plug-Ins ausgegeben werden (true = an).
	 */
	public static void setDebug( boolean zuSetzen ) {
		// Only this class's DEBUG_ON changes. Most logging here checks NorriviaCOALA.m_DEBUG_ON,
		// which stays as it is.
		DEBUG_ON = zuSetzen;
	} // setDebug()

	
	/**
	 * Bereitet die Nutzung eines Signaturdevice vor.
	 * @param  signDevice SignaturDevice auf dem die eigentliche Aktion durchgeführt werden soll
	 * @return PreparedSigDevice Das konfigurierte SignaturDevice
     * @see de.norrivia.client.PreparedSigDevice
     */
	public PreparedSigDevice prepareNorriviaXMLSig(PreparedSigDevice signDevice)
		throws NorriviaException {
		
		// Debugsichere Protokollierung
		final String SFUNC = "prepareNorriviaXMLSig";
		// Protokollierung, Level: FEIN / FINE
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged( SFUNC );
		if ( NorriviaCOALA.m_DEBUG_ON ) {
			logger.entering();
		} // if( Level: FEIN / FINE );
		
		// ------ Methoden-spezifischer Code -------------------------------------------

		// Signaturdevice vorbereiten
		signDevice.prepareSignDevice();

		// -------------------------------------------------------------------
	    // Protokollierung, Level: FEIN / FINE
		if ( NorriviaCOALA.m_DEBUG_ON ) {
			logger.exiting();
		} // if( Level: FEIN / FINE );

		  // The same object that was passed in is returned, after prepareSignDevice.
		  return signDevice;

	} // prepareNorriviaXMLSig()



		

	// ----- NorriviaCOALASig Schnittstelle zur Einbindung


	/**
	 * Bildet aus einem NorriviaXML (NorriviaXML_ND) ein neues, signiertes NorriviaXML.
	 * I.d.T. werden die Nutzdaten des zu signierenden XML-Dokuments mit einer Signatur
	 * und ggfs. dem PIN des Benutzers zu einem neuen XML-Rückgabe-String verarbeitet.
	 * Beginnt das Ergebnis mit einem TransferHeader, wird ein NorriviaXML mit Rueckgabecode
	 * und leerem Datenteil geliefert.
	 * @param     NorriviaXML_ND        String, Daten im NorriviaXML Format (mit Header)
	 * @param     pin                 Optional: bezieht sich auf den Pin des Benutzers, wenn nötig.
	 * @param     preparedSignDevice  SignaturDevice das zur  Signatur verwendet werden soll
	 * @return NorriviaXML_v            String, signiertes NorriviaXML
	 * @see de.norrivia.client.PreparedSigDevice
	 */
	public String makeNorriviaXmlSign( String NorriviaXML_ND, String pin, PreparedSigDevice preparedSignDevice )
	throws NorriviaException {

		// Debugsichere Protokollierung
		final String SFUNC = "makeNorriviaXmlSign";
		// Protokollierung, Level: FEIN / FINE
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged( SFUNC );
		if ( NorriviaCOALA.m_DEBUG_ON ) {
			logger.entering();
			logger.info("Starting with Authentification...");
			logger.finest("Given xml:\n" + NorriviaXML_ND );
		}

		// ------ Methoden-spezifischer Code -------------------------------------------
		String rcNr      = "0";
		String rueckgabeTxt = "";
		String stackTxt     = "";

		// Nothing is returned. The outcome, including the Code and Text read below, comes from
		// getReadySignedXml afterwards.
		preparedSignDevice.makeNutzdatenSignatur( NorriviaXML_ND, pin );

		// Authentifiziertes NorriviaXML
		if(NorriviaCOALA.m_DEBUG_ON) logger.info( "Authentification done" );
		String readySignedXml = preparedSignDevice.getReadySignedXml();

		if(NorriviaCOALA.m_DEBUG_ON) {
			logger.info( "Returning authentificated xml." );
			logger.finest( "Authentificated xml:\n" + readySignedXml );
			logger.exiting();
		}
		// Bearbeitung der Rückgabe
		if ( rcNr == "0" ) {
			rcNr      = NorriviaXMLWorker.tag2tagBetween( readySignedXml, "Code");
			rueckgabeTxt = NorriviaXMLWorker.tag2tagBetween( readySignedXml, "Text");
			// The result must contain "Stack". Otherwise indexOf gives -1 and substring(-1) throws
			// StringIndexOutOfBoundsException. The stack text is the first Text tag after "Stack".
			stackTxt     = NorriviaXMLWorker.tag2tagBetween( readySignedXml.substring( readySignedXml.indexOf("Stack")), "Text");
			if ( NorriviaCOALA.m_DEBUG_ON ) {
				logger.info( "Authentification NOT successful" );
			}
		}

		// bei Fehlern Fehlercode mit in den NorriviaXML-Kopf packen
		if ( readySignedXml.startsWith( "<TransferHeader" ) ) {

			if ( NorriviaCOALA.m_DEBUG_ON ) {
				logger.info( "Authentification NOT successful" );
			}

			// A result starting with TransferHeader is an error reply. The header is rebuilt from
			// the original input, gets the code and texts, and the data part becomes an empty
			// DatenTeil.
			Norrivia_THeader theader = new Norrivia_THeader( NorriviaXML_ND );
			Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();
			rcHeader.setRueckgabecode( rcNr );
			rcHeader.setStackcode( rcNr );

			// An empty return text falls back to the stack text, so the caller sees a message
			// whenever a stack text exists.
			if ( rueckgabeTxt.equals( "" ) ) {
				rueckgabeTxt = stackTxt;
			} // if
			rcHeader.setRueckgabetext( rueckgabeTxt );
			rcHeader.setStacktext( stackTxt );

			theader.setRc( rcHeader );
			readySignedXml = Norrivia_XMLStruktur.builtNorriviaXML( theader, "<DatenTeil></DatenTeil>" );
		}

		
		// - Rueckgabe, Level: FEIN / FINE
		// ---------------------------------------------------------------------------

		return ( readySignedXml );

	} // makeNorriviaXmlSign()
	
	

	/**
	 * Bildet aus einem NorriviaXML einen neuen (NorriviaXMLAuth) mit signiertem Datenteil.
	 * I.d.T. wird der Datenteil eines zu signierenden XML-Dokuments mit einer Signatur
	 * und ggfs. dem PIN des Benutzers zu einem neuen XML-Rückgabe-String verarbeitet;
	 * der Tag SigUser wird dabei codiert.
	 * @param     NorriviaXML_v         String, Daten im NorriviaXML Format (mit Header)
	 * @param     pin                 Optional: bezieht sich auf den Pin des Benutzers, wenn nötig.
	 * @param     preparedSignDevice  SignaturDevice das zur  Signatur verwendet werden soll
	 * @return NorriviaXML_ND            String, xml gesamt mit authetifiziertem Datenteil
	 * @see de.norrivia.client.PreparedSigDevice
	 */
	public String makeNorriviaXmlAuth( String NorriviaXML_v, String pin, PreparedSigDevice preparedSignDevice )
	throws NorriviaException {

		final String SFUNC = "makeNorriviaXmlAuth";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged( SFUNC );

		if ( NorriviaCOALA.m_DEBUG_ON ) {
			logger.entering();
			logger.info("Starting with Authentification...");
			logger.finest("Given xml:\n" + NorriviaXML_v );
		}

		// Checked before signing because makeCoding below needs the NorriviaCOALA instance.
		if(norriviaCOALA == null){
			throw new NorriviaException("Es trat ein allgemeiner Fehler auf; " + 
					                  "Mögliche Ursache: es wurde nicht der Konstrukter NorriviaCOALASig(NorriviaCOALA) verwendet.",
					                  "02002001");
		} // if

		String rcNr      = "0";
		String rueckgabeTxt = "";
		String stackTxt     = "";

		// This signs the DatenTeil, not only the Nutzdaten. The result is read back through
		// getReadySignedXml.
		preparedSignDevice.makeDatenteilSignatur( NorriviaXML_v, pin );

		// Authentifiziertes NorriviaXML
		if(NorriviaCOALA.m_DEBUG_ON) logger.info( "Authentification done" );
		String readySignedXml = preparedSignDevice.getReadySignedXml();


		// Bearbeitung der Rückgabe
		if ( rcNr == "0" ) {
			rcNr      = NorriviaXMLWorker.tag2tagBetween( readySignedXml, "Code");
			rueckgabeTxt = NorriviaXMLWorker.tag2tagBetween( readySignedXml, "Text");
			// This has the same precondition as in makeNorriviaXmlSign: without "Stack" in the
			// result, substring(-1) throws.
			stackTxt     = NorriviaXMLWorker.tag2tagBetween( readySignedXml.substring( readySignedXml.indexOf("Stack")), "Text");
		}


		try {
			// SigUser verschlüsseln

			// Datenteil ermitteln
			String datenteilCry = NorriviaXMLWorker.tag2tag( readySignedXml, "DatenTeil");

			// SigUser is taken from the signed result and replaced by its makeCoding form. The
			// DatenTeil is copied unchanged into the rebuilt XML.
			String sigUserUncry = NorriviaXMLWorker.tag2tagBetween( readySignedXml, "SigUser");
			String sigUserCry   = norriviaCOALA.makeCoding( sigUserUncry );

			// The header comes from the signed XML here. The error path below uses the input
			// header instead.
			Norrivia_THeader theader = new Norrivia_THeader(readySignedXml);
			theader.setSigUser( sigUserCry );
			readySignedXml = Norrivia_XMLStruktur.builtNorriviaXML( theader, datenteilCry );

		} catch ( NorriviaException ex ) {
			if ( DEBUG_ON ) {
				ex.printStackTrace();
			}
			if ( "0".equals( rcNr ) ) {
				rcNr = ex.getFehlerNr();
				handleException( ex, logger, rcNr );
				rueckgabeTxt = ex.getInfo();
					stackTxt     = ex.getMessage();
			}
		} catch ( Exception e ) {
			if ( DEBUG_ON ) {
				e.printStackTrace();
			}
			if ( "0".equals( rcNr ) ) {
				handleException( e, logger, "02002003" );
				// This fixed code covers any failure other than an NorriviaException while coding
				// SigUser.
				rcNr = "02002003";
				rueckgabeTxt = "Beim Verschlüsseln des Tag SigUser trat ein Fehler auf.";
				stackTxt     = new StringBuffer( SFUNC )
								   .append( ": " )
								   .append( rueckgabeTxt )
								   .append( e.getMessage() )
								   .toString();
			} // if ( "0".equals( rcNr ) )
		} // catch Exception (either)
		if( NorriviaCOALA.m_DEBUG_ON ){ logger.info( "Coding (SigUser) done" ); }

		if( NorriviaCOALA.m_DEBUG_ON ) {
			logger.info( "Returning authentificated xml." );
			logger.finest( "Authentificated xml:\n" + readySignedXml );
			logger.exiting();
		}

		// bei Fehlern Fehlercode mit in den NorriviaXML-Kopf packen
		if ( ! rcNr.equalsIgnoreCase("0") || readySignedXml.startsWith( "<TransferHeader" ) ) {

			// Reached when Code is not "0" (ignoring case) or the result starts with
			// TransferHeader. The signed data is then dropped and only the input header with the
			// return code is returned.
			Norrivia_THeader theader = new Norrivia_THeader( NorriviaXML_v );
			Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();
			rcHeader.setRueckgabecode( rcNr );
			rcHeader.setStackcode( rcNr );
			if ( rueckgabeTxt.equals( "" ) ) {
				rueckgabeTxt = stackTxt;
			}
			rcHeader.setRueckgabetext( rueckgabeTxt );
			rcHeader.setStacktext( stackTxt );

			theader.setRc( rcHeader );
			readySignedXml = Norrivia_XMLStruktur.builtNorriviaXML( theader, "<DatenTeil></DatenTeil>" );
		}

		return( readySignedXml );

	} // makeNorriviaXmlAuth( 3 )
	

	/**
	 * Bildet aus einem NorriviaXML einen neuen (NorriviaXMLAuth) mit signiertem Datenteil.
	 * Ruft makeNorriviaXmlAuth(String, String, PreparedSigDevice) auf; name und vorname werden nicht verwendet.
	 * @param     NorriviaXML_v         String, Daten im NorriviaXML Format (mit Header)
	 * @param     pin                 Optional: bezieht sich auf den Pin des Benutzers, wenn nötig.
	 * @param	  preparedSignDevice  SignaturDevice das zur  Signatur verwendet werden soll
	 * @param     name                nicht verwendet
	 * @param     vorname             nicht verwendet
	 * @return NorriviaXML_ND            String, xml gesamt mit authetifiziertem Datenteil
	 * @see de.norrivia.client.PreparedSigDevice
	 */
	public String makeNorriviaXmlAuth(String NorriviaXML_v, String pin, PreparedSigDevice preparedSignDevice,
									String name, String vorname) throws NorriviaException {

		// name and vorname are dropped, so the result equals that of the three-argument form.
		return makeNorriviaXmlAuth(NorriviaXML_v, pin, preparedSignDevice);

	} // makeNorriviaXmlAuth( 5 )
	

	/**
	 * Liest das Verschluesselungszertifikat vom angegebenen Sicherheitsdevice und liefert es Base64-codiert.
	 * @param     deviceType          Typ des Sicherheitsdevices
	 * @param     pathOrLib           entweder Pfadname zum Token oder Name der Treiberbibliothek
	 * @param     pin                 Pin des Benutzers fuer den Zugriff auf das Zertifikat
	 * @return Verschluesselungszertifikat in Base64-Codierung
	 * */
	public String getTransportKeyFromCert( int deviceType, String pathOrLib, String pin )
		throws NorriviaException, Exception {
		
		// Debugsichere Protokollierung
		final String SFUNC = "prepareNorriviaXMLSig";
		// Protokollierung, Level: FEIN / FINE
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged( SFUNC );
		

		// ------ Methoden-spezifischer Code -------------------------------------------
		SecurityDevice securityDevice;
		TokenParamSpec tokenParamSpec = null;
		String keyCertBase64 = "";

		try {
			// A new device is opened for each call. The token is initialised with pathOrLib before
			// the certificate is read with the pin.
			securityDevice = SecurityDeviceFactory.openSecurityDevice(deviceType);
			tokenParamSpec = new TokenParamSpec( pathOrLib );
			securityDevice.init( tokenParamSpec );
			byte[] cert = securityDevice.getEncrCert( pin );
			// SecurityDeviceException maps to 02012001 and IOException to 02012002. Any other
			// exception passes through unchanged.
			keyCertBase64 = new String( CodingDef.encodeB64( cert ) );

		} catch (SecurityDeviceException e) {
			final String funcName = "prepareNorriviaXMLSig";
			throw new NorriviaException(funcName + "Fehler beim Zugriff auf Ihr Verschluesselungszertifikat",
									  "02012001",
									  e.getMessage());
		} catch (IOException e) {
			final String funcName = "prepareNorriviaXMLSig";
			throw new NorriviaException(funcName + "Beim Zugriff auf Ihr Zertifikat trat ein Initialisierungsfehler auf.",
									  "02012002",
									  e.getMessage());
		}

		// -------------------------------------------------------------------
		return ( keyCertBase64 );

	} // getTransportKeyFromCert()


	/**
	 * Decrypts the Nutzdaten of an NorriviaXML holding exactly one Nutzdatenblock: Base64 decoding,
	 * device decryption with the pin, then gunzip. Errors are not thrown; they go into the return
	 * code of the returned XML with an empty DatenTeil. The returned text starts with
	 * norriviaCOALA.getXmlEncoding().
	 */
	public String decodeWithCertificate(String  NorriviaXML_cryptedND,
										int     deviceType,
									 	String  pathOrLib,
									 	String  pin)
					   throws NorriviaException{


		// Debugsichere Protokollierung
		String SFUNC = "#decodeWithCertificate"
		               + "NorriviaXML_ND( String, String, String )";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged( SFUNC );
		if ( DEBUG_ON )
			logger.entering();

		// ============================================================
		// Anfang Initialisierung

		String rcNr = "0";
		String rueckgabeTxt = "";
		String stackTxt = "";
		NorriviaCOALA coala = ( norriviaCOALA != null ) ? norriviaCOALA : new NorriviaCOALA();

		Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();
		if ( DEBUG_ON )
			logger.finest( "building THeader" );
		Norrivia_THeader th = new Norrivia_THeader();
		String uebergXML = NorriviaXML_cryptedND;

		String datenTeil = "";

		// Anfang Initialisierung
		// ============================================================

		try {

			// --- Rc initialisieren
			rcHeader.setRueckgabecode ( "0" );
			rcHeader.setRueckgabetext ( "" );
			rcHeader.setStackcode     ( "" );
			rcHeader.setStacktext     ( "" );

			// Return code 0 is set first, so a run without errors returns code 0 and empty texts.
			th.setRc(rcHeader);
			th.setTHeader(uebergXML);

			if ( DEBUG_ON )
				logger.finest( "done, building NHeader" );
			Norrivia_NHeader nh = new Norrivia_NHeader( NorriviaXML_cryptedND );

			if ( DEBUG_ON )
				logger.finest( "done, checking NHeader" );

			// Test nur auf 1 Nutzdatenblock
			int i = 0;
			int zaehl = 0;
			// Counts the exact text "<Nutzdatenblock>", so a start tag with attributes is not
			// found. Searching from i+1 skips the tag just found. For example, two blocks give
			// zaehl 2 and error 01011003, and none gives 01011002.
			i = uebergXML.indexOf("<Nutzdatenblock>",i);

			while( i != -1 ){
			  zaehl++;
			  i = uebergXML.indexOf("<Nutzdatenblock>",i+1);
			} // while()

			if ( zaehl == 0 )
				throw new NorriviaException(  "decodeWithCertificate(): Aufbau der XML-Struktur fehlerhaft " +
							                 "- kein Nutzdatenblock vorhanden.", "01011002");
			if ( zaehl > 1 )
				throw new NorriviaException(  "decodeWithCertificate(): Diese Methode unterstützt keine Sammellieferungen.",
							                "01011003");

			if ( DEBUG_ON )
				logger.finest( "done, decrypt Nutzdaten" );
			String ndString_cry = NorriviaXMLWorker.tag2tagBetween( uebergXML, "Nutzdaten" );
			String ndString_uncry = "";

			
			// Empty Nutzdaten skip decoding, and no device is opened. The result then holds an
			// empty Nutzdaten element.
			if ( ! ndString_cry.equalsIgnoreCase( "" ) ) {

				// Decodieren, bearbeiten
	            byte[] verSchl = ndString_cry.getBytes( coala.getEncoding() );

	            // Base 64 -> normale Bytes
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            // Base64 text becomes raw bytes, read in 1024-byte chunks until read returns -1.
	            InputStream is = new Base64InputStream( new ByteArrayInputStream( verSchl ) );
	            byte[] buffer = new byte[1024];
	            int bytes = is.read(buffer);
	            while (bytes > 0) {
	              baos.write(buffer, 0, bytes);
	              bytes = is.read(buffer);
	            }
	            is.close();
	            baos.flush();
	            baos.close();
	            verSchl = baos.toByteArray();

		        SecurityDevice securityDevice;
		        TokenParamSpec tokenParamSpec = null;

	            securityDevice = SecurityDeviceFactory.openSecurityDevice( deviceType );

	            tokenParamSpec = new TokenParamSpec( pathOrLib );

	            // Token initialisieren
	            securityDevice.init( tokenParamSpec );
	            // Decryption gets the Base64-decoded bytes. The decrypted bytes must be gzip data,
	            // or GZIPInputStream throws IOException, which is reported as 01011001.
	            byte[] ndByte_uncry = securityDevice.decrypt( verSchl, pin );

				// Dann Dekomprimieren (gzip)
				// normale Bytes -> dekomprimierte Bytes
				baos = new ByteArrayOutputStream();
				is = new GZIPInputStream( new ByteArrayInputStream( ndByte_uncry ) );
				bytes = is.read(buffer);
				while (bytes > 0) {
					baos.write(buffer, 0, bytes);
					bytes = is.read(buffer);
				}
				is.close();
				baos.flush();
				baos.close();
				ndByte_uncry = baos.toByteArray();

				ndString_uncry = new String( ndByte_uncry, coala.getEncoding() );

				if ( DEBUG_ON ) {
					logger.finest( "### Entschluesselter ND-Teil: " + ndString_uncry );
					logger.finest( "### Länge: " + ndString_uncry.length() );
				}
			} else { // if ndString_cry gefuellt
				ndString_uncry = "";
			} // else

			if ( DEBUG_ON )
				logger.finest( "done, building DatenTeil..." );
			datenTeil = Norrivia_XMLStruktur.builtNorriviaDatenTeil( nh, "<Nutzdaten>" + ndString_uncry + "</Nutzdaten>" );

		} catch ( NorriviaException e ) {

			// The code of an NorriviaException is kept as thrown. Any other exception gets 01011001
			// below.
			rcNr = e.getFehlerNr();

			handleException( e, logger, rcNr );

			rueckgabeTxt = "Fehler beim Entschlüsseln der Nutzdaten aufgetreten.";
			stackTxt = "decodeNorriviaXML_ND(): " + e.getMessage();
		} catch ( Exception ex ) {

			rcNr = "01011001";

			handleException( ex, logger, rcNr );

			rueckgabeTxt = "Fehler beim Entschlüsseln der Nutzdaten aufgetreten.";
			stackTxt = "decodeNorriviaXML_ND(): Allgemeiner Fehler bei der Entschlüsselung oder Entkomprimierung:" + ex.getMessage();
		} // catch

		if ( DEBUG_ON ) { logger.finest( "done, setting Status..." ); }
		if ( DEBUG_ON ) { logger.finest( "done, setting Rc..." ); }

		// rcNr stays the literal "0" unless a catch replaced it, so the return code is overwritten
		// only after an error.
		if ( rcNr != "0" ) {
			rcHeader.setRueckgabecode ( rcNr          );
			rcHeader.setStackcode ( rcNr          );

			if ( rueckgabeTxt.equals( "" ) ) rueckgabeTxt = stackTxt;
			rcHeader.setRueckgabetext ( rueckgabeTxt  );
			rcHeader.setStacktext     ( stackTxt      );

			th.setRc(rcHeader);
		}

		if ( DEBUG_ON ) { logger.finest( "done, rebuilding NorriviaXML..." ); }
		// After an error datenTeil is still empty and becomes an empty DatenTeil element.
		if ( datenTeil.equals("") ) {
			datenTeil = "<DatenTeil></DatenTeil>";
		}
		String rc = Norrivia_XMLStruktur.builtNorriviaXML( th, datenTeil );
		rc = coala.getXmlEncoding() + rc;

		if ( NorriviaCOALA.m_DEBUG_ON ) {
			logger.finest( "all done Rc-XML:\r\n" + rc );
			logger.exiting();
		} // if( Level: FEIN / FINE )
		return( rc );

	} // decodeWithCertificate()

	/**
	 * A non-empty code becomes the prefix "Error: <code>, ", for example "02002003" gives "Error:
	 * 02002003, ". Null or empty gives no prefix.
	 */
	private void handleException(Throwable e, CoalaLogger logger, String errorCode){
		
		if (errorCode == null || "".equals(errorCode)) {
			errorCode = "";
		} else {
			errorCode = new StringBuffer("Error: ")
							.append(errorCode)
							.append(", ")
							.toString();
		}
		
		CoalaExceptionHandler handler = new CoalaExceptionHandler();
		handler.logError( logger, errorCode, e);
		
	} // handleException(Throwable, CoalaLogger, String)

} // NorriviaCOALASig
