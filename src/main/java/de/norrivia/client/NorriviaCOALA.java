/*
 * Prepares, validates, encrypts, sends and decrypts XML records for a remote service, with each
 * public operation returning a rebuilt XML string whose header carries a return code. The usual
 * sequence is importIni to read coala.config and the import file, then makeNorriviaXML to build a
 * record, validateNorriviaXML to check it against schemas, makeSendXML to encrypt it,
 * transferSendXML to post it to the URL list set by setConnect, and readTransferXML to decode the
 * answer. makeSendXML and readTransferXML share the Coding held in m_norriviaCry, so both must run
 * on the same instance and in that order. The debug flag, home directory, config path, timeout and
 * encoding are static, so a change made through one instance affects every instance. Most
 * operations write a result code to [Info] Status in the config file through setStatusmeldung.
 */
package de.norrivia.client;

import de.norrivia.basis.util.coding.CodingDef;
import de.norrivia.basis.util.coding.CodingEnv;
import de.norrivia.basis.util.coding.CodingException;
import de.norrivia.basis.util.coding.client.Coding;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.clientlib.NorriviaCom;
import de.norrivia.clientlib.NorriviaFactory;
import de.norrivia.clientlib.internal.RequestHandler;
import de.norrivia.util.data.FileAccess;
import de.norrivia.util.intern.CoalaExceptionHandler;
import de.norrivia.util.intern.Norrivia_XMLStruktur;
import de.norrivia.util.intern.SecurityProviderWorkaround;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_ReturnCode;
import de.norrivia.util.xml.Norrivia_THeader;
import de.norrivia.util.xml.XML_StringBearbeitung;

import iaik.security.provider.IAIK;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.Vector;

/**
 * Client for Norrivia records: it builds the XML, encrypts and sends it, and decrypts answers. Most
 * operations write a result code to [Info] Status in the config file. The debug flag, config path,
 * home directory and timeout are static and shared by all instances.
 */
public class NorriviaCOALA {

  // Attributes
  private static final String[] m_eURL_echt = {"http://203.0.113.2:80/Norrivia2/EMS",
                                               "http://203.0.113.3:80/Norrivia2/EMS",
                                               "http://203.0.113.58:80/Norrivia2/EMS",
                                               "http://203.0.113.59:80/Norrivia2/EMS",
                                               };
  /**
   * Each named target below is a one-element URL list that setConnect can pick by name, while
   * m_eURL_echt holds four entries and is the fallback for unknown names.
   */
  private static final String[] m_eURL_joe = {"http://172.24.249.5:80/Norrivia2/EMS"};
  private static final String[] m_eURL_beanta31 = {"http://172.24.10.70:80/Norrivia2/EMS"};
  private static final String[] m_eURL_solaris = {"http://172.24.10.79:80/Norrivia2/EMS"};
  private static final String[] m_eURL_by1 = {"http://203.0.113.2:80/Norrivia2/EMS"};
  private static final String[] m_eURL_by2 = {"http://203.0.113.3:80/Norrivia2/EMS"};
  private static final String[] m_eURL_nrw1 = {"http://203.0.113.58:80/Norrivia2/EMS"};
  private static final String[] m_eURL_nrw2 = {"http://203.0.113.59:80/Norrivia2/EMS"};
  private static final String[] m_eURL_nrw_ref = {"http://172.19.254.2:80/Norrivia2/EMS"};
  private static final String[] m_eURL_TESTA_DD1 = {"http://192.168.249.248:80/Norrivia2/EMS"};
  private static final String[] m_eURL_TESTA_DD2 = {"http://192.168.249.249:80/Norrivia2/EMS"};
  private static final String[] m_eURL_TESTA_BY  = {"http://192.168.251.201:80/Norrivia2/EMS"};
  /**
   * Per-instance URL list, starting as the four-entry default. setConnect replaces it, and
   * transferSendXML hands it to Env before sending.
   */
  private String[] m_eURL = m_eURL_echt;
  /**
   * Final but assigned in the static initializer from the file.separator system property, so it is
   * set before any constructor runs.
   */
  public static final String FILESEP;
  public static final String XML_ENC = "ISO-8859-1";
  /**
   * Fixed declaration prepended by validateNorriviaXML, makeSendXML, transferSendXML,
   * readTransferXML and decodeNorriviaXML_ND. Unlike getXmlEncoding, it does not follow
   * setEncoding.
   */
  private static final String XMLENCODE = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
  /**
   * Constant true, so resetStatusEintrag depends only on m_DEBUG_ON.
   */
  private static final boolean STATUSEINTRAG = true;
  // Zeichensatz aller Instanzen (NorriviaSig legt eigene Instanzen an)
  private static String m_encoding = XML_ENC;
  /**
   * Always ends with a file separator when set by the static initializer. setHomeDir stores the
   * caller's string as given.
   */
  private static String HOMEDIR;
  /**
   * Kept as a string, "20000" by default from the static initializer. setConnectTimeout replaces
   * it without any check.
   */
  public static String m_MILLISECTIMEOUT;
  /**
   * Static, so importIni or setDebug on any instance switches logging for all instances at once.
   */
  public static boolean m_DEBUG_ON;
  /**
   * Path of coala.config. It is read by importIni and readConnect, and every status write goes to
   * it.
   */
  public static String m_CONFIGDATEI;
  /**
   * Filled by importIni from [Data] PATH, even when that value turns out to be empty.
   */
  public String m_externPath = "";
  /**
   * Assigned in transferSendXML from NorriviaFactory on each send.
   */
  private NorriviaCom m_norriviaCom;
  /**
   * Null until makeSendXML runs. readTransferXML and makeCoding both rely on it, so they only work
   * after a send on the same instance.
   */
  private Coding m_norriviaCry;
  /**
   * Captures System.out when the instance is created. setSystemOutToFile uses it to restore the
   * console after a failed redirect and to send the reset event.
   */
  private PrintStream m_sysout = System.out;
  /**
   * False by default. importIni applies [Info] DEBUG_FILE only when this is true and debug is on.
   */
  private boolean readDebugFileInfos;
  
  private static CoalaLogger classLogger;
  
  /**
   * Fetches the shared class logger once and keeps it in the static field. Every method clones
   * classLogger, so this must have run first; the constructor and setSecProvider call it, and the
   * other instance methods rely on the constructor having done so.
   */
  private static void initClassLogger() {
    
    try {
      if (classLogger == null) {
      
        CoalaLogManager logManager = CoalaLogManager.getLogManager();
        classLogger = (CoalaLogger)logManager.getClassLogger(CoalaLogger.class.getName(), NorriviaCOALA.class.getName());
      }
    }
    catch (RuntimeException e) {
      // The exception is rethrown after printing, so a missing logger configuration stops
      // construction instead of leaving classLogger null.
      System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. Check Logger.properties and coala.config");
      e.printStackTrace();
      throw e;  
    }
  }
  
  // Constructors
  public NorriviaCOALA() throws NorriviaException {
    
    final String SFUNC = "#NorriviaCOALA(Constructor)";
    // Must come before the clone below, because classLogger is null until initialised.
    initClassLogger();
    // Each call works on a clone, so setting the function name does not change the shared logger
    // used by other methods.
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if(m_DEBUG_ON) {
      logger.entering();
      logger.info(NorriviaCOALAAlg.getM_COALAVERSION());
    }

    try { // IAIK-Provider hinzufuegen
      // Registers the IAIK provider. A CodingException is logged and rethrown as NorriviaException
      // with code 01009002, so no instance exists if the provider cannot be added.
      CodingDef.addProviderIAIK(m_DEBUG_ON);
    }
    catch( CodingException ce ) {
      handleException( ce, logger, "01009002");
      throw new NorriviaException(
          "CodingDef.addProviderIAIK(): " +
          ce.getMessage(),
          "01009002"
        );
    }
    if(m_DEBUG_ON) logger.exiting();
  }

  public static String getM_COALAVERSION() {
    // Every version string in this class, including the one placed in headers, comes from
    // NorriviaCOALAAlg.
    return NorriviaCOALAAlg.getM_COALAVERSION();
  }

  public String getM_externPath() {
    return m_externPath;
  }

  public String getM_XMLENCODE() {
    // Always returns the ISO-8859-1 declaration, whatever setEncoding has set.
    return XMLENCODE;
  }

  public String getEncoding() {
    return m_encoding;
  }

  public void setEncoding(String encoding) {
    m_encoding = encoding;
  }

  /**
   * XML-Deklaration mit dem Zeichensatz von getEncoding().
   */
  public String getXmlEncoding() {
    // Built from the static encoding. For example, after setEncoding("UTF-8") this returns the
    // declaration with encoding="UTF-8".
    return "<?xml version=\"1.0\" encoding=\"" + m_encoding + "\"?>";
  }

  /**
   * Verschluesselt einen Wert mit dem Coding der Sitzung, wie makeSendXML Datenlieferant und
   * Transportschluessel verschluesselt.
   */
  public String makeCoding(String uncoded) throws NorriviaException {
    try {
      // Uses the Coding created by the last makeSendXML. If none exists yet, the resulting
      // NullPointerException is caught below and reported as 01009001. ISO-8859-1 maps each byte
      // to one character, so the encoded bytes survive the round trip through a String.
      return new String(m_norriviaCry.encode(uncoded.getBytes("ISO-8859-1")), "ISO-8859-1");
    }
    catch (Exception ex) {
      throw new NorriviaException("makeCoding(): Fehler bei der Verschlüsselung: " + ex, "01009001");
    }
  }

  public static String getM_HOMEDIR() {
    return HOMEDIR;
  }
  
