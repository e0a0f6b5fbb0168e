package de.norrivia.client.signature;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.PreparedSigDevice;
import de.norrivia.client.intern.CoalaSigConstants;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.Norrivia_ReturnCode;

/**
 * Errors in the token and signing methods are recorded in the return code instead of being thrown.
 * Callers check getReturnCode afterwards.
 */
public class PreparedSigDeviceImpl implements PreparedSigDevice {

	private NorriviaSig internSignDevice = null;
	private static final boolean STATUSEINTRAG = true;
	/**
	 * Copied once when the class loads; later changes to NorriviaCOALA.m_DEBUG_ON are not seen here.
	 */
	private static boolean DEBUG_ON = NorriviaCOALA.m_DEBUG_ON;
	private static CoalaLogger classLogger = null;

	/**
	 * Every method clones classLogger. A RuntimeException is therefore rethrown, so construction
	 * fails instead of leaving a null logger behind.
	 */
	private static void initClassLogger()
	{
		try {
			if(classLogger == null) {
				CoalaLogManager logMgr = CoalaLogManager.getLogManager();
				String sFullyQualifiedClassName = CoalaLogger.class.getName();
				String sAdditionalClass = PreparedSigDeviceImpl.class.getName();
				classLogger = (CoalaLogger)logMgr.getClassLogger(sFullyQualifiedClassName,
						  sAdditionalClass);
			}
		}
		catch(RuntimeException rte) {
			System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. Check Logger.properties and coala.config");
			rte.printStackTrace();
			throw rte;
		}
	}

	PreparedSigDeviceImpl() {
		initClassLogger(); 
		internSignDevice = new NorriviaSig();
	}
	
	public void prepareSignDevice() {
		final String SFUNC = "prepareSignDevice";
		// A clone per call, so setting the function name does not touch other calls' loggers.
		CoalaLogger myLogger = (CoalaLogger)classLogger.clone();
		myLogger.setFunctionToBeLogged(SFUNC);
		if(DEBUG_ON)
			myLogger.enteringFinest();
		try {
			internSignDevice.initToken();
		}
		catch(Exception e) {
			// A failed initToken is recorded in the return code; this method still returns
			// normally.
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if(DEBUG_ON)
				e.printStackTrace();
			internSignDevice.getExHandler().logError(myLogger, "", e);
		}
		
		if(DEBUG_ON)
			myLogger.exitingFinest();
	}

	
	/**
	 *
	 * @see PreparedSigDevice#makeDatenteilSignatur(String, String)
	 */
	public void makeDatenteilSignatur(String inputUtf8StringXml, String pin){
		final String SFUNC = "makeNutzdatenSignatur";
		CoalaLogger myLogger = (CoalaLogger)classLogger.clone();
		myLogger.setFunctionToBeLogged(SFUNC);
		if(DEBUG_ON)
			myLogger.entering();
		try {

			if(DEBUG_ON)
				myLogger.info("starting with Authentification: initHeaders...");
			// Authentication path: only the TH header is initialised, and the Vorgang tag is
			// checked with the -Auth suffix.
			internSignDevice.initTHeaderOnly(inputUtf8StringXml);

			if(DEBUG_ON)
				myLogger.info("done, check Nutzdaten and prepare XML...");
			internSignDevice.prepareXmlForAuth();

			if(DEBUG_ON)
				myLogger.info("done, check Vorgang-Tag...");
			internSignDevice.checkVorgangTag(CoalaSigConstants.AUTH);

			if(DEBUG_ON)
				myLogger.info("done, authentificate...");
			// true on this path, false in makeNutzdatenSignatur.
			internSignDevice.sign(pin, true);

			if(DEBUG_ON)
				myLogger.info("done, set Status...");
			internSignDevice.setStatusEintrag();

			if(DEBUG_ON)
				myLogger.info("done, set Return-Code...");

			// sets the returncode in the th21-header of the current returncode-global-variable
			// is necessary because if a valid XMl already exists because it has been delivered from the server,
			// it must be signed, the signature must be added to the already exsisting returncode.
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if(DEBUG_ON)
				myLogger.info("done, handle authentificated XML...");
			internSignDevice.handleSignedXmlAfterAuth();

			if(DEBUG_ON)
				myLogger.info("Authentification successful.");
		}
		catch(Exception e) {
			// sets the Elsterror in the returncode-global-variable
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if(DEBUG_ON)
				e.printStackTrace();
			// The exception is logged and not rethrown. On failure, getReadySignedXml does not get
			// the handled result.
			internSignDevice.getExHandler().logError(myLogger, "", e);
		}
	}

