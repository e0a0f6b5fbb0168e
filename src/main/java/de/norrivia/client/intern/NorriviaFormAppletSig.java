/*
 * Runs a stepwise upload client, as a browser applet or standalone through main, that imports an
 * XML data set, validates it, optionally signs or authenticates it with a configured signature
 * device, and then encrypts and transfers it. The constructor calls initInternal to import the XML
 * into m_orgXMLString and set m_import_successful, then jbInit to build the Swing/AWT layout, and
 * then fnImporttext to print the first instructions. Each button handler works on the shared
 * state: validation enables the sign and send buttons, a successful authentication run stores
 * m_signedXml, and sending uses that signed XML instead of the imported one when it is present.
 * Reset re-imports the data, clears the signature and disables the sign and send buttons again.
 * Every step reports its progress and return codes by appending text to m_eAblaufTextArea.
 */
package de.norrivia.client.intern;

import com.borland.jbcl.layout.PaneConstraints;
import com.borland.jbcl.layout.PaneLayout;

import de.norrivia.client.EOM.AppletEnvironment;
import de.norrivia.client.EOM.HelpDialog;
import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.NorriviaCOALASig;
import de.norrivia.client.PreparedSigDevice;
import de.norrivia.client.signature.NorriviaSig;
import de.norrivia.client.signature.PreparedSigDeviceFactory;
import de.norrivia.client.signature.PreparedSigDeviceInitializer;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.data.FileAccess;
import de.norrivia.util.intern.COALASigExceptionHandler;
import de.norrivia.util.intern.CoalaExceptionHandler;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_ReturnCode;
import de.norrivia.util.xml.Norrivia_THeader;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Applet zum Absenden der Daten an den Datendienst, reference-client fuer COALA
 * mit Signatur
 */
public class NorriviaFormAppletSig extends Applet {
	private static final long serialVersionUID = 1L;

	/**
	 * Platform file separator, read once when the class loads.
	 */
	public static final String m_FILESEP = System.getProperty("file.separator");

	/**
	 * Platform line separator, used to build every line appended to the progress text area.
	 */
	public static final String m_LINESEP = System.getProperty("line.separator");

	/**
	 * Copied from NorriviaCOALA.m_DEBUG_ON in initInternal, so it stays false for everything that
	 * runs before the first import.
	 */
	private static boolean DEBUG_ON = false;

	// NorriviaCOALA and Outsourced-GUI-Inits
	private NorriviaCOALA m_norriviaCoala = null;

	/**
	 * Built once in the constructor from the import flag, data type and program name as they stand
	 * at that moment, so later changes to those fields do not reach it.
	 */
	private HelpDialog m_helpDialog;

	/**
	 * Still null when the help dialog is created, because fnImporttext, the only place shown that
	 * fills in the default "COALA", runs after the dialog is built.
	 */
	private String m_impProgramm;

	private String m_impDatenTyp = "";

	/**
	 * Holds the result of the last successful authentication run and stays null otherwise. It is
	 * set to null again by a failed run and by reset, and the send handler uses it in place of the
	 * imported XML whenever it is non-null.
	 */
	private String m_signedXml = null;

	// JAVA File Import Init
	private boolean m_import_successful;

	/**
	 * Imported XML as returned by importIni. An empty string means no import took place; when
	 * importIni throws the "no import" error, the field keeps its earlier value.
	 */
	private String m_orgXMLString;

	/**
	 * Working copy handed to validation; each validate click refills it from m_orgXMLString.
	 */
	private String m_NorriviaXMLString;

	// start Standalone or Applet Init
	private boolean m_isStandalone = false;

	// GROSSER RAHMEN
	BorderLayout m_eBorderLayout = new BorderLayout();

	// UNTEN Buttons Leiste
	JPanel m_ePanelSouth = new JPanel();

	/**
	 * Two rows of three cells for the south panel. jbInit adds exactly six components in this
	 * order: validate, authenticate, send on the first row, then the signature-mode panel, reset
	 * and exit on the second.
	 */
	GridLayout buttonPaneNew = new GridLayout(2, 3);

	GridBagLayout gridBagLayout1 = new GridBagLayout();

	// RECHTS und LINKS
	JPanel jPanelRightEast = new JPanel();

	JPanel jPanelNorth = new JPanel();

	JButton m_breakopBtn = new JButton();

	JPanel m_ePanelWest = new JPanel();

	// CLIENT Funktionalitaet Button * 4
	JButton m_validateBtn = new JButton();

	JButton m_sigOnlyBtn = new JButton();

    private javax.swing.JLabel lblMehrfachSignaturTitle = new javax.swing.JLabel("Datenteil-Signatur(send-Auth)");
    private javax.swing.JLabel lblEinfachSignaturTitle = new javax.swing.JLabel("Nutzdaten-Signatur(send-Sig)");
    private javax.swing.JRadioButton radioEinfachSignatur = new javax.swing.JRadioButton();
    private javax.swing.JRadioButton radioMehrfachSignatur = new javax.swing.JRadioButton();	
    private javax.swing.ButtonGroup authGroup = new javax.swing.ButtonGroup();
    private javax.swing.JPanel panelMehrfachSignatur = new javax.swing.JPanel();
	JLabel jLabel1 = new JLabel();
	JLabel jLabel2 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JLabel jLabel4 = new JLabel();
	JLabel jLabel5 = new JLabel();

	GridBagLayout gridBagLayout2 = new GridBagLayout();

	JLabel jLabel6 = new JLabel();

	FlowLayout flowLayout1 = new FlowLayout();

	JPanel jPanel1 = new JPanel();

	/**
	 * Only output channel of the client: every step, return code and error message is appended
	 * here and nothing else clears it except reset.
	 */
	public TextArea m_eAblaufTextArea = new TextArea("", 0, 0,
			TextArea.SCROLLBARS_VERTICAL_ONLY);

	JLabel jLabel7 = new JLabel();

	PaneLayout paneLayout1 = new PaneLayout();

	JButton m_resetBtn = new JButton();

	JButton m_SendBtn = new JButton();

	/**
	 * Shared base logger for the class. Every method clones it and sets its own function name on
	 * the clone, so log entries carry the calling method without altering the shared instance.
	 */
	private static CoalaLogger classLogger = null;

	/**
	 * Initializes the class logger if not done yet
	 */
	private static void initClassLogger() {
		// Creates the logger on first use; later calls find it set and return at once, which lets
		// both main and the constructor call this safely in any order.
		try {
			// Built once and kept in classLogger.
			if (classLogger == null) {
				CoalaLogManager manager = CoalaLogManager.getLogManager();
				String loggerName = CoalaLogger.class.getName();
				String loggerClass = NorriviaFormAppletSig.class.getName();
				classLogger=(CoalaLogger)manager.getClassLogger(loggerName, loggerClass);
			}
		} catch (RuntimeException e) {
			// The message is printed to the console because no logger exists yet; the exception is
			// then rethrown so the caller, such as the constructor, fails as well.
			System.out.println("Fatal Error: could not get CoalaLogger, "
					+ "NullPointerExceptions will follow. "
					+ "Check Logger.properties and coala.config");
			e.printStackTrace();
			throw e;
		}
	}