  /**
   * Writes 00000000 to the status only when debug is on. Otherwise the previous status stays until
   * the operation writes its own.
   */
  private void resetStatusEintrag() {
    final String SFUNC = "#resetStatusEintrag";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged(SFUNC);
    
    if( m_DEBUG_ON && STATUSEINTRAG ) {
      logger.entering();
      setStatusmeldung(logger,"00000000");
      if(m_DEBUG_ON) logger.exiting();
    }
  }

  /**
   * Reads the config in a fixed order (debug flag, optional debug file, connect target, import
   * flag, import path) and returns the whole import file as a string. It writes 01001000 on
   * success and the error code on failure.
   */
  public String importIni() throws NorriviaException {
    final String SFUNC = "#importIni()";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if(m_DEBUG_ON) logger.entering();
    // Runs before the config is read, so it uses the debug flag left by an earlier call or
    // setDebug.
    resetStatusEintrag();
    String impDateiInhalt = "";
    String impDateiPfad = "";
    String imp = "No";
    try {
      // A missing config file throws 01001002 here. The NorriviaException catch below logs it and
      // writes that code to the status.
      File coalacon = new File(m_CONFIGDATEI);

      if( !coalacon.exists() ) {
        if( m_DEBUG_ON ) logger.severe("keine ConfigDatei "+m_CONFIGDATEI+" gefunden!");
        throw new NorriviaException(
            "importIni(): keine COALA.config - " + m_CONFIGDATEI + " - gefunden",
            "01001002"
          );
      }
      
      // Any value other than "true" in any letter case turns debug off, including the empty
      // default when DEBUG is absent. Because the flag is static, this applies to every instance.
      String debug = FileAccess.getIniValue("Info", "DEBUG", "", m_CONFIGDATEI);
      if( "true".equalsIgnoreCase(debug) ) {
        setDebug(true);
        if( m_DEBUG_ON ) logger.info("Debug = on");
      }
      else {
        setDebug(false);
      }
      
      // Only takes effect if setReadDebugFileInfos(true) was called before importIni and the
      // config just turned debug on.
      if( readDebugFileInfos && m_DEBUG_ON ) {
        String debugFile = FileAccess.getIniValue("Info", "DEBUG_FILE", "", m_CONFIGDATEI);
        if( "".equals(debugFile) || debugFile == null ) {
          if( m_DEBUG_ON ) logger.info("No Debug-file set, setting output to console...");
          // An empty DEBUG_FILE sends output back to the console. A named file is resolved against
          // HOMEDIR, since the directory argument is empty, and opened for appending.
          setSystemOutToFile(false, "", "", false);
        }
        else {
          
          if( m_DEBUG_ON ) logger.info("Debug-file = "+debugFile);
          setSystemOutToFile( true, debugFile, "", true);
        }
      }
      
      if( m_DEBUG_ON ) logger.finest("reading Connect-Infos...");
      // readConnect swallows its own errors. An absent CONNECT key yields "", which setConnect
      // maps to the default four-entry list.
      readConnect();
      // IMPORT only changes the debug log text here; the file is read whatever its value.
      imp = FileAccess.getIniValue("Data", "IMPORT", "No", m_CONFIGDATEI);
      if( m_DEBUG_ON ) {
        if( imp.equalsIgnoreCase("YES") ) logger.finest("got [Import]-Section: YES");
        else logger.finest("[Import]-Section: NOT YES");
      }
      
      if (m_DEBUG_ON) {
        logger.finest("reading [PATH]-Section...");
      }
      
      impDateiPfad = FileAccess.getIniValue("Data", "PATH", "", m_CONFIGDATEI);
      // Stored before the emptiness check, so m_externPath is "" after a failed call with no PATH.
      this.m_externPath = impDateiPfad;
      
      if( impDateiPfad.equalsIgnoreCase("") ) {
        // The status is written here and again with the same code by the NorriviaException catch.
        FileAccess.setIniValue("Info", "Status", "01001004", m_CONFIGDATEI);
        logger.severe("Error 01001004: Import-Datei nicht angegeben");
        throw new NorriviaException(
            "importIni(): Import-Datei nicht angegeben",
            "01001004"
          );
      }
      else {
        if( m_DEBUG_ON ) logger.finest("got Path, try to read file:"+impDateiPfad);
        // Reads the whole file into memory, so a very large import file is held in full.
        impDateiInhalt = FileAccess.readFileToString2(impDateiPfad);
        if( m_DEBUG_ON ) logger.finest(impDateiPfad + " read...");
      }
      
      if( m_DEBUG_ON ) logger.finest("searching NutzdatenHeader...");
      // Only the literal closing tag text is searched for, with no XML parsing. For example, a
      // file ending without "</NutzdatenHeader>" gives index -1 and code 07001001.
      int index = impDateiInhalt.indexOf("</NutzdatenHeader>");
      if( index == -1 ) {
        FileAccess.setIniValue("Info", "Status", "07001001", m_CONFIGDATEI);
        if(m_DEBUG_ON) {
          logger.severe("Error: 07001001: Fehlerhafte XML-Struktur: NutzdatenHeader fehlt");
        }
        throw new NorriviaException(
            "importIni(): Fehlerhafte XML-Struktur: NutzdatenHeader fehlt",
            "07001001"
          );
      }
      if( m_DEBUG_ON ) logger.finest("Ok, NutzdatenHeader found...");
    }
    catch( NorriviaException ee ) {
      // An NorriviaException keeps its own code for the log, the status and the rethrow.
      String fehlerNr = ee.getFehlerNr();
      handleException(ee, logger, fehlerNr );
      setStatusmeldung(logger,fehlerNr);
      throw ee;
    }
    catch( Exception e ) {
      // Any other exception, such as an I/O error reading the import file, becomes 01001001, with
      // the original message passed as the third constructor argument.
      handleException(e, logger, "01001001");
      try {
        FileAccess.setIniValue("Info", "Status", "01001001", m_CONFIGDATEI);
      }
      catch(Exception ee) {
        // A failure to write the status is logged and does not replace the 01001001 exception
        // thrown next.
        handleException(e, logger, "01001001");
      }
      throw new NorriviaException(
          "Datei konnte nicht importiert werden.",
          "01001001",
          e.getMessage()
        );
    }
    // Reached only when no exception was thrown, so 01001000 marks a complete import.
    setStatusmeldung(logger, "01001000");
    if( m_DEBUG_ON ) {
      logger.finest("OK, no Exception, #importIni() successfully completed...");
      logger.exiting();
    }
    return impDateiInhalt;
  }

  /**
   * Names are compared ignoring case. Unknown names and the empty string fall back to m_eURL_echt,
   * and "TESTA" and "by_testa" select the same list.
   */
  public void setConnect(String connect) {
    final String SFUNC = "#setConnect( String )";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if( m_DEBUG_ON ) logger.entering();

    if( connect == null && m_DEBUG_ON ) {
      
      logger.severe("Fatal Error: Connect String null, check coala.config, NullPointerException will follow...");
    }
    
    // Eine URL (z.B. aus coala.config [Info] CONNECT) ist die ganze URL-Liste.
    if( connect.regionMatches(true, 0, "http", 0, 4) ) {
      m_eURL = new String[] { connect };
    }
    else if( connect.equalsIgnoreCase("joe") ) {
      m_eURL = m_eURL_joe;
    }
    else if( connect.equalsIgnoreCase("bta31") ) {
      m_eURL = m_eURL_beanta31;
    }
    else if( connect.equalsIgnoreCase("solaris") ) {
      m_eURL = m_eURL_solaris;
    }
    else if( connect.equalsIgnoreCase("by1") ) {
      m_eURL = m_eURL_by1;
    }
    else if( connect.equalsIgnoreCase("by2") ) {
      m_eURL = m_eURL_by2;
    }
    else if( connect.equalsIgnoreCase("nrw1") ) {
      m_eURL = m_eURL_nrw1;
    }
    else if( connect.equalsIgnoreCase("nrw2") ) {
      m_eURL = m_eURL_nrw2;
    }
    else if( connect.equalsIgnoreCase("nrw_ref") ) {
      m_eURL = m_eURL_nrw_ref;
    }
    else if( connect.equalsIgnoreCase("TESTA") ) {
      m_eURL = m_eURL_TESTA_BY;
    }
    else if( connect.equalsIgnoreCase("by_testa") ) {
      m_eURL = m_eURL_TESTA_BY;
    }
    else if( connect.equalsIgnoreCase("nrw_testa1") ) {
      m_eURL = m_eURL_TESTA_DD1;
    }
    else if( connect.equalsIgnoreCase("nrw_testa2") ) {
      m_eURL = m_eURL_TESTA_DD2;
    }
    else {
      m_eURL = m_eURL_echt;
    }
    if( m_DEBUG_ON ) {
      // Logs each URL with its index, for example "URL0:" followed by the first entry.
      for(int i=0; i<m_eURL.length; i++) {
        logger.info("URL"+i+":"+m_eURL[i]);
      }
      logger.exiting();
    }
    
  }

  public void setDebug(boolean debugOn) {
    final String SFUNC = "setDebug";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    // Set before logging, so the entry and exit messages below follow the new value.
    m_DEBUG_ON = debugOn;
    
    if( m_DEBUG_ON ) logger.enteringFinest();
    
    if( m_DEBUG_ON ) {
      
      // When debug is switched on and the shared logger has no console handler, default handlers
      // are added so that the debug output has somewhere to go.
      if( classLogger.getSysConsoleHandler() == null ) {
      
        CoalaLogManager logManager = CoalaLogManager.getLogManager();
        logManager.addDefaultHandlers();
        logger.warning("no Handlers found, default Handlers added");
      }
      else {
        logger.finest("nothing to do, Handlers found");  
      }
    }
    
    if( m_DEBUG_ON ) logger.exitingFinest();
  }