	/**
	 *
	 * @see PreparedSigDevice#makeNutzdatenSignatur(String, String)
	 */
	public void makeNutzdatenSignatur(String inputUtf8StringXml,String pin) {
		final String SFUNC = "makeNutzdatenSignatur";
		CoalaLogger myLogger = (CoalaLogger)classLogger.clone();
		myLogger.setFunctionToBeLogged(SFUNC);
		if(DEBUG_ON)
			myLogger.entering();
		try {

			if(DEBUG_ON)
				myLogger.info("starting with Authentification: initHeaders...");
			// Signing path: all headers are initialised, unlike makeDatenteilSignatur.
			internSignDevice.initHeaders(inputUtf8StringXml);

			if(DEBUG_ON)
				myLogger.info("done, check Nutzdaten and prepare XML...");
			internSignDevice.prepareXmlForSig();

			if(DEBUG_ON)
				myLogger.info("done, check Vorgang-Tag...");
			internSignDevice.checkVorgangTag(CoalaSigConstants.SIG);

			if(DEBUG_ON)
				myLogger.info("done, authentificate...");
			internSignDevice.sign(pin, false);

			if(DEBUG_ON)
				myLogger.info("done, set Status...");
			internSignDevice.setStatusEintrag();

			if(DEBUG_ON)
				myLogger.info("done, set Return-Code...");

			// sets the returncode in the th21-header of the current returncode-global-variable
			// is necessary because if a valid XMl already exists because it has been delivered from the server,
			// it must be signed, the signature must be added to the already exsisting returncode.
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if(DEBUG_ON)
				myLogger.info("done, handle authentificated XML...");
			internSignDevice.handleSignedXmlAfterSig();

			if(DEBUG_ON)
				myLogger.info("Authentification successful.");
		}
		catch(Exception e) {
			// sets the Elsterror in the returncode-global-variable
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if(DEBUG_ON)
				e.printStackTrace();
			internSignDevice.getExHandler().logError(myLogger, "", e);
		}
	}

	
	/**
	 *
	 * @see PreparedSigDevice#needsPin()
	 */
	public int needsPin() {
		return internSignDevice.needsPin();
	}
	
	public void freeTokenResources() {
		internSignDevice.releaseToken();
	}
	
	public String getReadySignedXml() {
		return internSignDevice.getReadySignedAndBuiltXML();	
	}
	
	public Norrivia_ReturnCode getReturnCode() {
		return internSignDevice.getReturnCode();
	}

	
	/**
	 *
	 * @see PreparedSigDevice#initToken(int, String) 
	 */
	public void initToken(int signId, String initString) {
		
		final String SFUNC = "initToken";
		CoalaLogger myLogger = (CoalaLogger)classLogger.clone();
		myLogger.setFunctionToBeLogged(SFUNC);
		if(DEBUG_ON)
			myLogger.enteringFinest();
		try {
			// 0 selects the soft token. Any other id, unchecked here, goes to the hard token
			// setup.
			if(signId == 0) {
				internSignDevice.setSoftTokenIniValues(initString);
			} else {
				internSignDevice.setHardTokenIniValues(signId, initString);
			}
		}
		catch(NorriviaException ee) {
			// sets the Elsterror in the returncode-global-variable
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if(DEBUG_ON)
				ee.printStackTrace();
			internSignDevice.getExHandler().logError(myLogger, "", ee);
		}
		if(DEBUG_ON)
			myLogger.exitingFinest();		
	}
	
	
	/**
	 *
	 * @see PreparedSigDevice#membersInitialized()
	 */
	public boolean membersInitialized() {

		return internSignDevice.membersInitialized();
	}
	
	
	/**
	 *
	 * @see PreparedSigDevice#resetReturnCode()
	 */
	public void resetReturnCode() {
		internSignDevice.resetReturnCode();
	}

	/**
	 *
	 * @see PreparedSigDevice#handleNorriviaException(Exception, String).
	 */
	public void handleNorriviaException(Exception ee, String classInfos) {
		// Routes an exception from outside into the same return code the signing methods fill.
		internSignDevice.getExHandler().handleException(ee, classInfos, null, null, null);
		internSignDevice.returnCodeToTHeaderAfterSigOrEx();
	}
}