	// Main starten mit Konsole
	public static void main(String[] args) throws Exception {
		// Creates the applet and hands it, together with the command line arguments, to
		// AppletEnvironment, which hosts it outside a browser.
		final String SFUNC = " main";
		initClassLogger();
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.info("New program start at: " + new Date());
			logger.entering();
		}
		NorriviaFormAppletSig applet = new NorriviaFormAppletSig();
		// Set only after the constructor has finished, so initInternal, jbInit and fnImporttext
		// all run while m_isStandalone is still false.
		applet.m_isStandalone = true;
		AppletEnvironment appletEnvironment = new AppletEnvironment(applet, args);
		if (DEBUG_ON) {
			logger.exiting();
		}
	}

	// Konstruktor
	public NorriviaFormAppletSig() {
		final String SFUNC = "NorriviaFormAppletSig(Kostruktor)";
		initClassLogger();
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.entering();
		}
		// Sets the same 730 x 500 size that jbInit applies again.
		setSize(new Dimension(730, 500));
		try {
			// ELSTERINIT und Werte ziehen
			if (DEBUG_ON) {
				logger.finest("invoking initInternal");
			}
			// initInternal must run first: it sets m_import_successful and creates
			// m_norriviaCoala, which the help dialog, jbInit and fnImporttext read.
			initInternal();
			m_impDatenTyp = "Erkl\u00E4rung";
			// Hilfebutton
			m_helpDialog = new HelpDialog(null,
					"NorriviaOnlineManager -  HILFE", false,
					m_import_successful, m_impDatenTyp, m_impProgramm);
			// APPLET-JAVA Aufbau
			if (DEBUG_ON) {
				logger.finest("invoking jbInit");
			}
			jbInit();
			// PFAD-LADE-METHODE
			if (m_import_successful) {
				if (DEBUG_ON) {
					logger.info("File-Import succesful");
				}
				// Only a successful import prints the step 1 and step 2 guide; otherwise jbInit's
				// call to fnPrintHelp has already printed the no-import notice.
				fnImporttext();
			}
		} catch (Exception e) {
			// Fallback for any failure during setup: the import flag is cleared, the buttons are
			// set for the no-import state, jbInit is tried again and the exception text is shown
			// in the progress area so the user sees why no data was loaded.
			CoalaExceptionHandler handler = new CoalaExceptionHandler();
			handler.setLastException(e);
			// Keeps only the last six stack lines for the warning so the log entry stays short.
			String stackInfos = handler.getLastStackLines(6);
			m_import_successful = false;
			if (DEBUG_ON) {
				logger.warning("File-Import NOT succesful, retry to initialize UI, StackInfos: "
						+ stackInfos);
			}
			fnImport(m_import_successful);
			try {
				jbInit();
				m_eAblaufTextArea.append("   " + e.toString());
			} catch (Exception ex) {
				// If even the second layout attempt fails, only console and log output remain,
				// since the text area may not be on screen.
				e.printStackTrace();
				handler = new CoalaExceptionHandler();
				handler.setLastException(ex);
				stackInfos =handler.getLastStackLines(2); 
				logger.severe("Error intitializing UI, StackInfos: "+stackInfos); 
			}
		}
	}

	public String getAppletInfo() {
		return "NorriviaFormApplet";
	}

	/**
	 * Creates a fresh NorriviaCOALA on every call, replacing m_norriviaCoala; reset calls this
	 * again, so configuration and data are read anew each time. The flag is cleared before
	 * importing so every path other than a non-empty import leaves it false.
	 */
	private void initInternal() throws Exception {
		final String SFUNC = "initInternal";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		// Checks NorriviaCOALA.m_DEBUG_ON rather than DEBUG_ON, because DEBUG_ON is synced only
		// after importIni below.
		if (NorriviaCOALA.m_DEBUG_ON) {
			logger.entering();
		}
		// Debug file infos are requested before importIni so the import already reads them.
		NorriviaCOALA coala = new NorriviaCOALA();
		coala.setReadDebugFileInfos(true);
		m_norriviaCoala = coala;
		m_import_successful = false;
		coala.setHomeDir("");
		try {
			m_orgXMLString = coala.importIni();

			// hier diese Klasse auf denselben Debugmodus wie NorriviaCoala
			// eindrehen
			DEBUG_ON = NorriviaCOALA.m_DEBUG_ON;

			// A non-empty string is the only outcome that counts as a successful import.
			if (m_orgXMLString.equals("")) {
				m_import_successful = false;
			} else {
				m_import_successful = true;
			}
		} catch (NorriviaException e) {
			// Fehler 01001003 gilt als "kein Import", alle anderen werden
			// weitergereicht
			if (e.getFehlerNr().equals("01001003")) {
				m_import_successful = false;
			}
			else{
				// Every other NorriviaException goes to the caller; in the constructor that triggers
				// the fallback UI.
				throw e;
			}
		} catch (Exception ex) {
			throw ex;
		}
    	if (DEBUG_ON) {
			logger.exiting();
		}
	}

	/**
	 * Builds the whole layout: a border layout with the green west, north, east and south panels
	 * and the text area in the center. It ends with fnImport and fnPrintHelp, so the button states
	 * and the first message always match m_import_successful at the time of the call.
	 */
	private void jbInit() throws Exception {
		final String SFUNC = "jbInit";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.entering();
		}

		this.setSize(new Dimension(730, 500));
		this.setLayout(m_eBorderLayout);
		m_ePanelSouth.setLayout(buttonPaneNew);
		// Starts disabled; fnImport at the end of this method enables it when the import
		// succeeded.
		m_validateBtn.setEnabled(false);
		m_validateBtn.setAlignmentX(0.5f);
		m_validateBtn.setAlignmentY(0.5f);
		m_validateBtn.setToolTipText("Datensatz\u00FCberpr\u00FCfung der importierten Daten");
		m_validateBtn.setActionCommand("Validate");
		m_validateBtn.setText(" 1. Daten validieren ");
		// Each button forwards to its handler method, so the handlers can also be called directly
		// without going through AWT events.
		m_validateBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				click_validateXML_actionPerformed(e);
			}
		});
		m_SendBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				click_SendBtn_actionPerformed(e);
			}
		});
		m_SendBtn.setToolTipText("");
		m_SendBtn.setActionCommand("test");
		m_SendBtn.setText("3. Senden");
		m_sigOnlyBtn.setActionCommand("SigOnly");
		m_sigOnlyBtn.setText("2. Authentifizieren ");
		m_sigOnlyBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				click_sigOnly_actionPerformedPureJava(e);
			}
		});
		m_breakopBtn.setToolTipText("Schliessen");
		m_breakopBtn.setText("Beenden");
		m_breakopBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				click_breakop_actionPerformed(e);
			}
		});
		m_resetBtn.setEnabled(false);
		m_resetBtn.setToolTipText("");
		m_resetBtn.setActionCommand("Reset");
		m_resetBtn.setText("Zur\u00FCcksetzen");
		m_resetBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				click_resetBtn_actionPerformed(e);
			}
		});
		m_ePanelWest.setLayout(gridBagLayout1);
		// The same RGB colour (67, 122, 83) is used for all surrounding panels so they form one
		// background.
		m_ePanelWest.setBackground(new Color(67, 122, 83));
		m_ePanelSouth.setBackground(new Color(67, 122, 83));
		jPanelRightEast.setLayout(gridBagLayout2);
		jPanelNorth.setBackground(new Color(67, 122, 83));
		jPanelNorth.setLayout(flowLayout1);
		jPanelRightEast.setBackground(new Color(67, 122, 83));
		jLabel2.setBackground(Color.black);
		jLabel2.setFont(new Font("Dialog", Font.BOLD | Font.ITALIC, 12));
		jLabel2.setForeground(Color.black);
		jLabel3.setBackground(Color.black);
		jLabel3.setFont(new Font("Dialog", Font.BOLD | Font.ITALIC, 12));
		jLabel3.setForeground(Color.black);
		jLabel5.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
		jLabel5.setForeground(Color.black);
		jLabel5
				.setText("NorriviaOnlineManager - Ein Produkt der deutschen Steuerverwaltung "
						+ NorriviaCOALA.getM_COALAVERSION());
		jLabel7.setForeground(Color.black);
		jLabel7.setFont(new Font("Dialog", Font.BOLD | Font.ITALIC, 12));
		jPanel1.setBackground(new Color(67, 122, 83));
		jPanel1.setMaximumSize(new Dimension(1000, 1000));
		jPanel1.setLayout(paneLayout1);
		this.add(m_ePanelWest, BorderLayout.WEST);
		// The west panel stacks six labels in grid rows 0, 1, 2, 4, 7 and 8; rows with no
		// component take no height in GridBagLayout, and the top insets of 30 on rows 4 and 7
		// create the visible gaps.
		m_ePanelWest.add(jLabel2, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(30, 0, 0, 0), 0, 0));
		m_ePanelWest.add(jLabel3, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		m_ePanelWest.add(jLabel7, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						30, 0, 5, 0), 0, 0));
		m_ePanelWest.add(jLabel4, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		m_ePanelWest.add(jLabel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 2, 0));
		m_ePanelWest.add(jLabel6, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 5, 0), 0, 0));
		m_ePanelSouth.add(m_validateBtn, null);
		m_ePanelSouth.add(m_sigOnlyBtn, null);
		m_ePanelSouth.add(m_SendBtn, null);
		
		// SIGNATURE
        radioEinfachSignatur.setSelected(true);
        radioMehrfachSignatur.setSelected(false);
		// Adding both radio buttons to one group makes the two modes mutually exclusive, so
		// exactly one of them decides the branch in the authentication handler.
		authGroup.add(radioEinfachSignatur);
		authGroup.add(radioMehrfachSignatur);
		panelMehrfachSignatur.setLayout(new GridBagLayout());
		
	    lblEinfachSignaturTitle.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
	    lblMehrfachSignaturTitle.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);

		// Two-by-two grid of radio button and label. The weights 0.5 for the radio column and 2.0
		// for the label column split extra width 0.5 : 2.0, so the label column gets 80 percent of
		// any spare horizontal space.
		panelMehrfachSignatur.add(radioEinfachSignatur, new GridBagConstraints(0, 0, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE
	            , 0.5, 0.5
	            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panelMehrfachSignatur.add(lblEinfachSignaturTitle, new GridBagConstraints(1, 0, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE
	            , 2.0, 0.5
	            ,GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		panelMehrfachSignatur.add(radioMehrfachSignatur, new GridBagConstraints(0, 1, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE
	            , 0.5, 0.5
	            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panelMehrfachSignatur.add(lblMehrfachSignaturTitle, new GridBagConstraints(1, 1, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE
	            , 2.0, 0.5
	            ,GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Added fourth, so it lands in the first cell of the second row of the 2 x 3 grid.
		m_ePanelSouth.add(panelMehrfachSignatur);
		m_ePanelSouth.add(m_resetBtn, null);
		m_ePanelSouth.add(m_breakopBtn, null);
		this.add(jPanel1, BorderLayout.CENTER);
		this.add(jPanelNorth, BorderLayout.NORTH);
		jPanelNorth.add(jLabel5, null);
		this.add(jPanelRightEast, BorderLayout.EAST);
		this.add(m_ePanelSouth, BorderLayout.SOUTH);
		// Places the text area as the root pane of the PaneLayout so it fills the center region.
		jPanel1.add(m_eAblaufTextArea, new PaneConstraints("m_eAblaufTextArea",
				"m_eAblaufTextArea", "Root", 0.5f));
		// Enabled here and then adjusted by fnImport below: after a successful import it is
		// disabled until validation passes; after a failed import fnImport leaves it enabled.
		m_sigOnlyBtn.setEnabled(true);
		// CLIENT Funktionalitaet
		fnImport(m_import_successful);
		fnPrintHelp();
		if (DEBUG_ON) {
			logger.exiting();
		}
	}

	/**
	 * Sets the button states from the import result. With true, validate and reset are enabled
	 * while authenticate and send are disabled until validation succeeds; with false, validate is
	 * disabled, reset enabled, and authenticate and send keep whatever state they had.
	 */
	private void fnImport(boolean imp) {
		final String SFUNC = "fnImport";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.enteringFinest();
		}
		if (imp) {
			// import erfolgreich
			m_validateBtn.setEnabled(true);
			m_resetBtn.setEnabled(true);
			m_sigOnlyBtn.setEnabled(false);
			m_SendBtn.setEnabled(false);
		} else {
			// import nicht erfolgreich
			m_validateBtn.setEnabled(false);
			m_resetBtn.setEnabled(true);
		}
		if (DEBUG_ON) {
			logger.exitingFinest();
		}
	}

	/**
	 * Prints the step 1 and step 2 guide. It reads the import path from m_norriviaCoala, so it
	 * needs initInternal to have created that object first.
	 */
	private void fnImporttext() {
		final String SFUNC = "fnImporttext";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.enteringFinest();
		}
		if (m_impProgramm == null)
			m_impProgramm = "COALA";
		m_eAblaufTextArea.append("   Ablauf:" + m_LINESEP);
		m_eAblaufTextArea.append(m_LINESEP + "   Schritt 1:");
		m_eAblaufTextArea.append(m_LINESEP + "   Datenimport Ihrer mit '"
				+ m_impProgramm + "' erzeugten ");
		m_eAblaufTextArea.append(m_LINESEP + "   " + m_impDatenTyp
				+ "sdaten wird durchgef\u00FChrt:");
		m_eAblaufTextArea.append(m_LINESEP + "   Importierte Datei: "
				+ m_norriviaCoala.getM_externPath());
		m_eAblaufTextArea.append(m_LINESEP + "   ... ");
		m_eAblaufTextArea
				.append(m_LINESEP
						+ "   Ergebnis: Daten wurde erfolgreich in den NorriviaOnlineManager importiert.");
		m_eAblaufTextArea.append(m_LINESEP + m_LINESEP + "   Schritt 2:");
		m_eAblaufTextArea
				.append(m_LINESEP
						+ "   Bitte f\u00FChren Sie nun eine \u00DCberpr\u00FCfung der Datenstruktur durch.");
		m_eAblaufTextArea
				.append(m_LINESEP
						+ "   Dazu bitte den Knopf 'Daten validieren' dr\u00FCcken."
						+ m_LINESEP);
		if (DEBUG_ON) {
			logger.exitingFinest();
		}
	}

	/**
	 * Hinweis ausgeben, wenn kein Import erfolgt ist
	 */
	private void fnPrintHelp() {
		// Prints the notice only when the import failed, which complements fnImporttext for the
		// successful case.
		if (!m_import_successful) {
			m_eAblaufTextArea
					.append("   Kein Import durchgef\u00FChrt, Daten k\u00F6nnen \u00FCber das Formular eingegeben werden.");
		}
	}

	/**
	 * Validates the imported XML through m_norriviaCoala and prints the transfer and user-data
	 * header return codes. Only the transfer header code decides the outcome: success enables the
	 * send and authenticate buttons and prints step 3.
	 */
	void click_validateXML_actionPerformed(ActionEvent e) {
		final String SFUNC = "#click_validateXML_actionPerformed";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.entering();
    		logger.finest("xml:\r\n" + m_orgXMLString);
		}
		try {
			// Every click starts again from the imported string; m_NorriviaXMLString is overwritten
			// each time.
			m_NorriviaXMLString = m_orgXMLString;
			m_eAblaufTextArea.append(m_LINESEP
					+ "Datenstruktur wird \u00FCberpr\u00FCft ...");
			if (DEBUG_ON) {
				logger.finest("validate XML...");
			}
			Norrivia_THeader tHeader = new Norrivia_THeader(m_NorriviaXMLString);

			// 1. Datenueberpruefung
			String returnXML = m_norriviaCoala.validateNorriviaXML(m_NorriviaXMLString);
			Norrivia_ReturnCode thRC = new Norrivia_ReturnCode(NorriviaXMLWorker
					.tag2tag(returnXML, "TransferHeader", 0));
			m_eAblaufTextArea.append(m_LINESEP);
			setStatusMeldungTH(thRC);

			Norrivia_ReturnCode nhRC = new Norrivia_ReturnCode(NorriviaXMLWorker
					.tag2tag(returnXML, "NutzdatenHeader", 0));
			m_eAblaufTextArea.append(m_LINESEP);
			setStatusMeldungNH(nhRC);

			// ergebnis AUSGABE
			m_eAblaufTextArea.append(m_LINESEP);

			m_eAblaufTextArea.append(m_LINESEP);

			// A transfer code of "0", null or an empty string all count as success, so a response
			// without a code is treated as valid; the user-data header code is only shown and
			// never tested.
			if ("0".equalsIgnoreCase(thRC.getRueckgabecode())
					|| (thRC.getRueckgabecode() == null)
					|| ("".equals(thRC.getRueckgabecode()))) {
				 m_eAblaufTextArea
							.append(m_LINESEP+"   ----------------------------------------");				
						m_eAblaufTextArea
						.append(m_LINESEP
								+ "   \u00DCberpr\u00FCfung der Datenstruktur erfolgt.");
				m_eAblaufTextArea
						.append(m_LINESEP
								+ "   Ergebnis: \u00DCberpr\u00FCfung erfolgreich.");
				m_eAblaufTextArea
						.append(m_LINESEP
								+ "   Sie k\u00F6nnen jetzt Ihre Daten verschl\u00FCsselt senden.");
				m_eAblaufTextArea
						.append(m_LINESEP
								+ m_LINESEP
								+ m_LINESEP
								+ "Schritt 3:");
				m_eAblaufTextArea
						.append(m_LINESEP
								+ m_LINESEP
								+ "Wollen Sie die Daten vor dem Senden authentifizieren,");
				m_eAblaufTextArea
						.append(m_LINESEP
								+ " dann dr\u00FCcken Sie '2. Authentifizieren'.");
				m_eAblaufTextArea
						.append(m_LINESEP
								+ m_LINESEP
								+ "Wollen Sie die Daten unauthentifiziert abgeben, dann");
				m_eAblaufTextArea
						.append(m_LINESEP
								+ " dr\u00FCcken Sie sofort: 3. Senden.");
				m_eAblaufTextArea
						.append(m_LINESEP
								+ m_LINESEP
								+ "ACHTUNG: WENN SIE UNAUTHENTIFIZIERT SENDEN,"
								+ m_LINESEP
								+ "M\u00DCSSEN SIE DEN WERT IM VORGANG-TAG (Testfall.xml)"
								+ m_LINESEP
								+ "auf \"send-NoSig\" SETZEN UND DANACH \"ZUR\u00DCCKSETZEN\""
								+ m_LINESEP + "DR\u00DCCKEN!");
				// These two buttons stay disabled after a failed validation, so the user cannot
				// authenticate or send data that did not pass this check.
				m_SendBtn.setEnabled(true);
				m_sigOnlyBtn.setEnabled(true);
				if (DEBUG_ON) {
					logger.info("XML Validation OK");
				}

			} else {
				m_eAblaufTextArea
						.append(m_LINESEP
								+ "   ----------------------------------------");
				m_eAblaufTextArea
						.append(m_LINESEP
								+ "   \u00DCberpr\u00FCfung nicht erfolgreich!");
				if (DEBUG_ON) {
					logger.info(m_LINESEP + "XML Validation failed");
				}
			}
		} catch (Throwable ex) {
			m_eAblaufTextArea
					.append(m_LINESEP
							+ "   XML Import konnte nicht validiert werden "
							+ ex + m_LINESEP);
			ex.printStackTrace();
		}
	}

	/**
	 * Authenticates the imported XML in three gated steps: the device is initialised from config,
	 * prepared through NorriviaCOALASig, and then used to sign or authenticate with a PIN. Each
	 * step reports a return code inside an XML string, and only "0" lets the next step run. A
	 * wrong PIN leads into handlePINError, and the finally block frees the token resources on
	 * every path once a device exists.
	 */
	void click_sigOnly_actionPerformedPureJava(ActionEvent e) {
		final String SFUNC = "click_sigOnly_actionPerformedPureJava";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.entering();
		}
		getAppletContext().showStatus(m_sigOnlyBtn.getText());
		// Uses the imported original, not the validated working copy; both hold the same string
		// after validation.
		String originalXml = m_orgXMLString;

		NorriviaCOALASig coalaSig = new NorriviaCOALASig(m_norriviaCoala);
		PreparedSigDevice sigDevice = null;
		try {
			// 0. Wichtig vor der eigentlichen Signatur ist eine Ueberpruefung
			// des TransferHeader, NutzdatenHeader auf Signatur

			// 0.1 TransferHeader / NutzdatenHeader
			if (DEBUG_ON) {
				logger.finest("check NutzdatenHeader/TransferHeader");
			}
			Norrivia_ReturnCode sigReturn = new Norrivia_ReturnCode(NorriviaXMLWorker
					.tag2tag(originalXml, "TransferHeader", 0));
			sigReturn = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(
					originalXml, "NutzdatenHeader", 0));
			m_eAblaufTextArea.append(m_LINESEP);
			m_eAblaufTextArea
					.append("\u00DCberpr\u00FCfung NutzdatenHeader/TransferHeader abgeschlossen\n");

			// 1. PreparedSigDevice erzeugen und initialisieren
			m_eAblaufTextArea.append(m_LINESEP);
			m_eAblaufTextArea.append("erzeuge PreparedSigDevice");
			if (DEBUG_ON) {
				logger
						.finest("NutzdatenHeader/TransferHeader ok, starting Authentification with Creation of PreparedSigDevice");
			}

			// Creates the device object first; initToken below then selects the concrete
			// certificate or token.
			sigDevice = PreparedSigDeviceFactory.createPreparedSigDevice();
			m_eAblaufTextArea.append(m_LINESEP);
			m_eAblaufTextArea.append("PreparedSigDevice erzeugt, Initialisierung...");
			if (DEBUG_ON) {
				logger
						.finest("PreparedSigDevice created, initialze it from config");
			}
			// The initializer carries a device id from config: id 0 comes with a certificate path,
			// ids 1 to 3 with a library name, which is why the branch below passes one or the
			// other to initToken.
			PreparedSigDeviceInitializer initializer = initPreparedSignDeviceFromConfig();
			// Id 0: Softzertifikat, benoetigt den Zertifikatspfad
			if (initializer.getSignDeviceId() == 0) {
				sigDevice.initToken(initializer.getSignDeviceId(), initializer
						.getCertPath());
			} else {
				sigDevice.initToken(initializer.getSignDeviceId(), initializer
						.getLibraryName());
			}
			// Collects failure from any of the gates so one place at the end decides between the
			// error report and the success output.
			boolean error = false;
			// Initialisation success is read from the return code carried by getReadySignedXml.
			// Only "0" continues to prepareNorriviaXMLSig; any other code is logged and later shown
			// through handleError.
			sigReturn = new Norrivia_ReturnCode(sigDevice.getReadySignedXml());
			if ("0".equals(sigReturn.getRueckgabecode())) {
				if (DEBUG_ON) {
					logger
							.info("PreparedSigDevice Initialisation successful, call prepareNorriviaXMLSig");
				}
				m_eAblaufTextArea.append(m_LINESEP);
				m_eAblaufTextArea.append("Initialisierung erfolgt, rufe prepareNorriviaXMLSig auf...");
				sigDevice = coalaSig.prepareNorriviaXMLSig(sigDevice);

				String readySignedXml = "";
				// Tracks the exact XML that was signed, so a PIN retry in handlePINError signs the
				// same input: the encrypted XML in multi mode, the unencrypted original in single
				// mode.
				String xmlToSign = originalXml;
				sigReturn = new Norrivia_ReturnCode(sigDevice.getReadySignedXml());
				// Second gate, after prepareNorriviaXMLSig: again only "0" lets the PIN step and the
				// signing run.
				if ("0".equals(sigReturn.getRueckgabecode())) {
					m_eAblaufTextArea.append(m_LINESEP);
					m_eAblaufTextArea.append("prepareNorriviaXMLSig erfolgreich, rufe needsPin und handlePin auf...");
					// A value greater than zero makes handlePINDialog show the PIN dialog;
					// otherwise an empty PIN is passed on.
					int needsPin = sigDevice.needsPin();
					if (DEBUG_ON) {
						logger.finest("call needsPin = " + needsPin);
					}
					String pin = handlePINDialog(needsPin, null);

					if (DEBUG_ON) {
						logger
								.info("prepareNorriviaXMLSig successful, call makeNorriviaXmlSign/makeNorriviaXmlAuth");
					}

					// The radio selection picks the mode. Multi (Datenteil, send-Auth) goes
					// through makeNorriviaXmlAuth on the encrypted XML; single (Nutzdaten, send-Sig)
					// goes through makeNorriviaXmlSign on the unencrypted original.
					if (radioMehrfachSignatur.isSelected()) {
						m_eAblaufTextArea.append(m_LINESEP);
						m_eAblaufTextArea.append("fertig, rufe makeNorriviaXmlAuth auf...");
						// build Org-XML
						String encryptedXml = m_norriviaCoala
								.makeSendXML(originalXml);
						xmlToSign = encryptedXml;
						if (DEBUG_ON) {
							writeToFileOverWrite("encryptedXml.xml",
									encryptedXml, false);
						}
						readySignedXml = coalaSig.makeNorriviaXmlAuth(
								encryptedXml, pin, sigDevice);
						if (DEBUG_ON) {
							writeToFileOverWrite("newAuthXml.xml",
									readySignedXml, false);
						}
					} else {
						m_eAblaufTextArea.append(m_LINESEP);
						m_eAblaufTextArea.append("fertig, rufe makeNorriviaXmlSign auf...");
						readySignedXml = coalaSig.makeNorriviaXmlSign(
								originalXml, pin, sigDevice);
					}

					// The signed result carries its own return code, parsed here to decide between
					// success and the PIN retry path.
					sigReturn = new Norrivia_ReturnCode(readySignedXml);
					if ("0".equals(sigReturn.getRueckgabecode())) {
						m_eAblaufTextArea.append(m_LINESEP);
						m_eAblaufTextArea.append("successful, enjoy authentificated XML!!");
						if (DEBUG_ON) {
							logger
									.info("makeNorriviaXmlSign successful, got ready signed XML");
							logger.finest("readySignedXml = \n"
									+ readySignedXml);
						}
					} else {
						error = true;
						// Only the two wrong-PIN codes are retried; any other code leaves error
						// set and ends in handleError.
						if (COALASigExceptionHandler.FALSCHE_PIN.equals(sigReturn.getRueckgabecode())
								|| COALASigExceptionHandler.FALSCHE_PIN_SPERR_WARNUNG.equals(sigReturn
										.getRueckgabecode())) {
							readySignedXml = handlePINError(needsPin,
									xmlToSign, sigDevice, coalaSig,
									sigReturn);
							sigReturn = new Norrivia_ReturnCode(readySignedXml);
							if ("0".equals(sigReturn.getRueckgabecode())) {
								error = false;
							}
						}
					}
					// ready; a failed run leaves no signed XML to send
					m_signedXml = error ? null : readySignedXml;
				} else {
					error = true;
					logger.severe("Error \"" + sigReturn.getRueckgabecode()
							+ "\" opening SigDevice");
				}
			} else {
				error = true;
				logger.severe("Error \"" + sigReturn.getRueckgabecode()
						+ "\" initializing SigDevice");
			}
			// On failure the shown code is read again from the device's last result, not from the
			// signing output, and printed with handleError.
			if (error) { 				
				logger.warning("Failed XML = " + originalXml);
				sigReturn = new Norrivia_ReturnCode(sigDevice.getReadySignedXml());
				handleError(sigReturn);
			} else {
				m_eAblaufTextArea.append(m_LINESEP);
				// On success the return code of the signed XML is printed in the transfer header
				// format.
				setStatusMeldungTH(sigReturn);
				if (DEBUG_ON) {
					logger.info("Congratulations! Authentification completely successful!");
				}
			}

			if (DEBUG_ON) {
				logger.exiting();
			}			
		} catch (NorriviaException ex) {
			if (DEBUG_ON) {
				logger.warning("Failed XML = " + originalXml);				
				ex.printStackTrace();
			}
			// For a NorriviaException the return code is taken from the device and printed
			// together with the exception message and error number.
			Norrivia_ReturnCode sigReturn = sigDevice.getReturnCode();
			setStatusMeldungWithExTH(sigReturn, ex);
		} catch (Exception ee) {
			if (DEBUG_ON) {
				logger.warning("Failed XML = " + originalXml);				
				ee.printStackTrace();
			}			
			// Any other exception or error is shown as plain text so the user learns that nothing
			// was submitted.
			m_eAblaufTextArea.append(m_LINESEP
					+ "   Daten wurden nicht eingereicht:" + m_LINESEP + "   "
					+ ee);
		} catch (Throwable t) {
			if (DEBUG_ON) {
				logger.warning("Failed XML = " + originalXml);	
				t.printStackTrace();
			}			
			m_eAblaufTextArea.append(m_LINESEP
					+ "   Daten wurden nicht eingereicht:" + m_LINESEP + "   "
					+ t);
		} finally {
			// 3. freeTokenResources
			if (sigDevice != null) {
				// Runs on success, on every error and on exceptions alike, so the token is
				// released once a device object has been created.
				sigDevice.freeTokenResources();
			}
		}
	}

	/**
	 * read-in encryptedXml from file, name is passed or the default
	 * "encryptedXml.xml" is used if path is null or empty
	 * 
	 * @param path
	 * @return encrypted XML-String
	 */
	private String readEncryptedXml(String path) {
		// Reads the given file, or "encryptedXml.xml" when the path is null or empty, which is the
		// same name the debug output of multi-mode authentication writes. Any exception is printed
		// and the method returns null.
		byte buf[] = new byte[8192];
		FileInputStream fis = null;
		if (path == null || "".equals(path)) {
			// fertig Verschluesseltes XML zum Einlesen
			path = "encryptedXml.xml";
		}
		String xml = null;
		int ret = -1;
		try {
			fis = new FileInputStream(path);
			do {
				ret = fis.read(buf);
			} while (ret > 0);
			fis.close();

			xml = new String(buf);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xml;
	}

	/**
	 * 
	 * @param _needsPin
	 * @param _originalXml
	 * @param _sigDevice
	 * @param _coalaSig
	 * @param _returnCode
	 * @return new signed XML
	 * @throws NorriviaException
	 */
	private String handlePINError(int _needsPin, String _originalXml,
			PreparedSigDevice _sigDevice, NorriviaCOALASig _coalaSig,
			Norrivia_ReturnCode _returnCode) throws NorriviaException {
		// Repeats the signing after a wrong PIN. The warning code first asks the user whether to
		// try again, the plain wrong-PIN code prompts at once, and each new wrong-PIN result
		// recurses, so retries go on until the device returns "0", another code, or the user
		// declines. The returned XML always carries a return code that the caller parses again.
		final String SFUNC = "handlePINError";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.entering();
		}
		boolean error = true;
		Norrivia_ReturnCode sigReturn = _returnCode;
		// Starts from a header XML built from the incoming code, so when the user aborts the
		// caller parses back the same error code and keeps its error flag set.
		String readySignedXml = NorriviaSig
				.returnCodeToTHeaderXML(sigReturn);
		setStatusMeldungTH(sigReturn);
		// The warning code gets a yes/no confirmation before another attempt; declining shows a
		// cancel message and returns the error XML unchanged.
		if (COALASigExceptionHandler.FALSCHE_PIN_SPERR_WARNUNG.equals(sigReturn.getRueckgabecode())) {
			int response = JOptionPane.showConfirmDialog(this, sigReturn
					.getRueckgabetext()
					+ ".\r\n Neuer Versuch oder Abbruch?", "WARNUNG!",
					JOptionPane.YES_NO_OPTION);
			if (response == JOptionPane.YES_OPTION) {
				// neuer Versuch starten
				String pinNeu = handlePINDialog(_needsPin,
						"Falsche Pin, neuer Versuch");
				// The mode is read from the radio buttons at retry time and picks
				// makeNorriviaXmlAuth or makeNorriviaXmlSign, matching the choice made in the
				// first attempt as long as the selection is unchanged.
				readySignedXml = radioMehrfachSignatur.isSelected() ? _coalaSig.makeNorriviaXmlAuth(
						_originalXml, pinNeu, _sigDevice) : _coalaSig.makeNorriviaXmlSign(_originalXml,
						pinNeu, _sigDevice);
				sigReturn = new Norrivia_ReturnCode(readySignedXml);
				if ("0".equals(sigReturn.getRueckgabecode())) {
					error = false;
				} else if (COALASigExceptionHandler.FALSCHE_PIN.equals(sigReturn.getRueckgabecode())
						|| COALASigExceptionHandler.FALSCHE_PIN_SPERR_WARNUNG.equals(sigReturn.getRueckgabecode())) {
					readySignedXml = handlePINError(_needsPin, _originalXml,
							_sigDevice, _coalaSig, sigReturn);
					sigReturn = new Norrivia_ReturnCode(readySignedXml);
					if ("0".equals(sigReturn.getRueckgabecode())) {
						error = false;
					} else {
						// WENN der zweite Versuch alsauch schief geht->Error
						setStatusMeldungTH(sigReturn);
					}
				}
			} else {
				JOptionPane.showMessageDialog(this, "Abbruch durch Benutzer");
			}
		} else if (COALASigExceptionHandler.FALSCHE_PIN.equals(sigReturn.getRueckgabecode())) {
			// nochmal Pin eingeben!
			String pinNeu = handlePINDialog(_needsPin,
					"Falsche Pin, neuer Versuch");
			readySignedXml = radioMehrfachSignatur.isSelected() ? _coalaSig.makeNorriviaXmlAuth(
					_originalXml, pinNeu, _sigDevice) : _coalaSig.makeNorriviaXmlSign(_originalXml, pinNeu,
					_sigDevice);
			sigReturn = new Norrivia_ReturnCode(readySignedXml);
			if ("0".equals(sigReturn.getRueckgabecode())) {
				error = false;
			} else if (COALASigExceptionHandler.FALSCHE_PIN.equals(sigReturn.getRueckgabecode())
					|| COALASigExceptionHandler.FALSCHE_PIN_SPERR_WARNUNG.equals(sigReturn.getRueckgabecode())) {
				readySignedXml = handlePINError(_needsPin, _originalXml,
						_sigDevice, _coalaSig, sigReturn);
				sigReturn = new Norrivia_ReturnCode(readySignedXml);
				if ("0".equals(sigReturn.getRueckgabecode())) {
					error = false;
				} else {
					setStatusMeldungTH(sigReturn);
				}
			}
		} else if ("0".equals(sigReturn.getRueckgabecode())) {
			error = false;
		}
		if (error) {
			logger.severe("Error \"" + sigReturn.getRueckgabecode()
					+ "\": performing Authentification");
		} else {
			logger.info("Authentification OK");
		}

		if (DEBUG_ON) {
			logger.exiting();
		}
		return readySignedXml;
	}

	/**
	 * Authentifizierung erfolgt nicht / nicht moeglich
	 * 
	 * @param sigReturn
	 */
	private void handleError(Norrivia_ReturnCode sigReturn) {
		m_eAblaufTextArea.append(m_LINESEP + "THRcCode:"
				+ sigReturn.getRueckgabecode());
		m_eAblaufTextArea.append(m_LINESEP + "THRcText:"
				+ sigReturn.getRueckgabetext());
		m_eAblaufTextArea.append(m_LINESEP + "THStackCode:"
				+ sigReturn.getStackcode());
		m_eAblaufTextArea.append(m_LINESEP + "THStackText:"
				+ sigReturn.getStacktext());
		m_eAblaufTextArea.append(m_LINESEP
				+ "   Daten wurden nicht authentifiziert" + m_LINESEP);
	}

	/**
	 * PinDialog modal, liefert einen leeren String wenn keine Pin noetig ist
	 * 
	 * @param _needsPin
	 * @param _newTitle
	 */
	private String handlePINDialog(int _needsPin, String _newTitle) {
		// An empty PIN is returned when no PIN is needed, which is the value the sign calls then
		// receive.
		String PIN = "";
		if (_needsPin > 0) {
			String title = "PIN eingeben (Test)";
			if (_newTitle != null) {
				title = _newTitle;
			}
			// The dialog is modal, so getPW is read only after the user has closed it; the
			// password is then turned into a String.
			PINEingabe pinEingabe = new PINEingabe(null, title, true);
			PIN = new String(pinEingabe.getPW());
		}
		return PIN;
	}

	// BEENDEN BUTTON
	void click_breakop_actionPerformed(ActionEvent e) {
		// Terminates the JVM with status 0 through System.exit.
		System.exit(0);
	}

	/**
	 * Re-imports the data only when the previous import succeeded, for example after the user has
	 * edited the data file as the instructions ask. It clears the text area, prints the guide
	 * again, disables authenticate and send, drops any signed XML, restores single signature mode
	 * and sets the encoding from config before fnImport sets the buttons.
	 */
	void click_resetBtn_actionPerformed(ActionEvent e) {
		final String SFUNC = "m_resetBtn_actionPerformed";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.entering();
		}
		try {

			if (m_import_successful) {
				// ELSTERINIT und Werte ziehen
				initInternal();
				m_eAblaufTextArea.setText("");
				fnImporttext();
				// FUNKTIONEN
				m_SendBtn.setEnabled(false);
				m_sigOnlyBtn.setEnabled(false);
				// Signatur zuruecksetzen
				m_signedXml = null;
		        radioEinfachSignatur.setSelected(true);
		        radioMehrfachSignatur.setSelected(false);					
				// COALACONFIG
				java.io.File coalacon = new java.io.File(
						NorriviaCOALA.m_CONFIGDATEI);
				// The encoding is read from the INFO section, with ISO-8859-1 when the key is
				// missing, and applied only if the config file exists; otherwise the encoding that
				// the new NorriviaCOALA was created with stays in use.
				if (coalacon.exists()) {
					String encoding = FileAccess.getIniValue("INFO", "Encoding",
							"ISO-8859-1", NorriviaCOALA.m_CONFIGDATEI);
					m_norriviaCoala.setEncoding(encoding);
				}
				fnImport(m_import_successful);

			}
		} catch (Exception ex) {
			// On failure the import is treated as lost: validate is disabled through fnImport and
			// the error is logged with its stack trace.
			ex.printStackTrace();
			m_eAblaufTextArea.append(ex.toString());
			m_import_successful = false;
			fnImport(m_import_successful);
			handleUnexpectedEx(logger, ex);
		}
		if (DEBUG_ON) {
			logger.exiting();
		}
	}

	/**
	 * @param _logger
	 *            Logger instance to log with
	 * @param _ex
	 *            Exception to handle
	 */
	private static void handleUnexpectedEx(CoalaLogger _logger, Exception _ex) {
		// Sicherheitshalber: Logger nochmal wiederherstellen aus Klassenvariable
		initClassLogger();
		CoalaExceptionHandler handler = new CoalaExceptionHandler();
		handler.logError(_logger, null, _ex);		
		if (DEBUG_ON) {
			_ex.printStackTrace();
		}
	}

	// Senden BUTTON - ALLE PARAMETER VORHANDEN
	void click_SendBtn_actionPerformed(ActionEvent e) {
		final String SFUNC = "m_SendBtn_actionPerformed";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.entering();
		}
		String ipProxy = "";
		String portProxy = "";
    	String authPerformed = " unauthentifiziertes Xml";			// Wird in allen Msgs ausgegeben
		String xmlToSend = m_orgXMLString;
		if (DEBUG_ON) {
    		logger.finest("xml:\r\n" + m_orgXMLString);			
		}
    	try {
    		// Tag <Vorgang> im originalen XML auslesen
    		Norrivia_THeader header = new Norrivia_THeader(xmlToSend);
    		// The Vorgang suffix selects the path. For example "send-NoSig" lets unsigned XML
    		// through, "send-Sig" without a signed XML stops with instructions, and "send-Auth"
    		// skips encryption further down.
    		String vorgang = header.getVorgang();    		
			// m_signedXml is non-null only after a successful authentication run and then replaces
			// the imported XML as payload. The Vorgang value checked here still comes from the
			// header of the imported XML.
			if (m_signedXml != null) {
				authPerformed = " authentifiziertes Xml";
				xmlToSend = m_signedXml;
				if (DEBUG_ON) {
					if (vorgang.endsWith("-Sig") || vorgang.endsWith("-Sig-Offline")) {
						writeToFileOverWrite("xmlSigVorVerschluesselung.xml", xmlToSend, false);
					}					
					logger.info("sending authentificated Xml...");
				}
			} else {
				if (DEBUG_ON) {
					writeToFileOverWrite("xmlSigVorVerschluesselung.xml", xmlToSend, false);
					logger.finest("sending NOT authentificated Xml, checking Vorgang-Tag...");
				}
	    		// Both suffixes are tested because "send-NoSig-Offline" does not end in "NoSig".
	    		if (!vorgang.endsWith("NoSig") 
	    				&& !vorgang.endsWith("NoSig-Offline")) {
	    			// Sendet dieser Client unauthentifiziert ?
	    			// Dann muss man dies auch so kennzeichnen
	    			if (DEBUG_ON) {
	    				logger.warning("Vorgang-Tag falsch gesetzt: " +
	    						"Bei Senden von unauthentifiziertem XML muss dies den Wert "
	    						+ "\"NoSig\" haben...");
	    			}
	    			m_eAblaufTextArea.append(m_LINESEP
	    					+ "*******************************************************");
	    			m_eAblaufTextArea.append(m_LINESEP+"Sie wollen"+authPerformed);
					m_eAblaufTextArea.append(m_LINESEP
							+ "senden. Bitte \u00E4ndern Sie");
					m_eAblaufTextArea.append(" in der Datei Testfall.xml den");
					m_eAblaufTextArea.append(m_LINESEP
							+ "Inhalt des Tags \"Vorgang\" " + m_LINESEP
							+ "auf \"send-NoSig\" oder tragen Sie in der "
							+ "coala.config unter DATA den Wert "
							+ "\"PATH=TestfallNoAuth.xml\" ein." + m_LINESEP
							+ "Dr\u00FCcken Sie DANACH \"Zur\u00FCcksetzen\"");
					// Returns without sending and without changing any state; after fixing the
					// Vorgang value, reset must re-import the data so the new value is read.
					return;
				}
			}

			// Pruefe zunaechst global, ob ein Proxy eingetragen ist !!
			if (DEBUG_ON) {
				logger.finest("checking if Proxy is configured...");
			}
			// Proxy IP and port come from the Transfer section with empty defaults and are passed
			// on unchanged to transferSendXML.
			ipProxy = FileAccess.getIniValue("Transfer",
					"ProxyIP",
					"", NorriviaCOALA.m_CONFIGDATEI);
			portProxy = FileAccess.getIniValue("Transfer",
					"ProxyPort", "", NorriviaCOALA.m_CONFIGDATEI);
			if (DEBUG_ON) {
				if (ipProxy == null || "".equals(ipProxy)) {
					logger.info("No Proxy configured");
				} else {
					logger.info("Proxy-Settings: " 
							+ "Proxy-IP: " + ipProxy + "\r\n"
							+ "Proxy-Port: " + portProxy);
				}
			}

			m_eAblaufTextArea.append(m_LINESEP
					+ "*******************************************************");
			m_eAblaufTextArea
			.append(m_LINESEP + "sende" + authPerformed);
			m_eAblaufTextArea.append(m_LINESEP);
			m_eAblaufTextArea.append("verschl\u00FCsseln: --------------------------");
			m_eAblaufTextArea.append(m_LINESEP);
			String SendXML = "";

			// Datenteil bereits bei der Authentifizierung verschluesselt
			if (vorgang.endsWith("Auth") || vorgang.endsWith("Auth-Offline")) {
					SendXML = xmlToSend;
			} else { // normale Verschluesselung
				SendXML = m_norriviaCoala.makeSendXML(xmlToSend);
				if (DEBUG_ON) {
					writeToFileOverWrite("xmlSigNachVerschluesselung.xml", SendXML, false);
				}	
			}

			// Prints the header return codes of the encrypted payload before the transfer starts.
			Norrivia_ReturnCode thRC = new Norrivia_ReturnCode(NorriviaXMLWorker
					.tag2tag(SendXML, "TransferHeader", 0));
			setStatusMeldungTH(thRC);
			if (DEBUG_ON) {
				StringBuffer logBuffer = buildRcLogBuffer(thRC);
				logger.info(logBuffer.toString());
			}
			Norrivia_ReturnCode nhRC = new Norrivia_ReturnCode(NorriviaXMLWorker
					.tag2tag(SendXML, "NutzdatenHeader", 0));
			setStatusMeldungNH(nhRC);
			if (DEBUG_ON) {
				StringBuffer logBuffer = buildRcLogBuffer(nhRC);
				logger.info(logBuffer.toString());
			}

			// SendXML -> senden
			if (DEBUG_ON) {
				logger.info("starting to send...");
			}
			m_eAblaufTextArea.append("senden: --------------------------");
			// The transfer returns XML whose headers are parsed again for the post-transfer
			// status.
			String returnXMLs = m_norriviaCoala.transferSendXML(SendXML, ipProxy, portProxy);

			thRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(
					returnXMLs, "TransferHeader", 0));
			setStatusMeldungTH(thRC);
			if (DEBUG_ON) {
				StringBuffer logBuffer = buildRcLogBuffer(thRC);
				logger.info(logBuffer.toString());
			}
			nhRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(
					returnXMLs, "NutzdatenHeader", 0));
			setStatusMeldungNH(nhRC);
			if (DEBUG_ON) {
				StringBuffer logBuffer = buildRcLogBuffer(nhRC);
				logger.info(logBuffer.toString());
			}

			// decrypt?
			m_eAblaufTextArea
					.append(m_LINESEP + "---entschl\u00FCsseln ----");
			if (DEBUG_ON) {
				logger.info("data sent, decrypt...");
			}
			String returnXMLt = returnXMLs;
			// Decryption runs only when the transfer return code is "0". For any other code the raw
			// response is kept and the Transferticket is read from it.
			if ("0".equals(thRC.getRueckgabecode())) {
				returnXMLt = m_norriviaCoala.readTransferXML(returnXMLs);
				thRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(
						returnXMLt, "TransferHeader", 0));
				setStatusMeldungTH(thRC);
				if (DEBUG_ON) {
					StringBuffer logBuffer = buildRcLogBuffer(thRC);
					logger.info(logBuffer.toString());
				}
				nhRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(
						returnXMLt, "NutzdatenHeader", 0));
				setStatusMeldungNH(nhRC);
				if (DEBUG_ON) {
					StringBuffer logBuffer = buildRcLogBuffer(nhRC);
					logger.info(logBuffer.toString());
					logger.fine("decrypted XML:\r\n" + returnXMLt);
					writeToFileOverWrite("decryptedXML.xml", returnXMLt, false);
				}
			}

			// Reads the transfer ticket from the decrypted response when decryption ran, otherwise
			// from the raw response.
			Norrivia_THeader return_tHeader = new Norrivia_THeader(returnXMLt);
			m_eAblaufTextArea
					.append(m_LINESEP + m_LINESEP + "Transferticket: "
							+ return_tHeader.getTransferticket() + m_LINESEP);

			m_eAblaufTextArea.append(m_LINESEP + "Apl: --- ENDE ----");
		} catch (Throwable ex) {
			// Any exception or error from parsing, encryption or transfer ends here with a message
			// in the text area.
			m_eAblaufTextArea
					.append(m_LINESEP
							+ "   XML Import konnte nicht validiert werden "
							+ ex + m_LINESEP);
			ex.printStackTrace();
		}
		if (DEBUG_ON) {
			logger.exiting();
		}
	}

	/**
	 * builds a log text from the given return code
	 * 
	 * @param nhRC
	 */
	private StringBuffer buildRcLogBuffer(Norrivia_ReturnCode nhRC) {
		// Builds four lines, each ending in CR LF, holding code, text, stack code and stack text
		// of the given return code.
		final String CTRLF = "\r\n";
		// just log return codes
		StringBuffer logBuffer = new StringBuffer("NHRcCode: ");
		logBuffer.append(nhRC.getRueckgabecode());
		logBuffer.append(CTRLF);
		logBuffer.append("NHRcText: ");
		logBuffer.append(nhRC.getRueckgabetext());
		logBuffer.append(CTRLF);
		logBuffer.append("NHStackCode: ");
		logBuffer.append(nhRC.getStackcode());
		logBuffer.append(CTRLF);
		logBuffer.append("NHStackText:");
		logBuffer.append(nhRC.getStacktext());
		logBuffer.append(CTRLF);
		return logBuffer;
	}

	/**
	 * writes a String into a file with the configured encoding
	 * 
	 * @param path
	 *            name of the file
	 * @param stringToWrite
	 *            writable String
	 * @param overWrite
	 *            passed as append flag; false replaces the file content
	 */
	private void writeToFileOverWrite(String path, String stringToWrite,
			boolean overWrite) {
		// The path is relative, so debug files land in the working directory of the process.
		File pathFile = new File(path);
		try {
			// Datei Zusammenbau mit Write und Encoding
			OutputStreamWriter w = null;
			// Uses the encoding currently set on m_norriviaCoala. An IOException is only printed,
			// and the caller is not told.
			w = new OutputStreamWriter(new FileOutputStream(pathFile,
					overWrite), m_norriviaCoala.getEncoding());
			w.write(stringToWrite);
			w.flush();
			w.close();
		} catch (IOException e) {
			System.out.println("could not write file " + path);
			e.printStackTrace();
		}

	}

	/**
	 * setStatusMeldungNH
	 */

	private void setStatusMeldungNH(Norrivia_ReturnCode nhRC) {
		m_eAblaufTextArea.append(m_LINESEP + m_LINESEP + "NHeader:");
		m_eAblaufTextArea.append(m_LINESEP + m_LINESEP + "NHRcCode:"
				+ nhRC.getRueckgabecode());
		m_eAblaufTextArea.append(m_LINESEP + "NHRcText:"
				+ nhRC.getRueckgabetext());
		m_eAblaufTextArea.append(m_LINESEP + "NHStackCode:"
				+ nhRC.getStackcode());
		m_eAblaufTextArea.append(m_LINESEP + "NHStackText:"
				+ nhRC.getStacktext());
	}

	/**
	 * setStatusMeldungTH
	 */
	private void setStatusMeldungTH(Norrivia_ReturnCode thRC) {
		// Prints a "THeader" block in the same layout as setStatusMeldungNH, for transfer header
		// codes.
		m_eAblaufTextArea.append(m_LINESEP + m_LINESEP + "THeader:");
		m_eAblaufTextArea.append(m_LINESEP + m_LINESEP + "THRcCode:"
				+ thRC.getRueckgabecode());
		m_eAblaufTextArea.append(m_LINESEP + "THRcText:"
				+ thRC.getRueckgabetext());
		m_eAblaufTextArea.append(m_LINESEP + "THStackCode:"
				+ thRC.getStackcode());
		m_eAblaufTextArea.append(m_LINESEP + "THStackText:"
				+ thRC.getStacktext());
	}

	/**
	 * Prints the four user-data header fields followed by the exception message and its error
	 * number, without the block title.
	 */
	private void setStatusMeldungWithExNH(Norrivia_ReturnCode nhRC,
			NorriviaException ex) {
		m_eAblaufTextArea.append(m_LINESEP + "NHRcCode:"
				+ nhRC.getRueckgabecode());
		m_eAblaufTextArea.append(m_LINESEP + "NHRcText:"
				+ nhRC.getRueckgabetext());
		m_eAblaufTextArea.append(m_LINESEP + "NHStackCode:"
				+ nhRC.getStackcode());
		m_eAblaufTextArea.append(m_LINESEP + "NHStackText:"
				+ nhRC.getStacktext());
		m_eAblaufTextArea.append(m_LINESEP
				+ "   Daten wurden nicht authentifiziert:" + m_LINESEP + "   "
				+ ex.getMessage());
		m_eAblaufTextArea.append(m_LINESEP + "   Return Code=" + m_LINESEP
				+ "   " + ex.getFehlerNr());
	}

	/**
	 * Transfer header variant used by the NorriviaException handler of the authentication run; it
	 * prints the four fields, then the exception message and its error number.
	 */
	private void setStatusMeldungWithExTH(Norrivia_ReturnCode thRC,
			NorriviaException ex) {
		m_eAblaufTextArea.append(m_LINESEP + "THRcCode:"
				+ thRC.getRueckgabecode());
		m_eAblaufTextArea.append(m_LINESEP + "THRcText:"
				+ thRC.getRueckgabetext());
		m_eAblaufTextArea.append(m_LINESEP + "THStackCode:"
				+ thRC.getStackcode());
		m_eAblaufTextArea.append(m_LINESEP + "THStackText:"
				+ thRC.getStacktext());
		m_eAblaufTextArea.append(m_LINESEP
				+ "   Daten wurden nicht authentifiziert:" + m_LINESEP + "   "
				+ ex.getMessage());
		m_eAblaufTextArea.append(m_LINESEP + "   Return Code=" + m_LINESEP
				+ "   " + ex.getFehlerNr());
	}

	/**
	 * reads the library name for hard tokens from config
	 * 
	 * @return library name
	 */
	private String initHardTokenLibrary() {
		// Reads LIBRARYNAME from the Sig section, falling back to the built-in library name when
		// the key is missing. If reading throws, the empty initial value is returned.
		String libraryname = "";
		try {
			libraryname = FileAccess.getIniValue("Sig",
					"LIBRARYNAME", "aetpkss1.dll", NorriviaCOALA.m_CONFIGDATEI);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return libraryname;
	}

	/**
	 * init all needed values for Signing from config and pass it to an
	 * PreparedSignDeviceInitializer
	 * 
	 * @return PreparedSignDeviceInitializer
	 */
	private PreparedSigDeviceInitializer initPreparedSignDeviceFromConfig() {
		// Maps READERTYPE case-insensitively to a device id: the three token types get ids 3, 2
		// and 1 with a library name, and the soft certificate type and every other value get id 0
		// with a certificate path. For example "externhardtoken" yields id 2, and a failed read
		// leaves the string empty, so the soft certificate is used.
		String signDeviceStr = "";
		PreparedSigDeviceInitializer initializer = new PreparedSigDeviceInitializer();

		// Auswahl des Zertifikatstyps
		try {
			signDeviceStr = FileAccess.getIniValue("Sig", "READERTYPE", "",
					NorriviaCOALA.m_CONFIGDATEI);
			initializer.setReaderType(signDeviceStr);
		} catch (Exception e) {
			// ignore, falls back to the soft certificate below
		}

		if (signDeviceStr.equalsIgnoreCase("EXTERNMOBILTOKEN")) {
			initializer.setSignDeviceId(3);
			initializer.setLibraryName(initHardTokenLibrary());
		} else if (signDeviceStr.equalsIgnoreCase("EXTERNHARDTOKEN")) {
			initializer.setSignDeviceId(2);
			initializer.setLibraryName(initHardTokenLibrary());
		} else if (signDeviceStr.equalsIgnoreCase("ELSTERHARDTOKEN")) {
			initializer.setSignDeviceId(1);
			initializer.setLibraryName(initHardTokenLibrary());
		} else if (signDeviceStr.equalsIgnoreCase("ELSTERSOFTTOKEN")) {
			// Softzertifikat
			signDeviceStr = "ELSTERSOFTTOKEN";
			initializer.setSignDeviceId(0);
			initializer.setCertPath(handleInitSoftCertificate());
		} else {
			// default
			// Softzertifikat
			signDeviceStr = "ELSTERSOFTTOKEN";
			initializer.setSignDeviceId(0);
			initializer.setCertPath(handleInitSoftCertificate());
		}
		return initializer;
	}

	private String handleInitSoftCertificate() {
		final String SFUNC = "handleInitSoftCertificate";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.entering();
		}
		// CERT_PATH from the Sig section, with the literal "%USERPROFILE%" as default, which this
		// method passes on without expanding it. If reading throws, an empty path is returned, and
		// the error is logged only in debug mode.
		String certPath = "";
		try {
			certPath = FileAccess.getIniValue("Sig", "CERT_PATH", "%USERPROFILE%",
					NorriviaCOALA.m_CONFIGDATEI);
		} catch (Exception e) {
			if (DEBUG_ON) {
				e.printStackTrace();
				handleUnexpectedEx(logger, e);
			}
		}
		return certPath;
	}

}