  public void setHomeDir(String homeDirectory) {
    // Also recomputes the config path by plain concatenation. For example, "/opt/coala/" gives
    // "/opt/coala/coala.config", and "/opt/coala" gives "/opt/coalacoala.config".
    HOMEDIR = homeDirectory;
    m_CONFIGDATEI = HOMEDIR + "coala.config";
  }

  public void setConnectTimeout(String millisec) {
    // Stored as given, with no numeric check.
    m_MILLISECTIMEOUT = millisec;
  }

  /**
   * Returns 0 when the redirect or console reset succeeds and 1 when an exception occurs.
   */
  public int setSystemOutToFile(boolean dateiausgabe, String dateiName, String dateiVerzeichnis, boolean append) {
    final String SFUNC = "#setSystemOutToFile( 4 )";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    int rc = 0;
    String logDat = "";
  
    if( m_DEBUG_ON ) logger.entering();
    try {
      if( dateiausgabe == true ) {
        
        // A null or empty directory means the file sits in HOMEDIR. Otherwise a separator is added
        // when missing; for example, "logs" and "d.txt" give "logs" plus FILESEP plus "d.txt".
        if((dateiVerzeichnis == null) || dateiVerzeichnis.equals("")) {
          
          logDat = HOMEDIR + dateiName;
        }
        else {
          
          if(dateiVerzeichnis.endsWith(FILESEP) == false) {
            
            dateiVerzeichnis += FILESEP;
          }

          logDat = dateiVerzeichnis + dateiName;
        }
        
        if( m_DEBUG_ON ) logger.finest("try to redirekt sysout to file: "+ logDat);
        
        // The append flag decides whether an existing debug file is extended or truncated.
        FileOutputStream fos = new FileOutputStream(logDat, append) ;
        PrintStream ps = new PrintStream(fos);
        // Standard output and standard error both go to the same file stream.
        System.setOut(ps);
        System.setErr(ps);
        
        CoalaLogManager manager = CoalaLogManager.getLogManager();
        // The log manager is told about the new stream through a property event. The property name
        // must match the one the manager listens for.
        PropertyChangeEvent e = new PropertyChangeEvent(this.getClass().getName(), "OUTPUTSTREAM_PROPERTY", "forceUpdate", ps);
        manager.firePropertyChanged( e );
        
        if( m_DEBUG_ON ) logger.finest("redirekt of sysout successful: ");
      }// end-if
      else {
        // default system.out
        if( m_DEBUG_ON ) logger.finest("redirekt sysout to console: ");
        // The console branch does not call System.setOut. It only fires the reset event with the
        // stream captured at construction.
        CoalaLogManager manager = CoalaLogManager.getLogManager();
        PropertyChangeEvent e = new PropertyChangeEvent(this.getClass().getName(), "RESET_OUTPUTSTREAM_PROPERTY", "forceUpdate", m_sysout);
        manager.firePropertyChanged( e );        
      }
    }
    catch (Exception e) {
      
      rc = 1;
      // Restores the stream captured at construction and records the failure in the return value.
      System.setOut(m_sysout);
      handleException(e, logger, "Umleitung von Loggerausgaben schlug fehl...");
    }

    return rc;
  }

  public CodingEnv makeTransportKey(
    String name,
    String email,
    String producerId,
    String producerVersion,
    String locality,
    String country
  ) throws NorriviaException {
    final String SFUNC = "#makeTransportKey(6)";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if(m_DEBUG_ON) logger.entering();
    
    CodingEnv env = null;
    try {
      // Any exception from CodingEnv becomes NorriviaException 01012001. Unlike the other
      // operations, this method writes no status entry.
      env = new CodingEnv(
        name, email, producerId, producerVersion, locality, country
      );
    }
    catch( Exception e ) {
      throw new NorriviaException(e, "01012001");
    }
    if(m_DEBUG_ON) logger.exiting();
    return env;
  }


  /**
   * Inserts the IAIK security provider at the given position.
   */
  public static void setSecProvider(int position) {
    final String SFUNC = "#setSecProvider( int )";
    initClassLogger();
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if( m_DEBUG_ON ) logger.entering();
    
    IAIK iaikProvider = new IAIK();
    // Security.insertProviderAt counts positions from 1 and returns -1 when the provider is
    // already installed. The returned value is not checked here.
    Security.insertProviderAt(iaikProvider,position);
    
    if( m_DEBUG_ON ) logger.exiting();
  }

  public String makeNorriviaXML(String datenTeil, Norrivia_THeader theader) throws NorriviaException {
    String returnXML = "";
    final String SFUNC = "#makeNorriviaXML(String, Norrivia_THeader)";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    try {
      if( m_DEBUG_ON ) {
        logger.entering();
        printSystemPropertyDocumentBuilderFactory(logger);
        logger.finest("try to construct DatenTeil...");
      }
      // Cuts out the DatenTeil element, strips its schema declarations and keeps only the inner
      // content. The content is then rewrapped in a bare DatenTeil tag at the builtNorriviaXML
      // call below.
      String dt_ex = NorriviaXMLWorker.tag2tag(datenTeil, "DatenTeil");
      dt_ex = NorriviaXMLWorker.cutDTDSchema(dt_ex);
      dt_ex = NorriviaXMLWorker.tag2tagBetween(dt_ex, "DatenTeil");
      
      if( m_DEBUG_ON ) logger.finest("done, try to build NorriviaDatensatz...");
      Norrivia_XMLStruktur ew = new Norrivia_XMLStruktur();
      returnXML = Norrivia_XMLStruktur.builtNorriviaXML(theader, "<DatenTeil>" + dt_ex + "</DatenTeil>");
      if( m_DEBUG_ON ) logger.finest("NorriviaDatensatz built");
    }
    catch( Exception x ) {
      // Any failure in extraction or building is reported as 01006001, both in the status and in
      // the thrown exception.
      handleException(x, logger, "01006001");
      setStatusmeldung(logger, "01006001");
      throw new NorriviaException( 
          "makeNorriviaXML(): " +
          "Norrivia-XML-Satz konnte nicht aufgebaut werden.",
          "01006001",
          x.getMessage()
        );
    }

    if( m_DEBUG_ON ) logger.finest("done...");
    
    // Written only after a successful build.
    setStatusmeldung(logger, "01006000");
    if(m_DEBUG_ON) logger.finest("RC-XML:\r\n" + returnXML);

    return returnXML;
  }
  
  /**
   * Turns a code into the prefix "Error: code, ". For example, "01006001" gives "Error: 01006001,
   * ", while null or "" gives no prefix before the exception is logged.
   */
  private void handleException(Throwable e, CoalaLogger logger, String errorCode ) {
    
          
    if( errorCode != null && ( errorCode.equals("") == false ) ) {
      
      errorCode = "Error: " + errorCode + ", ";  
    }
    else {
      
      errorCode = "";
    }
    
    CoalaExceptionHandler handler = new CoalaExceptionHandler();
    handler.logError( logger, errorCode, e );
  }

  public String makeNorriviaXML(
    String datenTeil,
    String verfahrenTH,
    String datenArtTH,
    String vorgangTH,
    String testmerkerTH,
    String herstellerIdTH,
    String datenLieferantTH,
    String transportSchlTH
  ) throws NorriviaException {
    String returnXML = "";
    final String SFUNC = "makeNorriviaXML(8)";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if( m_DEBUG_ON ) logger.entering();
    
    try {
      if( m_DEBUG_ON ) {
        printSystemPropertyDocumentBuilderFactory(logger);
        logger.finest("try to construct THeader...");
      }
      // Builds a fresh header from the string arguments instead of parsing one from datenTeil.
      Norrivia_THeader th = new Norrivia_THeader();
      if( m_DEBUG_ON ) logger.finest("done, filling THeader...");
      th.setVerfahren(verfahrenTH);
      th.setDatenart(datenArtTH);
      th.setVorgang(vorgangTH);

      // The known test markers are compared after trimming and stored without spaces. "", "0" and
      // "000000000" all become "0", and any other value is stored untrimmed; for example, "
      // 700000001 " becomes "700000001", while " 12" stays " 12".
      if(testmerkerTH.trim().equalsIgnoreCase("700000004")) {
        
        th.setTestmerker("700000004");
      }
      else if(testmerkerTH.trim().equalsIgnoreCase("700000001")) {
        
        th.setTestmerker("700000001");
      }
      else if(testmerkerTH.trim().equalsIgnoreCase("300000001")) {
        
        th.setTestmerker("300000001");
      }
      else if(
        testmerkerTH.trim().equalsIgnoreCase("")
        || testmerkerTH.trim().equalsIgnoreCase("0")
        || testmerkerTH.trim().equalsIgnoreCase("000000000")
      ) {
        
        th.setTestmerker("0");
      }
      else {
        
        th.setTestmerker(testmerkerTH);
      }
      
      th.setHerstellerid(herstellerIdTH);
      th.setDatenlieferant(datenLieferantTH);
      th.setTransportschluessel(transportSchlTH);
      // The client version is always set from NorriviaCOALAAlg, whatever the caller supplied.
      th.setVersionclient(NorriviaCOALAAlg.getM_COALAVERSION());
      
      if( m_DEBUG_ON ) logger.finest("done, try to construct Datenteil...");
      if( m_DEBUG_ON ) logger.finest("xml = \r\n"+datenTeil);
      
      XML_StringBearbeitung strB = new XML_StringBearbeitung(datenTeil);
      Vector datenteil = null;
      
      try {
        // A parse failure is logged and thrown as 01006003, which then passes through the
        // NorriviaException catch below.
        datenteil = strB.getTagArray("DatenTeil", false, false);
      }
      catch( Exception e) {
        handleException(e, logger, "01006003");
        throw new NorriviaException(
          "makeNorriviaXML(): " +
          "kein DatenTeil enthalten.",
          "01006003"
        );
      }
      // Exactly one DatenTeil is accepted, and both violations use 01006002. The catch below
      // rethrows that exception unchanged but writes 01006001 to the status, so the status and the
      // exception code differ.
      if( datenteil.size() > 1 ) {
        throw new NorriviaException(
          "makeNorriviaXML(): " +
          "Es darf nur ein DatenTeil im NorriviaXML enthalten sein.",
          "01006002"
        );
      }
      if( datenteil.size() == 0 ) {
        throw new NorriviaException(
          "makeNorriviaXML(): " +
          "Es muss ein DatenTeil im NorriviaXML enthalten sein.",
          "01006002"
        );
      }

      if( m_DEBUG_ON ) logger.finest("done, try to build NorriviaXML-Datensatz...");
      Norrivia_XMLStruktur ew = new Norrivia_XMLStruktur();
      // The first element is passed whole, including its DatenTeil tags, unlike the other
      // overload, which rewraps only the inner content.
      returnXML = Norrivia_XMLStruktur.builtNorriviaXML(th, (String)datenteil.get(0));
      
      if( m_DEBUG_ON ) logger.finest("done, XML = \n"+returnXML);
    }
    catch( NorriviaException ee ) {
      handleException(ee, logger, "01006001");
      setStatusmeldung(logger, "01006001");
      throw ee;
    }
    catch( Exception x ) {
      handleException(x, logger, "01006001");
      setStatusmeldung(logger, "01006001");
      NorriviaException norriviaException = new NorriviaException( 
          "makeNorriviaXML(): " +
          "Norrivia-XML-Satz konnte nicht aufgebaut werden.",
          "01006001",
          x.getMessage()
          
        );
      // Keeps the original exception as the cause, so its stack trace survives the wrapping.
      norriviaException.initCause(x);
      throw norriviaException;
    }

    setStatusmeldung(logger, "01006000");
    
    if( m_DEBUG_ON ) {
      logger.finest("RC-XML:\n " + returnXML);
      logger.exiting();
    }

    return returnXML;
  }
  
  private void setStatusmeldung(CoalaLogger logger, String errCode) {
    
    try {
      // Status write failures are swallowed and only logged as a warning in debug mode, so they
      // never stop an operation.
      FileAccess.setIniValue("Info", "Status", errCode, m_CONFIGDATEI);
    }
    catch(Exception e) {
      
      if( m_DEBUG_ON ) logger.warning("Error setting Status");
    }
  }

  /**
   * Only more than one Nutzdaten element is rejected here; none is not. The whole nutzdaten string
   * is passed to builtNorriviaDatenTeil.
   */
  public String makeNorriviaXML(Norrivia_THeader th, Norrivia_NHeader nh, String nutzdaten) throws NorriviaException {
    String returnXML = "";
    final String SFUNC = "makeNorriviaXML(Norrivia_THeader, Norrivia_NHeader, String )";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if( m_DEBUG_ON ) logger.entering();
    
    try {
      if( m_DEBUG_ON ) printSystemPropertyDocumentBuilderFactory(logger);
      if( m_DEBUG_ON ) logger.finest("try to construct THeader...");
      Norrivia_THeader theader = th;
      Norrivia_NHeader nheader = nh;
      // Returns the Nutzdaten element for the logging sequence. The element count below works on
      // the full nutzdaten string.
      String nz = NorriviaXMLWorker.tag2tag(nutzdaten, "Nutzdaten", 0);
      if( m_DEBUG_ON ) logger.finest("done, try to extract Nutzdaten...");
      
      XML_StringBearbeitung strB = new XML_StringBearbeitung(nutzdaten);
      Vector datenteil = null;
      if( m_DEBUG_ON ) logger.finest("done, try to construct Datenteil...");
      try {
        // A parse failure becomes 01006003, with the original exception kept as its cause.
        datenteil = strB.getTagArray("Nutzdaten", false, false);
      }
      catch( Exception e) {
        handleException(e, logger, "01006003");
        NorriviaException norriviaException = new NorriviaException(
          "makeNorriviaXML(): " +
          "keine Nutzdaten enthalten.",
          "01006003"
        );
        norriviaException.initCause(e);
        throw norriviaException;
      }
      // More than one Nutzdaten element gives 01006002. The status written by the catch below is
      // 01006001.
      if( datenteil.size() > 1 ) {
        throw new NorriviaException(
          "makeNorriviaXML(): " +
          "Es darf nur ein Nutzdaten enthalten sein.",
          "01006002"
        );
      }
      
      if( m_DEBUG_ON ) logger.finest("done, try to construct NorriviaXML-Datensatz...");
      Norrivia_XMLStruktur ew = new Norrivia_XMLStruktur();
      // The DatenTeil is built from the given NHeader and the full nutzdaten string, then wrapped
      // with the given THeader.
      returnXML = Norrivia_XMLStruktur.builtNorriviaXML(th, Norrivia_XMLStruktur.builtNorriviaDatenTeil(nh, nutzdaten));

      if( m_DEBUG_ON ) logger.finest("done, returnXML = \n"+returnXML);
    }
    catch( NorriviaException x ) {
      handleException(x, logger, "01006001");
      setStatusmeldung(logger, "01006001");
      // Rethrown unchanged, so its own code, such as 01006002 or 01006003, reaches the caller.
      throw x;
    }
    catch( Exception x ) {
      handleException(x, logger, "01006001");
      setStatusmeldung(logger, "01006001");
      NorriviaException norriviaException = new NorriviaException( 
          "makeNorriviaXML(): " +
          "Norrivia-XML-Satz konnte nicht aufgebaut werden.",
          "01006001",
          x.getMessage()
        );
      norriviaException.initCause(x);
      throw norriviaException;
    }

    setStatusmeldung(logger, "01006000");
    if(m_DEBUG_ON) {
      logger.finest("RC-XML:\r\n" + returnXML );
      logger.exiting();
    }
    return returnXML;
  }


  /**
   * Returns an Norrivia XML whose header carries the result code and whose DatenTeil is empty.
   * Content errors do not throw. Codes: 01007006 for no DatenTeil, 01007007 for several, 01007003
   * for a NullPointerException, 01007002 otherwise.
   */
  public String validateNorriviaXML(String norriviaXML) throws NorriviaException {
    final String SFUNC = "validateNorriviaXML";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if( m_DEBUG_ON) {
      logger.entering();
      printSystemPropertyDocumentBuilderFactory(logger);
    }

    // "0" means no error so far. Each later check may overwrite the code, and only a code of "0"
    // lets schema validation run.
    String rcNr = "0";
    String rueckgabeTxt = "";
    String stackTxt = "";
    
    String uebergXML = norriviaXML;
    String schema_TH = "Norrivia";
    String schema_NH = "DatenTeil";
    String root_TH = "Norrivia";
    String root_NH = "DatenTeil";

    boolean val_TH = false;
    boolean val_NH = false;

    Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();
    // If parsing at the next line throws, this empty header is the one carried into the returned
    // XML.
    Norrivia_THeader th = new Norrivia_THeader();
    
    try {
      if( m_DEBUG_ON ) logger.finest("try to construct THeader...");
      th = new Norrivia_THeader(uebergXML);
      if( m_DEBUG_ON ) logger.finest("done, try to set RC's");
      rcHeader.setRueckgabecode("0");
      rcHeader.setRueckgabetext("");
      rcHeader.setStackcode("");
      rcHeader.setStacktext("");
      th.setRc(rcHeader);

      NorriviaXMLWorker xmlWork = new NorriviaXMLWorker();

      if( m_DEBUG_ON ) logger.finest("done, try to cut Schemata...");
      XML_StringBearbeitung sb = new XML_StringBearbeitung(uebergXML);

      if( m_DEBUG_ON ) logger.finest("done, try to cut getTags...");
      // An empty result gives 01007006 and more than one gives 01007007. Either one skips the
      // schema step below.
      Vector sb_NH = sb.getTagArray(root_NH, false, false);
      if( sb_NH.isEmpty() ) {
        rcNr = "01007006";
        rueckgabeTxt = "Ihre Eingabedatei ist nicht korrekt aufgebaut, bitte wenden sie sich an Ihren Softwarehersteller/Ersteller der Datei.";
        stackTxt = "Übergabe XML enthält keinen Datenteil.";
      }
      if( m_DEBUG_ON ) logger.finest("done, try to validate Datenteil...");
      if( sb_NH.size() > 1 ) {
        rcNr = "01007007";
        rueckgabeTxt = "Ihre Eingabedatei ist nicht korrekt aufgebaut, bitte wenden sie sich an Ihren Softwarehersteller/Ersteller der Datei.";
        stackTxt = "Übergabe XML enthält mehrere Datenteile.";
      }

      if( m_DEBUG_ON ) logger.finest("done, try to check RC...");
      if( rcNr.equals("0") ) {
        // The Norrivia element and the first DatenTeil are each stripped of schema declarations,
        // so the schema references inserted below replace whatever the input named.
        String ohneSchmema_TH = NorriviaXMLWorker.cutDTDSchema(NorriviaXMLWorker.tag2tag(uebergXML,root_TH));
        String ohneSchmema_NH = NorriviaXMLWorker.cutDTDSchema((String)sb_NH.firstElement());
        if( m_DEBUG_ON ) logger.finest("done, try to cut DTDSchema...");
        
        String Version_TH = th.getVersion().trim();
        // Schema names come from the header versions. For example, TH version "7" gives
        // "Norrivia_TH7.xsd", and NH version "10" gives "DatenTeil_NH10.xsd".
        schema_TH += "_TH" + Version_TH;
  
        if( m_DEBUG_ON ) logger.finest("done, try to get Theader for return...");
        // The NHeader is parsed from the full input, and its version picks the DatenTeil schema,
        // as in the example above.
        Norrivia_NHeader nh = new Norrivia_NHeader(uebergXML);
        rcHeader.setRueckgabecode("0");
        rcHeader.setRueckgabetext("");
        nh.setRc(rcHeader);
  
        if( m_DEBUG_ON ) logger.finest("done, try to put right Schemas...");
        String Version_NH = nh.getVersion().trim();
        schema_NH += "_NH" + Version_NH;
  
        // Inserts a reference to the version-specific schema into each part before validation.
        String norriviaMitSchema_TH = xmlWork.SchemaInXML(ohneSchmema_TH, root_TH, schema_TH);
        String norriviaMitSchema_NH = xmlWork.SchemaInXML(ohneSchmema_NH, root_NH, schema_NH);
  
        if( m_DEBUG_ON ) logger.finest("done, try to find Schemas...");
        // getResource returns null when a schema is missing. Here that result is only logged.
        ClassLoader cloader = this.getClass().getClassLoader();
        URL fileUrl_TH = cloader.getResource("" + schema_TH + ".xsd");
        if( m_DEBUG_ON ) logger.finest("Schema TransferHeader: " + fileUrl_TH);
        URL fileUrl_NH = cloader.getResource("" + schema_NH + ".xsd");
        if( m_DEBUG_ON ) logger.finest("Schema NutzdatenHeader: " + fileUrl_NH);
        
        if( m_DEBUG_ON ) logger.finest("done, try to construct clean NorriviaXML...");
        String validateXML_TH = NorriviaXMLWorker.tag2tag(norriviaMitSchema_TH, root_TH);
        String validateXML_NH = NorriviaXMLWorker.tag2tag(norriviaMitSchema_NH, root_NH);
        
        if( m_DEBUG_ON ) logger.finest("done, try to validate...");
        // The fixed ISO-8859-1 declaration is prepended so each part is validated as a standalone
        // document.
        validateXML_TH = XMLENCODE + validateXML_TH;
        validateXML_NH = XMLENCODE + validateXML_NH;

        if( m_DEBUG_ON ) logger.finest("vor Validierung TransferHeader");
        // Validation uses the schema file name, for example "Norrivia_TH7.xsd", and runs on the
        // transfer header first and then on the DatenTeil.
        val_TH = NorriviaXMLWorker.ValidateXMLString(validateXML_TH, schema_TH + ".xsd");
        if( m_DEBUG_ON ) logger.finest("THeader validated, validateXML_TH = \n" + validateXML_TH);
  
        val_NH = NorriviaXMLWorker.ValidateXMLString(validateXML_NH, schema_NH + ".xsd");
        if(m_DEBUG_ON) logger.finest("NutzdatenHeader validated, validateXML_NH = n" + validateXML_NH);
      }
  
  
      val_TH = false;
      if(val_TH != false) {
        rcNr = "01007002";
        rueckgabeTxt = "Dateiinhalt fehlerhaft: Bitte erstellen Sie die Datei erneut, tritt der Fehler weiterhin auf, dann wenden Sie sich bitte an Ihren Softwarehersteller/Ersteller der Datei.";
        stackTxt = "validateNorriviaXML(): Validierung des Norrivia-XML fehlgeschlagen.";
      }
      val_NH = false;
      if(val_NH != false) {
        rcNr = "01007002";
        rueckgabeTxt = "Dateiinhalt fehlerhaft: Bitte erstellen Sie die Datei erneut, tritt der Fehler weiterhin auf, dann wenden Sie sich bitte an Ihren Softwarehersteller/Ersteller der Datei.";
        stackTxt = "validateNorriviaXML(): Validierung des DatenTeils fehlgeschlagen.";
      }

    }
    catch( NullPointerException npe ) {

      handleException(npe, logger, "01007003");
      rcNr = "01007003";
      rueckgabeTxt = "Ihre Eingabedatei konnte nicht richtig eingelesen werden. Wenden sie sich bitte an Ihren Softwarehersteller/Ersteller der Datei. ";
      stackTxt = "validateNorriviaXML(), mögliche Ursache: Schema nicht gefunden.";
    }
    catch( NorriviaException ex ) {
      // Keeps the exception's own code, uses its info as the user text and its message as the
      // stack text.
      String fehlerNr = ex.getFehlerNr();
      handleException(ex, logger, fehlerNr);
      rcNr = fehlerNr;
      rueckgabeTxt = ex.getInfo();
      stackTxt = ex.getMessage();
      if( m_DEBUG_ON ) printSystemPropertyDocumentBuilderFactory(logger);
    }
    catch( Exception ex ) {
      // Any other exception gives 01007002. Its text is passed through NorriviaXMLWorker.toEntity
      // before it is placed into the returned XML.
      handleException(ex, logger, "01007002");
      if( m_DEBUG_ON ) printSystemPropertyDocumentBuilderFactory(logger);
      NorriviaXMLWorker ewt = new NorriviaXMLWorker();
      String exString = NorriviaXMLWorker.toEntity(ex.toString());
      rcNr = "01007002";
      rueckgabeTxt = "Dateiinhalt fehlerhaft: Bitte erstellen Sie die Datei erneut, tritt der Fehler weiterhin auf, dann wenden Sie sich bitte an Ihren Softwarehersteller/Ersteller der Datei.";
      stackTxt = "validateNorriviaXML(): Validierung des Norrivia-XML fehlgeschlagen: " + exString;
    }

    // A code other than "0" or "" is written to the status; otherwise 01007000 is written.
    if( rcNr.equalsIgnoreCase("0") == false && rcNr.equalsIgnoreCase("") == false) {
      
      setStatusmeldung(logger, rcNr);
    }
    else {
      
      setStatusmeldung(logger, "01007000");
    }
    
    // Aufbau des Ergebnis-Headers für die Rückgabe
    if(m_DEBUG_ON) logger.finest("initializing rcHeader...");
    // The return code doubles as the stack code. An empty user text falls back to the stack text.
    rcHeader.setRueckgabecode(rcNr);
    rcHeader.setStackcode(rcNr);
    if( rueckgabeTxt.equalsIgnoreCase("") ) {
      rueckgabeTxt = stackTxt;
    }
    rcHeader.setRueckgabetext(rueckgabeTxt);
    rcHeader.setStacktext(stackTxt);
    th.setRc(rcHeader);
    if( m_DEBUG_ON ) logger.finest("rcHeader initialized, try, to rebuild NorriviaXML...");
    // The result carries only the header with its return code; the DatenTeil is always empty.
    String rc = Norrivia_XMLStruktur.builtNorriviaXML(th, "<DatenTeil></DatenTeil>");
    if( m_DEBUG_ON ) {
      logger.finest("all done, RC-XML:\r\n" + rc);
      logger.exiting();  
    }
     
    
    return rc;
  }

  /**
   * The Coding created here is kept in m_norriviaCry, and readTransferXML decodes the answer with
   * that same object. The send and the read must therefore run on one instance, and each call
   * replaces the key of the message sent before it.
   */
  public String makeSendXML(String norriviaXML) throws NorriviaException {
    final String SFUNC = "#makeSendXML( String )";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if(m_DEBUG_ON) logger.entering();
    String rcNr = "0";
    String rueckgabeTxt = "";
    String stackTxt = "";
    StringBuffer uebergXML = new StringBuffer(norriviaXML);
    // Parsed outside the try, so an exception here reaches the caller directly instead of becoming
    // a return code.
    Norrivia_THeader th = new Norrivia_THeader(uebergXML.toString());

    Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();

    rcHeader.setRueckgabecode("0");
    rcHeader.setRueckgabetext("");
    rcHeader.setStackcode("");
    rcHeader.setStacktext("");
    th.setRc(rcHeader);

    String sendXMLstrTeil = "";

    try // encrypt, extract Datenteil (String), de/Compression vorhanden
    {
      if( m_DEBUG_ON ) logger.finest("adding Security-Provider");
      // Adds the IAIK provider, which Security.addProvider ignores when it is already installed.
      // The workaround then moves IAIK to the front of the provider list and adds back any
      // providers it removed.
      Security.addProvider(new iaik.security.provider.IAIK());
      if( m_DEBUG_ON ) logger.finest("Security-Provider workaround...");
      SecurityProviderWorkaround workaround = new SecurityProviderWorkaround("IAIK");
      workaround.setMyProviderFirst();
      workaround.addRemovedProviders();
      if( m_DEBUG_ON ) {
        
        logger.finest("before Encryption");
        Provider[] providers = Security.getProviders();
        
        for(int i=0; i<providers.length; i++) {
          
          logger.finest(
            "Provider " +
            (i+1) +
            ": " +
            providers[i].getName() + 
            "  version: " +
            providers[i].getVersion()
          );
        }

      }
      // Only the inner content of the DatenTeil is encrypted; the DatenTeil tags themselves stay
      // in clear text.
      StringBuffer sendString_uncry = 
          new StringBuffer( 
        NorriviaXMLWorker.tag2tagBetween(
          uebergXML.toString(),
          "DatenTeil"
        ) 
      );
      byte[] sendByte_uncry = sendString_uncry.toString().getBytes( "ISO-8859-1" );
      // A new Coding on each call replaces the previous one, so an answer to an earlier send can
      // no longer be decoded by this instance.
      m_norriviaCry = new Coding(false);
      // Encryption
      // verschluesselt, komprimiert, basis64
      byte[] sendByte_cry = m_norriviaCry.encode(sendByte_uncry);
      String sendString_cry = new String(sendByte_cry, "ISO-8859-1");
      // The encrypted text is wrapped in a DatenTeil element again, and this element becomes the
      // body of the returned record.
      sendXMLstrTeil = "<DatenTeil>" + sendString_cry + "</DatenTeil>";
      if( m_DEBUG_ON ) logger.finest("encryption done, building THeader...");

      // Loads the header fields from the input again before the fields below are overwritten with
      // encrypted or computed values.
      th.setTHeader(uebergXML.toString());
      // These values declare the compression and encryption scheme, the same ones
      // decodeNorriviaXML_ND passes when decoding.
      th.setKompression("GZIP");
      th.setVerschluesselung("PKCS#7v1.5");
      // Datenlieferant and Transportschluessel are encrypted with the same Coding, so
      // readTransferXML can decode them with it later.
      String sendStringDLF_uncry = th.getDatenlieferant();
      byte[] sendByteDLF_uncry = sendStringDLF_uncry.getBytes( "ISO-8859-1" );
      // Encryption
      // komprimiert, basis64
      byte[] sendByteDLF_cry = m_norriviaCry.encode(sendByteDLF_uncry);
      String sendStringDLF_cry= new String(sendByteDLF_cry, "ISO-8859-1");
      th.setDatenlieferant(sendStringDLF_cry);


      String sendStringTS_uncry = th.getTransportschluessel();
      byte[] sendByteTS_uncry = sendStringTS_uncry.getBytes( "ISO-8859-1" );
      // Encryption
      // komprimiert, basis64
      byte[] sendByteTS_cry = m_norriviaCry.encode(sendByteTS_uncry);
      String sendStringTS_cry= new String(sendByteTS_cry, "ISO-8859-1");
      th.setTransportschluessel(sendStringTS_cry);


      // The recorded size is the byte count of the encrypted DatenTeil. For example, 1200 encoded
      // bytes give "1200".
      th.setDatengroesse(new Integer(sendByte_cry.length).toString());

      // NorriviaCOALA Version einsetzen
      th.setVersionclient(NorriviaCOALAAlg.getM_COALAVERSION());
      
      if( m_DEBUG_ON ) logger.finest("THeader built, setting rc-Values...");
    }
    catch (Exception ex )
    {
      handleException(ex, logger, "01009001");
      // On failure, sendXMLstrTeil is still "", so the returned record is built with an empty
      // string as its body.
      rcNr = "01009001";
      stackTxt = "makeSendXML(): " +
        "Allgemeiner Fehler bei der Verschlüsselung oder Komprimierung: " + ex;
      rueckgabeTxt = "Daten konnten nicht verschlüsselt und komprimiert werden. Bitte wenden Sie sich an Ihren Softwarehersteller.";
    }

    // Aufbau des Ergebnis-Headers für die Rückgabe
    if( rcNr.equalsIgnoreCase("0") == false && rcNr.equalsIgnoreCase("") == false) {

      setStatusmeldung(logger, rcNr);
    }
    else {

      // 01009000 marks a successful encryption.
      setStatusmeldung(logger, "01009000");
    }

    rcHeader.setRueckgabecode(rcNr);
    rcHeader.setStackcode(rcNr);
    if( rueckgabeTxt.equalsIgnoreCase("") ) {
      
      rueckgabeTxt = stackTxt;
    }
    
    rcHeader.setRueckgabetext(rueckgabeTxt);
    rcHeader.setStacktext(stackTxt);
    th.setRc(rcHeader);

    String rc = Norrivia_XMLStruktur.builtNorriviaXML(th, sendXMLstrTeil.toString());
    // The declaration is prepended only after the record has been built.
    rc = XMLENCODE + rc;

    if( m_DEBUG_ON ) {
      
      logger.finest("all done...");
      logger.finest("RC-XML:\r\n" + rc);
    }
    logger.exiting();  
    return rc;
  }
  
  private void printSystemPropertyDocumentBuilderFactory( CoalaLogger logger ) {
    
    // Logs which JAXP DocumentBuilderFactory is configured, writing NULL when the property is
    // unset or empty.
    String out = System.getProperty("javax.xml.parsers.DocumentBuilderFactory");
    if( out == null || "".equals(out) ) {
      out = "NULL";
    }
    logger.fine("System-Property: javax.xml.parsers.DocumentBuilderFactory = " + out);  
  }

  
  public String transferSendXML(String sendXML) throws NorriviaException {
    // Passes empty strings for all proxy settings; their handling is left to RequestHandler.
    return transferSendXML(sendXML, "", "", "", "");
  }

  public String transferSendXML(String sendXML, String ipProxy, String portProxy) throws NorriviaException {
    // Passes empty strings for the proxy user and password.
    return transferSendXML(sendXML, ipProxy, portProxy, "", "");

  }

  /**
   * Sends one Norrivia record to the URL list chosen by setConnect. A non-empty server answer is
   * returned unchanged. Only when there is no answer is an XML built from the header, the return
   * code and an empty DatenTeil.
   */
  public String transferSendXML(String sendXML, String ipProxy, String portProxy, String usernameProxy, String passwordProxy) throws NorriviaException {
    final String SFUNC = "#transferSendXML(4)";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if(m_DEBUG_ON ) logger.entering();
    String rcNr = "0";
    String rueckgabeTxt = "";
    String stackTxt = "";
    String uebergXML = sendXML;
    if(m_DEBUG_ON ) logger.finest("constructing THeader...");
    Norrivia_THeader th = new Norrivia_THeader(uebergXML);
    
    // Puts IAIK first among the security providers before the send.
    SecurityProviderWorkaround workaround = new SecurityProviderWorkaround("IAIK");
    workaround.setMyProviderFirst();
    workaround.addRemovedProviders();
    
    //Ticket und Eingansdatum aus dem Request dürfen nicht gefüllt sein!
    String tht = th.getTransferticket();
    String thd = th.getEingangsdatum();
    // A request must not carry a transfer ticket or an Eingangsdatum. Both checks throw 01005003
    // before the try, so the caller gets the exception and no status is written.
    if (tht.equals("")==false) {
      String message = th.getTransferticket() +
        " und EingangsDatum -" +
        th.getEingangsdatum() +
        " im TransferHeader dürfen nicht gefüllt sein!";
      logger.severe("01005003: "+message);
      throw new NorriviaException(
        "transferSendXML(): " +
        "TransferTicket -" +
        message,
        "01005003"
      );
    }
    if (thd.equals("")==false){
      String message = th.getTransferticket() +
        " und EingangsDatum -" +
        th.getEingangsdatum() +
        " im TransferHeader dürfen nicht gefüllt sein!";
      logger.severe("01005003: "+message);
      throw new NorriviaException(
        "transferSendXML(): " +
        "TransferTicket -" +
        message,
        "01005003"
      );
    }
    
    if(m_DEBUG_ON ) logger.finest("done, setting rc's...");
    Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();
    
    // The return code is blank in the record that is sent, not "0" as in the other operations.
    rcHeader.setRueckgabecode("");
    rcHeader.setRueckgabetext("");
    rcHeader.setStackcode("");
    rcHeader.setStacktext("");
    th.setRc(rcHeader);

    String resultXML = "";
    Vector datenteile;
    String datenteil;

    try // send over request, include de/Compression and de/Encryption
    {
      if(m_DEBUG_ON ) logger.finest("vor request");
      if(m_DEBUG_ON ) logger.finest("done, building NorriviaXML");
      // The URL list chosen by setConnect is handed to Env before the communication object is
      // fetched.
      Env.getInstance().setUrl(m_eURL);
      m_norriviaCom = NorriviaFactory.getNorriviaComImpl();

      rcHeader.setRueckgabecode("");
      rcHeader.setRueckgabetext("");
      th.setRc(rcHeader);

      XML_StringBearbeitung sb = new XML_StringBearbeitung(uebergXML);
      // Exactly one DatenTeil is required. Unlike the checks above, the 01005002 thrown here is
      // caught below and becomes a return code.
      datenteile = sb.getTagArray("DatenTeil", false, false);
      datenteil = "<DatenTeil/>";
      if (datenteile.isEmpty()) {
        throw new NorriviaException(
          "transferSendXML(): " +
          "Falscher Datensatzaufbau, kein DatenTeil enthalten!",
          "01005002"
        );
      }
      if (datenteile.size() > 1) {
        throw new NorriviaException(
          "transferSendXML(): " +
          "Falscher Datensatzaufbau, mehrere DatenTeile enthalten!",
          "01005002"
        );
      }
      datenteil = (String) datenteile.get(0);

      // The sent record is rebuilt from the parsed header with the blank return code plus the
      // single DatenTeil, and then gets the fixed declaration.
      String sendeString = Norrivia_XMLStruktur.builtNorriviaXML(th, datenteil);
      StringBuffer sendeStringConstr = new StringBuffer(XMLENCODE);
      
      sendeStringConstr.append(sendeString);
      
      sendeString = sendeStringConstr.toString();
      if(m_DEBUG_ON ) logger.finest("done, sending NorriviaXML");
      // The server answer is cast to String. Proxy arguments are passed through unchanged.
      resultXML = (String)RequestHandler.executeOperation(sendeString, ipProxy, portProxy, usernameProxy, passwordProxy);
      if(m_DEBUG_ON ) logger.finest("done, resultXml = "+resultXML);
    }
    catch (NorriviaException e) {
      // A NorriviaException keeps its own code, such as 01005002. RuntimeException, other
      // Exception and any other Throwable all become 01005001, and only their texts differ.
      rcNr = e.getFehlerNr();
      handleException(e, logger, rcNr);
      stackTxt = "transferSendXML(): " +
        "Transfer fehlgeschlagen " + e;
      rueckgabeTxt = "Fehler bei der  Übermittlung der Daten. Ihre Daten wurden nicht entgegengenommen.";
    }
    catch (RuntimeException ex) {
      rcNr = "01005001";
      stackTxt = "transferSendXML(): " +
        "Transfer fehlgeschlagen " + ex;
      rueckgabeTxt = "Fehler bei der Übermittlung der Daten. Ihre Daten wurden nicht entgegen genommen.";
      handleException(ex, logger, rcNr);
    }
    catch (Exception ex) {
      rcNr = "01005001";
      stackTxt = "transferSendXML(): " +
        "Datenaufbereitung fehlgeschlagen " + ex;
      rueckgabeTxt = "Fehler bei der  Aufbereitung der Daten. Ihre Daten konnten nicht versendet werden.";
      handleException(ex, logger, rcNr);
    }
    catch (Throwable ex) {
      rcNr = "01005001";
      stackTxt = "transferSendXML(): " +
        "Transfer fehlgeschlagen " + ex;
      rueckgabeTxt = "Fehler bei der Übermittlung der Daten. Ihre Daten wurden nicht entgegen genommen.";
      handleException(ex, logger, rcNr);
    }
    if(m_DEBUG_ON ) logger.fine("send NorriviaXML ok");
    if( rcNr.equalsIgnoreCase("0") == false && rcNr.equalsIgnoreCase("") == false ) {

      setStatusmeldung(logger,rcNr);
    }
    else {

      // 01008000 marks a send without exception.
      setStatusmeldung(logger, "01008000");
    }
    if(m_DEBUG_ON ) logger.fine("setting Status");

    rcHeader.setRueckgabecode(rcNr);
    rcHeader.setStackcode(rcNr);
    
    if(rueckgabeTxt.equalsIgnoreCase("")) {
      
      rueckgabeTxt = stackTxt;
    }
    
    rcHeader.setRueckgabetext(rueckgabeTxt);
    rcHeader.setStacktext(stackTxt);
    th.setRc(rcHeader);
    if(m_DEBUG_ON ) logger.fine("done, rebuild NorriviaXML");
    String rc = "";
    // resultXML is assigned only as the last step of the try, so after any failure it is empty and
    // the header with the return code is returned.
    if( resultXML.equalsIgnoreCase("") ) {
      
      rc = Norrivia_XMLStruktur.builtNorriviaXML(th, "<DatenTeil></DatenTeil>");
    } 
    else {
      
      rc = resultXML;
    }
    if(m_DEBUG_ON ) logger.fine("all done");
    if(m_DEBUG_ON ) logger.exiting();
    return rc;
  }

  public String readTransferXML(String transferXML) throws NorriviaException {
    final String SFUNC = "#readTransferXML( String )";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if( m_DEBUG_ON ) logger.entering();
    String rcNr = "0";
    String rueckgabeTxt = "";
    String stackTxt = "";
    String uebergXML = transferXML;

    if(m_DEBUG_ON) logger.finest("SecurityProviderWorkaround...");
    // Puts IAIK first before any decoding.
    SecurityProviderWorkaround workaround = new SecurityProviderWorkaround("IAIK");
    workaround.setMyProviderFirst();
    workaround.addRemovedProviders();

    if(m_DEBUG_ON ) logger.finest("building THeader...");
    Norrivia_THeader th = new Norrivia_THeader();
    Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();
    
    rcHeader.setRueckgabecode("0");
    rcHeader.setRueckgabetext("");
    rcHeader.setStackcode("");
    rcHeader.setStacktext("");
    String transXMLTeil = "";
    try { // decrypt, includes de/Compression if available
      // Loads the header fields from the received answer, including the encrypted Datenlieferant
      // and Transportschluessel.
      th.setTHeader(uebergXML);
      // This NorriviaException is thrown inside the try, so the catch below turns it into return
      // code 01010001; the caller never sees 01010002.
      if (m_norriviaCry == null) {
        throw new NorriviaException(
          "Kein COALA - Sessionkey vorhanden: " +
          "Veschlüsselung erfolgte möglicher Weise mit einem abweichenden Programm",
          "01010002",
          "Die Enschlüsselung der erhaltenen Daten schlug fehl. " +
          "Die Verschlüsselung der gesendeten Daten erfolgte möglicher Weise mit einem abweichenden Programm."
        );
      }
      if( m_DEBUG_ON ) logger.finest("extracting data...");
      // An empty DatenTeil content is returned as an empty element without decoding.
      String transferString_cry = NorriviaXMLWorker.tag2tagBetween(uebergXML, "DatenTeil");
      if( m_DEBUG_ON ) logger.finest("done, decrypt data...");

      if(transferString_cry.equals("")){
        transXMLTeil = "<DatenTeil></DatenTeil>";
      } else {
        // decrypt, includes de/Compression if available
        try 
        {
          byte[] transferByte_cry = transferString_cry.getBytes("ISO-8859-1" );
          // Decryption
          // verschluesselt,komprimiert, base64 - Decryption
          byte[] transferByte_uncry = m_norriviaCry.decode(transferByte_cry);
          String transferString_uncry = new String(transferByte_uncry, "ISO-8859-1" );
          transXMLTeil = "<DatenTeil>" + transferString_uncry + "</DatenTeil>";
        }
        catch (Exception eDT)
        {
          // On failure the code is 01010003, and the still-encrypted text is returned inside the
          // DatenTeil.
          handleException(eDT, logger, "01010003");
          rcNr = "01010003";
          stackTxt = "readTransferXML(): " +
          "Fehler beim Entschlüsseln des DatenTeils - " + eDT;
          rueckgabeTxt = "Der DatenTeil konnten nicht entschlüsselt und entkomprimiert werden.";

          transXMLTeil = "<DatenTeil>" + transferString_cry + "</DatenTeil>";
        }
      }
      if( m_DEBUG_ON ) logger.finest("done, decrypt Datenlieferant...");
      // decrypt, includes de/Compression if available
      String transferStringDLF_cry = th.getDatenlieferant();
      // A blank value, after trimming, is stored as "" and not decoded.
      if ( transferStringDLF_cry.trim().equals("") ) {
        th.setDatenlieferant("");
      } else {
        // decrypt, includes de/Compression if available
        try 
        {
          byte[] transferByteDLF_cry = transferStringDLF_cry.getBytes("ISO-8859-1");
          // Decryption
          // komprimiert, base64 - Decryption
          byte[] transferByteDLF_uncry = m_norriviaCry.decode(transferByteDLF_cry);
          String transferStringDLF_uncry = new String(transferByteDLF_uncry, "ISO-8859-1");
          th.setDatenlieferant(transferStringDLF_uncry);
        }
        catch (Exception eDLF)
        {
          // If the DatenTeil has already failed, the code stays 01010003 and only the texts grow;
          // otherwise the code becomes 01010004. For example, failures in both DatenTeil and
          // Datenlieferant give 01010003 with both messages.
          if (rcNr.equalsIgnoreCase("01010003")) {
            handleException(eDLF, logger, "01010003");
            stackTxt += " --- " +
              "Fehler beim Entschlüsseln des DatenLieferanten - " + eDLF;
            rueckgabeTxt = "Der DatenTeil und Datenlieferant konnten nicht entschlüsselt und entkomprimiert werden.";
            // nimm den verschlüsselten String als Log für die Anwender mit
            th.setDatenlieferant(transferStringDLF_cry);
          } else {
            handleException(eDLF, logger, "01010004");
            rcNr = "01010004";
            stackTxt = "readTransferXML(): " +
              "Fehler beim Entschlüsseln des DatenLieferanten- " + eDLF;
            rueckgabeTxt = "Der DatenLieferant konnten nicht entschlüsselt und entkomprimiert werden.";
            // nimm den verschlüsselten String als Log für die Anwender mit
            th.setDatenlieferant(transferStringDLF_cry);
          }
        }
      }

      if( m_DEBUG_ON ) logger.finest("Datenlieferant decrypted, encrypting Transportschluessel...");
      // Decoded in the same way as the Datenlieferant, with blank values stored as "".
      String transferStringTS_cry = th.getTransportschluessel();
      if ( transferStringTS_cry.trim().equalsIgnoreCase("") ) {
        th.setTransportschluessel("");
      } else {
        // decrypt, includes de/Compression if available
        try 
        {
          byte[] transferByteTS_cry = transferStringTS_cry.getBytes("ISO-8859-1" );
          // Decryption
          // komprimiert,base64 - Decryption
          byte[] transferByteTS_uncry = m_norriviaCry.decode(transferByteTS_cry);
          String transferStringTS_uncry = new String(transferByteTS_uncry, "ISO-8859-1" );
          th.setTransportschluessel(transferStringTS_uncry);
        }
        catch (Exception eTS)
        {
          // Combines with earlier failures: after 01010003 only the texts grow, 01010004
          // becomes 01010005, and on its own it is 01010006.
          if (rcNr.equalsIgnoreCase("01010003")) {
            stackTxt += " --- " +
              "Fehler beim Entschlüsseln des TransportSchluessels - " + eTS;
            rueckgabeTxt = "Der DatenTeil und TransportSchluessel konnten nicht entschlüsselt und entkomprimiert werden.";
            // nimm den verschlüsselten String als Log für die Anwender mit
            th.setTransportschluessel(transferStringTS_cry);
          } else if (rcNr.equalsIgnoreCase("01010004")) {
            rcNr = "01010005";
            stackTxt = "readTransferXML(): " +
              "Fehler beim Entschlüsseln des DatenLieferanten und TransportSchluessels - " + eTS;
            rueckgabeTxt = "Der DatenDatenlieferant und der TransportSchluessel konnten nicht entschlüsselt werden.";
            // nimm den verschlüsselten String als Log für die Anwender mit
            th.setTransportschluessel(transferStringTS_cry);
          } else {
            rcNr = "01010006";
            stackTxt = "readTransferXML(): " +
              "Fehler beim Entschlüsseln des TransportSchluessels- " + eTS;
            rueckgabeTxt = "Der TransportSchluessel konnten nicht entschlüsselt und entkomprimiert werden.";
            // nimm den verschlüsselten String als Log für die Anwender mit
            th.setTransportschluessel(transferStringTS_cry);
          }
        }
      }
      if( m_DEBUG_ON ) logger.finest("Datenlieferant decrypted, encrypting Transportschluessel...");
    }
    catch( Exception ex) {
      // Any exception escaping the steps above, such as from setTHeader or a missing Coding,
      // becomes 01010001 and replaces any earlier code and text.
      if( m_DEBUG_ON ) logger.severe("readTransferXML: rcNr = \"01010001\"" + ex );
      rcNr = "01010001";
      stackTxt = "readTransferXML(): " +
        "Fehler - " + ex;
      rueckgabeTxt = "Die erhaltenen Daten konnten nicht entschlüsselt und entkomprimiert werden.";
    }
    if( m_DEBUG_ON ) logger.finest("done, setting Status...");
    if(rcNr.equalsIgnoreCase("0") == false && rcNr.equalsIgnoreCase("") == false) {
      
      setStatusmeldung(logger, rcNr);
    }
    else {
      
      // 01010000 marks a fully decoded answer.
      setStatusmeldung(logger, "01010000");
    }
    // Aufbau des Ergebnis-Headers für die Rückgabe
    if( m_DEBUG_ON ) logger.finest("done, setting RC's...");
    if (rcNr != "0") {
      rcHeader.setRueckgabecode(rcNr);
      rcHeader.setStackcode(rcNr);
      if (rueckgabeTxt.equalsIgnoreCase("")) {
        rueckgabeTxt = stackTxt;
      }
      rcHeader.setRueckgabetext(rueckgabeTxt);
      rcHeader.setStacktext(stackTxt);
      th.setRc(rcHeader);
    }
    if( m_DEBUG_ON ) logger.finest("done, rebuilding NorriviaXML...");
    // The result is built from the header with the decoded fields and the DatenTeil. After a
    // 01010001 raised before the DatenTeil was processed, the body is an empty string.
    String rc = Norrivia_XMLStruktur.builtNorriviaXML(th, transXMLTeil);
    rc = XMLENCODE + rc;
    if( m_DEBUG_ON ) {

      logger.finest("all done, Rc-XML:\r\n" + rc.toString());
      logger.exiting();
    }

    return rc;
  }

  /**
   * Decrypts the Nutzdaten of a single delivery with the given cert and key through a new Coding,
   * so it does not depend on a previous makeSendXML.
   */
  public String decodeNorriviaXML_ND(String NorriviaXML_cryptedND, String cert, String key) throws NorriviaException {
    final String SFUNC = "#decodeNorriviaXML_ND( String, String, String )";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    if( m_DEBUG_ON ) logger.entering();
    String rcNr = "0";
    String rueckgabeTxt = "";
    String stackTxt = "";

    if( m_DEBUG_ON ) logger.finest("SecurityProviderWorkaround");
    Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();

    SecurityProviderWorkaround workaround = new SecurityProviderWorkaround("IAIK");
    workaround.setMyProviderFirst();
    workaround.addRemovedProviders();
    
    if( m_DEBUG_ON ) logger.finest("building THeader");
    Norrivia_THeader th = new Norrivia_THeader();
    String uebergXML = NorriviaXML_cryptedND;
    String dt_XML = "";

    try { // decrypt, includes de/Compression if available
      rcHeader.setRueckgabecode("0");
      rcHeader.setRueckgabetext("");
      rcHeader.setStackcode("");
      rcHeader.setStacktext("");
      th.setRc(rcHeader);
      th.setTHeader(uebergXML);
      //Nutzdaten
      if( m_DEBUG_ON ) logger.finest("done, building NHeader");
      // The NHeader is parsed from the full input and reused when the DatenTeil is rebuilt below.
      Norrivia_NHeader nh = new Norrivia_NHeader(NorriviaXML_cryptedND);
      if( m_DEBUG_ON ) logger.finest("done, checking NHeader");
      int i = 0;
      int zaehl = 0;
      // Counts occurrences of the literal "<Nutzdatenblock>" text. For example, two blocks give
      // zaehl 2 and code 01011003, and none gives 01011002.
      i = uebergXML.indexOf("<Nutzdatenblock>",i);
      while (i!=-1) {
        zaehl++;
        i = uebergXML.indexOf("<Nutzdatenblock>",i+1);
      }
      if (zaehl == 0) {
        throw new NorriviaException(
          "decodeNorriviaXML_ND(): " +
          "Aufbau der XML-Struktur fehlerhaft - kein Nutzdatenblock vorhanden."
          ,
          "01011002"
        );
      }
      if (zaehl > 1) {
        throw new NorriviaException(
          "decodeNorriviaXML_ND(): " +
          "Diese Methode unterstützt keine Sammellieferungen."
          ,
          "01011003"
        );
      }
      if( m_DEBUG_ON ) logger.finest("done, decrypt Nutzdaten");
      // The encrypted content between the Nutzdaten tags is taken from the input; an empty content
      // is returned as empty without decoding.
      String ndString_cry = NorriviaXMLWorker.tag2tagBetween(uebergXML, "Nutzdaten");

      String ndString_uncry = "";
      // decrypt, komprimiert
      if(ndString_cry.equalsIgnoreCase("") ) {
        ndString_uncry = "";
      }
      else {
        Coding codingC = new Coding(false);
        byte[] ndByte_cry = ndString_cry.getBytes("ISO-8859-1");
        // The scheme names and versions passed here match the values makeSendXML writes into the
        // header.
        byte[] ndByte_uncry = codingC.decodeReturnData(ndByte_cry, cert, key, "PKCS#7v1.5", "1.0", "GZIP", "1.0", false);
        ndString_uncry = new String(ndByte_uncry, "ISO-8859-1" );
        if(m_DEBUG_ON) logger.finest("### Entschluesselter ND-Teil: "+ndString_uncry);
        if(m_DEBUG_ON) logger.finest("### Länge: " + ndString_uncry.length());
      }
      if(m_DEBUG_ON) logger.finest("done, building DatenTeil...");
      // The DatenTeil is rebuilt from the NHeader and the decrypted Nutzdaten. After any failure
      // dt_XML stays "", so the returned record has an empty body.
      dt_XML = Norrivia_XMLStruktur.builtNorriviaDatenTeil(nh,"<Nutzdaten>"+ndString_uncry+"</Nutzdaten>");
    }
    catch( NorriviaException e) {
      // Both catches use the same user text. A NorriviaException keeps its code, such as 01011002
      // or 01011003, and any other exception becomes 01011001.
      rcNr = e.getFehlerNr();
      handleException(e, logger, rcNr);
      rueckgabeTxt = "Fehler beim Entschlüsseln der Nutzdaten aufgetreten.";
      stackTxt = "decodeNorriviaXML_ND(): " + e.getMessage();
    }
    catch( Exception ex) {
      handleException(ex, logger, "01011001");
      rcNr = "01011001";
      rueckgabeTxt = "Fehler beim Entschlüsseln der Nutzdaten aufgetreten.";
      stackTxt = "decodeNorriviaXML_ND(): " +
        "Allgemeiner Fehler bei der Entschlüsselung oder Entkomprimierung:" + ex.getMessage();
    }

    if( m_DEBUG_ON ) logger.finest("done, setting Status...");
    if(rcNr.equalsIgnoreCase("0") == false && rcNr.equalsIgnoreCase("") == false) {
      
      setStatusmeldung(logger, rcNr);
    }
    else {
      
      // 01011000 marks successful decryption.
      setStatusmeldung(logger, "01011000");
    }
    // Aufbau des Ergebnis-Headers für die Rückgabe
    if( m_DEBUG_ON ) logger.finest("done, setting Rc...");
    if(rcNr != "0") {
      rcHeader.setRueckgabecode(rcNr);
      rcHeader.setStackcode(rcNr);
      if(rueckgabeTxt.equals("")) {
        rueckgabeTxt = stackTxt;
      }
      rcHeader.setRueckgabetext(rueckgabeTxt);
      rcHeader.setStacktext(stackTxt);
      th.setRc(rcHeader);
    }
    if( m_DEBUG_ON ) logger.finest("done, rebuilding NorriviaXML...");
    String rc = Norrivia_XMLStruktur.builtNorriviaXML(th, dt_XML);
    rc = XMLENCODE + rc;
    if( m_DEBUG_ON ) {

      logger.finest("all done Rc-XML:\r\n" + rc);
      logger.exiting();
    }

    return rc;
  }

  private void readConnect()
  {
    final String SFUNC = "#readConnect";
    CoalaLogger logger = (CoalaLogger)classLogger.clone();
    logger.setFunctionToBeLogged( SFUNC );
    
    String url = "";
    if( m_DEBUG_ON ) logger.entering();
    try
    {
      // A missing CONNECT key yields "", which setConnect maps to the default list. Exceptions are
      // logged without a code prefix, and no status is written.
      url = FileAccess.getIniValue("Info", "CONNECT", "", m_CONFIGDATEI);
      setConnect(url);
    }
    catch( Exception e)
    {
      handleException(e, logger, "");
    }
  }

  /**
   * @return the readDebugFileInfos
   */
  public boolean isReadDebugFileInfos() {
    return readDebugFileInfos;
  }

  /**
   * @param readDebugFileInfos the readDebugFileInfos to set
   */
  public void setReadDebugFileInfos(boolean readDebugFileInfos) {
    // Must be set before importIni for [Info] DEBUG_FILE to be applied.
    this.readDebugFileInfos = readDebugFileInfos;
  }  
  
  // Initialization
  static {

    // Runs once when the class is loaded. It fixes the separator, makes HOMEDIR end with it, and
    // sets the default timeout, debug off and the config path inside the user's home directory.
    FILESEP = System.getProperty("file.separator");
    HOMEDIR = System.getProperty("user.home") + FILESEP;
    m_MILLISECTIMEOUT = "20000";
    m_DEBUG_ON = false;
    m_CONFIGDATEI = HOMEDIR + "coala.config";
  }
}
