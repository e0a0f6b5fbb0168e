/*
 * Imports one XML record through NorriviaCOALA at start-up, lets the user validate it and then
 * pushes it through the send sequence, writing every step and return code into a text area. The
 * constructor runs initInternal first, which loads the XML and sets m_import, and then jbInit,
 * which builds the layout and sets the button states from m_import. Validating enables sending
 * when the TransferHeader code is zero. Sending runs makeSendXML, transferSendXML and
 * readTransferXML in that order. Reset reruns initInternal. State shared between handlers is
 * m_orgXMLString, m_import and m_norriviaCoala, plus a static logger that each method clones.
 */
package de.norrivia.client;

import com.borland.jbcl.layout.PaneConstraints;
import com.borland.jbcl.layout.PaneLayout;

import de.norrivia.client.EOM.AppletEnvironment;
import de.norrivia.client.EOM.HelpDialog;
import de.norrivia.client.form.FormHandler;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.data.FileAccess;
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
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class NorriviaFormApplet extends Applet {

	private static final long serialVersionUID = 1L;

	/**
	 * Platform separators are read once when the class loads; m_LINESEP ("\r\n" on Windows, "\n"
	 * elsewhere) starts nearly every line appended to the progress area.
	 */
	public static final String m_FILESEP 			= System.getProperty ("file.separator");
	public static final String m_LINESEP 			= System.getProperty ("line.separator");
	
	private static final String m_eFORMULAR		= "Umsatzsteuer-Voranmeldung.html";
	private static final String m_eMOZQUITO		= "mozquito/mozquito.html";
	
	private static final boolean m_DEBUG_ON		= false;
	
	/**
	 * Replaced by a new instance on each initInternal call, including on reset, so the handlers
	 * always use the object from the latest import.
	 */
	private NorriviaCOALA 	m_norriviaCoala;				// referenz auf Fachlogik-Objekt, das die Fachlogik kapselt
	private HelpDialog		m_helpDialog;				// referenz auf Dialog, der ein HilfeDialog anzeigt

	private String			m_impProgramm;				// Programm, aus dem Daten impprtiert wurden
	private String			m_impDatenTyp 			= "";// Daten, die importiert wurden (zB. Umsatzsteuer-Voranmeldung)
	
	private FormHandler 	m_eFormHandler; 			// references Handler, which maintains
										 				// binding and unbinding of the Formdata

	private boolean 	m_import;						// is data imported 
	/**
	 * Holds the imported XML as importIni returned it; an empty string means nothing was imported.
	 * Validation, sending, the Vorgang check and the document view all read from this field.
	 */
	private String		m_orgXMLString;					// original "nicer" XML with \r\n, import data from ...		
	/**
	 * A working copy, overwritten from m_orgXMLString at the start of each validate or send click.
	 */
	private String		m_NorriviaXMLString;				// XML for NorriviaCOALA
	private String		m_XMLString;					// XML from form
	/**
	 * main sets this to true for a launch outside a browser.
	 */
	private boolean		m_isStandalone 			= false;
  
	/**
	 * Standalone launch: by the time m_isStandalone is set, the constructor has already imported
	 * the data and built the UI. AppletEnvironment then receives the finished applet together with
	 * the command-line arguments.
	 */
	public static void main (String[] args)  throws Exception
	{
		String SFUNC ="main";
		// The static logger must be loaded before classLogger.clone(); calling initClassLogger
		// here and again in the constructor costs nothing because it loads only once.
		initClassLogger();
		CoalaLogger  logger = (CoalaLogger ) classLogger.clone ();
		logger.setFunctionToBeLogged ("");
		
		NorriviaFormApplet 	applet = new NorriviaFormApplet  (); //ermöglicht testen des Applets als Main-Methode
		applet.m_isStandalone = true;
		String[] argsXXX = {};
		new AppletEnvironment (applet,args);
	}

	//Initialize the applet
	public NorriviaFormApplet ()
	{
		String SFUNC = "NorriviaFormApplet Konstruktor";
		initClassLogger();
		initializeLookAndFeel();
		CoalaLogger  	logger = (CoalaLogger ) classLogger.clone ();
		logger.setFunctionToBeLogged ("NorriviaFormApplet Konstruktor");

		// The fixed 730 by 500 size is set before the components are laid out; jbInit then fills
		// the applet with a BorderLayout.
		this.setSize (new Dimension (730, 500));
	
	try {
		// Order matters: initInternal sets m_import and m_orgXMLString, and jbInit reads m_import
		// at its end to choose the button states and the help text.
		initInternal (logger);

		jbInit();
		
	}
	catch(Exception e) {
		// Fallback path: import is forced off, so only reset and exit stay enabled. The buttons
		// already exist because field initialisers run before the constructor body, so fnImport
		// can be called here before jbInit.
		e.printStackTrace();
		m_import = 	false;
		fnImport (m_import);
		try {
			jbInit();
			// Appended after jbInit, so the error text follows the no-import hint that fnPrintHelp
			// has just written.
			m_eAblaufTextArea.append ("   " + e.toString ());
		} catch (Exception exep) {
			// A second failure is only logged; the applet keeps whatever jbInit managed to build.
			handleUnexpectedEx (logger, exep);
		}
	}
	}

/**
 * internal Initialization for Testframe
 * @param logger
 * @throws Exception
 */	
  	private void initInternal  (CoalaLogger  logger) throws Exception {
		NorriviaCOALA norriviaCoala =  new NorriviaCOALA ();
		m_norriviaCoala = norriviaCoala;
		
		//import import Daten -> enables import/validation of configs 
		m_norriviaCoala.setReadDebugFileInfos (true);
		
		// The form handler, the XML field and the import flag are reset here, so a reset click
		// starts from the same state as start-up.
		m_eFormHandler = new FormHandler ();
		m_norriviaCoala = norriviaCoala;
		m_XMLString 	= "";
		m_import = false;

		//HomeVerzeichnis setzen
		norriviaCoala.setHomeDir ("");
		
		try
		{
			// An empty result selects manual-entry mode; any other content selects import mode.
			m_orgXMLString = norriviaCoala.importIni ();  
			
			if (m_orgXMLString.equals (""))
			{
				m_import = false;
			}
			else
			{
				m_import = true;
			}
		}
		catch(NorriviaException de) 
		{
			// Only this one error code is tolerated: it is logged with its code and start-up
			// continues without import. Every other NorriviaException is logged and rethrown to
			// the caller, which is the constructor or the reset handler.
			if (de.getFehlerNr ().equals ("01001003"))  //Wenn keine COALA Repraesentation in der ini hinterlegt ist
			{
				  //Fehler-Logging
				handleException (logger, "Error: 01001003", de);
				m_import = 	false;
			}
			else
			{
				handleUnexpectedEx (logger, de);
				throw de;
			}
		}
		catch(Exception e) {
			handleUnexpectedEx (logger, e);
			throw e;			
		}
		// m_impDatenTyp feeds the help dialog and fnImporttext, where "Erklärung" + "sdaten"
		// prints as "Erklärungsdaten".
		m_impDatenTyp = "Erklärung";
		// A new help dialog is built on every call from the current import flag and data type, so
		// after a reset click_help_actionPerformed uses a dialog that matches the new import.
		m_helpDialog = new HelpDialog ( null
													, "NorriviaOnlineManager -  HILFE" 
													, false
													, m_import
													, m_impDatenTyp
													,m_impProgramm
				);
		
		// In import mode the step text is written here. In the constructor this happens before
		// jbInit, which only places the already filled text area into its panel.
		if (m_import) fnImporttext ();
	}  	
	

	//Get Applet information
	public String getAppletInfo()
		{
		return "NorriviaFormApplet";
		}
	//Get parameter info
	public String[][] getParameterInfo()
		{
		// No applet parameters are declared; null is also what Applet returns by default.
		return null;
		}
		
	private static  void initializeLookAndFeel() {
	       // If switching fails, the exception is swallowed and the look and feel that was already
	       // active stays in place.
	       try {
	    	   UIManager.setLookAndFeel(
	    			   							UIManager.getCrossPlatformLookAndFeelClassName());
	        } catch (Exception e) { 
	       }
	}



	/**
	 * jbInit wires these layout and widget fields together. Field initialisers create them before
	 * the constructor body runs, and jbInit may run a second time on the constructor's error path.
	 */
	BorderLayout m_eBorderLayout 	= new BorderLayout ();
	JPanel m_ePanelSouth = new JPanel ();
	FlowLayout m_eFlowLayout = new FlowLayout ();
	GridBagLayout gridBagLayout1 = new GridBagLayout ();
	JPanel jPanelRightEast = new JPanel ();
	JPanel jPanelNorth = new JPanel ();
	JButton m_breakopBtn = new JButton ();
	JPanel m_ePanelWest = new JPanel ();
	JButton m_validateBtn = new JButton ();
	JLabel jLabel1 = new JLabel ();
	JLabel jLabel2 = new JLabel ();
	JLabel jLabel3 = new JLabel ();
	JLabel jLabel4 = new JLabel ();
	JLabel jLabel5 = new JLabel ();
	GridBagLayout gridBagLayout2 = new GridBagLayout ();
	JLabel jLabel6 = new JLabel ();
	FlowLayout flowLayout1 = new FlowLayout ();
	JPanel jPanel1 = new JPanel ();
	/**
	 * The progress log shared by every handler; it only grows by appends, except that reset clears
	 * it in import mode.
	 */
	public   TextArea m_eAblaufTextArea = new TextArea ("",0,0, TextArea.SCROLLBARS_VERTICAL_ONLY);
	JLabel jLabel7 = new JLabel ();
	PaneLayout paneLayout1 = new PaneLayout ();
	JButton m_resetBtn = new JButton ();
	JButton m_SendenBtn = new JButton ();
	//Component initialization
	private void jbInit() throws Exception
	{
    // Regions: a label column WEST, the title NORTH, the progress area CENTER, an empty panel EAST
    // and the four buttons SOUTH; all panels use the same green (67, 122, 83).
    this.setLayout (m_eBorderLayout);
    m_ePanelSouth.setLayout (m_eFlowLayout);
    m_breakopBtn.setToolTipText ("Schliessen");
    m_breakopBtn.setText ("Testprogramm beenden");
    m_breakopBtn.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        click_breakop_actionPerformed (e);
      }
    });
    m_ePanelWest.setLayout (gridBagLayout1);
    m_ePanelWest.setBackground (new Color (67, 122, 83));
    m_ePanelSouth.setBackground (new Color (67, 122, 83));
    jPanelRightEast.setLayout (gridBagLayout2);
    jPanelNorth.setBackground (new Color (67, 122, 83));
    jPanelNorth.setLayout (flowLayout1);
    jPanelRightEast.setBackground (new Color (67, 122, 83));
   
    jLabel2.setBackground (Color.black);
    jLabel2.setFont (new Font ("Dialog", Font.BOLD | Font.ITALIC, 12));
    jLabel2.setForeground (Color.black);
    jLabel3.setBackground (Color.black);
    jLabel3.setFont (new Font ("Dialog", Font.BOLD | Font.ITALIC, 12));
    jLabel3.setForeground (Color.black);
    jLabel5.setFont (new Font ("Dialog", Font.BOLD, 12));
    jLabel5.setForeground (Color.black);
    jLabel5.setText ("NorriviaOnlineManager - Ein Produkt der deutschen Steuerverwaltung "
    																					 + NorriviaCOALA.getM_COALAVERSION ());
    jLabel7.setForeground (Color.black);
    jLabel7.setFont (new Font ("Dialog", Font.BOLD | Font.ITALIC, 12));
    jPanel1.setBackground (new Color (67, 122, 83));
    jPanel1.setMaximumSize (new Dimension (1000, 1000));
    jPanel1.setLayout (paneLayout1);
    // Reset and validate start disabled here; fnImport at the end of jbInit sets their real state.
    m_resetBtn.setEnabled (false);
    m_resetBtn.setToolTipText ("");
    m_resetBtn.setActionCommand ("Reset");
    m_resetBtn.setText ("( Zurücksetzen) ");
    m_resetBtn.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        m_resetBtn_actionPerformed (e);
      }
    });
    m_validateBtn.setEnabled (false);
    m_validateBtn.setAlignmentX ((float) 0.5);
    m_validateBtn.setAlignmentY ((float) 0.5);
    m_validateBtn.setToolTipText ("Datensatzüberprüfung der " + "importierten Daten");
    m_validateBtn.setActionCommand ("Validate");
    m_validateBtn.setText ("1. Schritt: Daten validieren");
    m_validateBtn.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        click_validateXML_actionPerformed (e);
      }
    });
    m_SendenBtn.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        m_SendBtn_actionPerformed (e);
      }
    });
    m_SendenBtn.setToolTipText ("");
    m_SendenBtn.setActionCommand ("test");
    m_SendenBtn.setText ("2. Senden");
    add (m_ePanelWest, BorderLayout.WEST);
   
    // The west column uses GridBag rows 0, 1, 2, 4, 7 and 8 in column 0; the 30-pixel top insets
    // on rows 4 and 7 add vertical gaps between the label groups.
    m_ePanelWest.add (jLabel2,new GridBagConstraints	(	0, 7, 1, 1, 0.0, 0.0
        																										,GridBagConstraints.CENTER
        																										,GridBagConstraints.NONE
        																										,new Insets (30, 0, 0, 0)
        																										, 0, 0));
    m_ePanelWest.add(jLabel3, new GridBagConstraints (	0,8, 1, 1, 0.0, 0.0
    																										,GridBagConstraints.CENTER
    																										,GridBagConstraints.NONE
    																										, new Insets (0, 0, 0, 0)
    																										, 0, 0));
    m_ePanelWest.add (jLabel7,new GridBagConstraints (0,4, 1,1,0.0, 0.0 
    																											,GridBagConstraints.CENTER
    																											,GridBagConstraints.NONE
    																											,new Insets(30, 0, 5, 0)
    																											, 0, 0));
   
    m_ePanelWest.add(jLabel4,new GridBagConstraints (0, 0, 1, 1, 0.0, 0.0
    																							,GridBagConstraints.CENTER
    																							,GridBagConstraints.NONE
    																							,new Insets (0, 0, 0, 0)
    																							, 0, 0));
    m_ePanelWest.add(jLabel1, new GridBagConstraints (0, 1, 1, 1, 0.0, 0.0
    																								,GridBagConstraints.CENTER
    																								,GridBagConstraints.NONE
    																								,new Insets(0, 0, 0, 0)
    																								, 2, 0));
    m_ePanelWest.add(jLabel6,new GridBagConstraints ( 0, 2, 1, 1, 0.0, 0.0
    																									,GridBagConstraints.CENTER
    																									,GridBagConstraints.NONE
    																									,new Insets (0, 0, 5, 0)
    																									, 0, 0));

    // Button order left to right follows the workflow: validate, send, reset, exit.
    m_ePanelSouth.add (m_validateBtn, null);
    m_ePanelSouth.add (m_SendenBtn, null);
    m_ePanelSouth.add (m_resetBtn, null);
    m_ePanelSouth.add (m_breakopBtn, null);
    this.add (jPanel1, BorderLayout.CENTER);
    this.add (jPanelNorth, BorderLayout.NORTH);
    jPanelNorth.add (jLabel5, null);
    
    this.add (jPanelRightEast, BorderLayout.EAST);
    this.add (m_ePanelSouth, BorderLayout.SOUTH);
    // The text area is added as the root pane of jPanel1's PaneLayout.
    jPanel1.add (m_eAblaufTextArea,new PaneConstraints (		"m_eAblaufTextArea"
																										, "m_eAblaufTextArea"
																										, "Root"
																										, Float.parseFloat ("0.5")));

    // These calls must come last, because the button states and the no-import hint depend on the
    // m_import value that initInternal set before jbInit ran.
    fnImport (m_import);
    fnPrintHelp ();
    
  }

	
	
	/**
	 * Reset stays enabled in both modes. Validation is available only with imported data. Sending
	 * is disabled in both modes until a validation passes.
	 */
	private void fnImport (boolean pm_import)
	{
	    // Clearing send first means any import or reset forces a new validation; only the success
	    // branch of click_validateXML_actionPerformed turns send back on.
	    m_SendenBtn.setEnabled (false);
	    if (pm_import){
		      m_validateBtn.setEnabled (true);
		      m_resetBtn.setEnabled (true);		      
		  }
	    else{
		      m_validateBtn.setEnabled (false);
		      m_resetBtn.setEnabled (true);		      
		    	}		
	}

  /**
   * Writes the import summary, naming the importing program, the data type and the external path
   * held by NorriviaCOALA, and asks the user to validate next.
   */
  private void fnImporttext ( ) {
  	m_eAblaufTextArea.append ("   Ablauf:" + m_LINESEP);
    m_eAblaufTextArea.append (m_LINESEP + "   Schritt 1:");
    m_eAblaufTextArea.append (
        m_LINESEP
     + "   Datenimport Ihrer mit '" + m_impProgramm + "' erzeugten ");
		
    m_eAblaufTextArea.append (m_LINESEP + "   " + m_impDatenTyp + "sdaten " + "wird durchgeführt:");
   
    m_eAblaufTextArea.append (m_LINESEP + "   Importierte Datei: " + m_norriviaCoala.getM_externPath ());
    m_eAblaufTextArea.append (m_LINESEP + "   ... ");
    m_eAblaufTextArea.append (m_LINESEP
    															+ "   Ergebnis: Daten wurde erfolgreich in den NorriviaOnlineManager importiert." );
    m_eAblaufTextArea.append (m_LINESEP + m_LINESEP + "   Schritt 2:");
    m_eAblaufTextArea.append (
        m_LINESEP
            + "   Bitte führen Sie nun eine Überprüfung der Datenstruktur durch.");
    m_eAblaufTextArea.append (
        m_LINESEP
            + "   Dazu bitte den Knopf "
            + "'Daten validieren' drücken." + m_LINESEP);   

  }
  
  /**
   * Only manual-entry mode gets a hint here; import mode has already received its text from
   * fnImporttext.
   */
  private void fnPrintHelp () {
    if (!m_import)
      m_eAblaufTextArea.append ("   Kein Import durchgeführt, "
                                    + "Daten können über das Formular"
                                    + " eingegeben werden.");
  }
  
	void click_showFormular_actionPerformed (ActionEvent e) {
	}
	
	void click_m_MozquitoBtn_actionPerformed(ActionEvent e) {
	}
	
  /**
   * Always validates the imported XML in m_orgXMLString, not form input. The result string carries
   * TransferHeader and NutzdatenHeader sections, and the four fields of each are printed in turn.
   */
  void click_validateXML_actionPerformed (ActionEvent e) {
  	String SFUNC = "click_validateXML_actionPerformed";
  	
  CoalaLogger  logger = (CoalaLogger ) classLogger.clone ();
  logger.setFunctionToBeLogged ("click_validateXML_actionPerformed");
  
    try
    {
    m_NorriviaXMLString = m_orgXMLString;
    
    m_eAblaufTextArea.append (
        m_LINESEP + "   Datenstruktur wird überprüft ...");
  		
  	Norrivia_THeader thead = new Norrivia_THeader (m_NorriviaXMLString);
  	String norriviaXML = m_NorriviaXMLString;
    String ret=m_norriviaCoala.validateNorriviaXML (norriviaXML);
    
    // Each header section is cut from the result by its tag name and wrapped in a
    // Norrivia_ReturnCode so its code, text and stack fields can be read.
    Norrivia_ReturnCode thRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(ret,"TransferHeader",0));
    m_eAblaufTextArea.append(m_LINESEP+"THRcCode:"+thRC.getRueckgabecode());
    m_eAblaufTextArea.append(m_LINESEP+"THRcText:"+thRC.getRueckgabetext());
    m_eAblaufTextArea.append(m_LINESEP+"THStackCode:"+thRC.getStackcode());
    m_eAblaufTextArea.append(m_LINESEP+"THStackText:"+thRC.getStacktext());
    
    Norrivia_ReturnCode nhRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(ret,"NutzdatenHeader",0));
    m_eAblaufTextArea.append(m_LINESEP+"NHRcCode:"+nhRC.getRueckgabecode());
    m_eAblaufTextArea.append(m_LINESEP+"NHRcText:"+nhRC.getRueckgabetext());
    m_eAblaufTextArea.append(m_LINESEP+"NHStackCode:"+nhRC.getStackcode());
    m_eAblaufTextArea.append(m_LINESEP+"NHStackText:"+nhRC.getStacktext());
    
    // Only the TransferHeader code decides the outcome. A null code or "0" counts as success and
    // enables sending; any other value, such as a non-zero error code, is reported as a schema
    // failure. The NutzdatenHeader code is shown but not tested.
    if (thRC.getRueckgabecode() != null && 
    		!thRC.getRueckgabecode().equalsIgnoreCase("0") )
    {
				m_eAblaufTextArea.append (
				    m_LINESEP	+ "   ----------------------------------------");
				m_eAblaufTextArea.append (
				    m_LINESEP
				        + "   Überprüfung nicht erfolgreich!");
				m_eAblaufTextArea.append (
				    m_LINESEP
				        + "   Der Datensatz entspricht nicht dem XMLSchema. ");
				m_eAblaufTextArea.append (m_LINESEP
				               							+ "   Es liegt ein falscher Aufbau vor. ");

				m_eAblaufTextArea.append (
				    m_LINESEP
					        + m_LINESEP
					        + "   xml RückgabeText: "
					        + thRC.getRueckgabetext ());
				m_eAblaufTextArea.append (
				    m_LINESEP
					        + "   xml rückgabeCode: "
					        + thRC.getRueckgabecode ());
    	}
      else
      {
        m_eAblaufTextArea.append (
            m_LINESEP + "   ----------------------------------------");
        m_eAblaufTextArea.append (
            m_LINESEP + "   Überprüfung der Datenstruktur erfolgt.");
        m_eAblaufTextArea.append (
            m_LINESEP + "   Ergebnis: Überprüfung erfolgreich.");
        m_eAblaufTextArea.append (
            m_LINESEP + "   Sie können jetzt Ihre Daten senden.");

        m_eAblaufTextArea.append (
            m_LINESEP + m_LINESEP + "   Schritt 2: Senden");
        m_SendenBtn.setEnabled (true);
      }
    		}
    catch(Throwable ex) {
    	m_eAblaufTextArea.append (
    	    m_LINESEP
    	    	+ "   XML Import konnte nicht validiert werden " +ex + m_LINESEP);
    	ex.printStackTrace();
    	}	 
    

  }
  
  /**
   * Opens the dialog built by the latest initInternal and passes it the current import flag.
   */
  void click_help_actionPerformed (ActionEvent e) {
  	m_helpDialog.showHelpDialog (m_import);
    }

  /**
   * Writes the DatenTeil section, prefixed with NorriviaCOALA's XML declaration, to a new
   * temporary form*.xml file. The applet context is then asked to open that file in a window named
   * "Finished Form".
   */
  void m_ShowDocBtn_actionPerformed (ActionEvent e) {
    getAppletContext ().showStatus ("show Data");
    try {

      File file = File.createTempFile ("form", ".xml");
      // try-with-resources closes the stream before showDocument, so the complete file is on disk
      // when it is opened. writeBytes stores the low eight bits of each char, one byte per
      // character.
      try (FileOutputStream fos = new FileOutputStream (file)) {
        DataOutputStream dos = new DataOutputStream (fos);
        m_eAblaufTextArea.append (m_LINESEP + m_LINESEP + "   ...");
        m_eAblaufTextArea.append (
            m_LINESEP
                + "   Es wird der XML-Datenteil "
                + "in einem Browserfenster angezeigt...");
        // Only the DatenTeil section of the imported XML is shown, prefixed with the XML declaration
        // from NorriviaCOALA.
        String sendString = NorriviaXMLWorker.tag2tag(m_orgXMLString,"DatenTeil");
        String doc=
          m_norriviaCoala.getM_XMLENCODE ()
              + sendString;
        dos.writeBytes (doc);
      }

      getAppletContext ().showDocument (file.toURL (), "Finished Form");
    } catch (Exception ex) {
      ex.printStackTrace ();
      m_eAblaufTextArea.append ("   Error: " + ex.toString ());
    }

  }
  
  void m_makePDFBtn_actionPerformed(ActionEvent e) {
  }
  
  void click_showXML_actionPerformed (ActionEvent e) {
  }

  void click_showPDF_actionPerformed (ActionEvent e) {
  }
 
  /**
   * Ends the whole Java process with status 0, not just this applet.
   */
  void click_breakop_actionPerformed (ActionEvent e) {
    System.exit (0);
  }

  void m_resetBtn_actionPerformed (ActionEvent e) {
  	String SFUNC = "#m_resetBtn_actionPerformed";
  	CoalaLogger  logger = (CoalaLogger ) classLogger.clone ();
  	logger.setFunctionToBeLogged ("#m_resetBtn_actionPerformed");
  	
    try {
      // This reruns the whole import with a new NorriviaCOALA, so edits to the test file or
      // coala.config made after startup take effect here. checkForSign tells the user to press
      // this button for that reason.
      initInternal (logger);
     
      // Import mode clears the log and rewrites the import summary; without an import the log is
      // kept and only the button states are reset.
      if (m_import) {
        m_eAblaufTextArea.setText ("");
        fnImporttext ();
        
        m_SendenBtn.setEnabled (false);
        fnImport (m_import);
        
     
      }
      else fnImport (m_import);
    }
    catch(Exception ex) {
    	// Any failure, including a NorriviaException rethrown by initInternal, drops the applet
    	// back to manual-entry mode.
    	ex.printStackTrace();
      m_eAblaufTextArea.append (ex.toString ());
      m_import = false;
      fnImport (m_import);
    }
  }
  
  
/**
 * Sends the imported XML and prints both header return codes after each stage. The transfer ticket
 * and the full return code are printed at the end.
 */
void m_SendBtn_actionPerformed(ActionEvent e) {
	
			String SFUNC = "m_SendBtn_actionPerformed";
			String  ipProxy 		= "";
			String  portProxy 	= "";

			CoalaLogger logger = (CoalaLogger) classLogger.clone();
			logger.setFunctionToBeLogged("m_SendBtn_actionPerformed");
			
			try
			{
				//check ob signiert werden soll
				if (!checkForSign ()) return;
				
				// Proxy host and port come from the Transfer section of the config file. A missing
				// key yields "", which is passed on unchanged to transferSendXML.
				ipProxy 		= FileAccess.getIniValue("Transfer",	 "ProxyIP", "", NorriviaCOALA.m_CONFIGDATEI);			
				portProxy 	= FileAccess.getIniValue("Transfer",	 "ProxyPort", "", NorriviaCOALA.m_CONFIGDATEI);
				
				m_eAblaufTextArea.append		(
						m_LINESEP
						+ "*******************************************************" );
						
				m_NorriviaXMLString = m_orgXMLString;
		   	String norriviaXML = m_NorriviaXMLString;
			
			    String ret=norriviaXML;
			    
			    Norrivia_ReturnCode thRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(ret,"TransferHeader",0));
			    Norrivia_ReturnCode nhRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(ret,"NutzdatenHeader",0));	     
			    
			    m_eAblaufTextArea.append(m_LINESEP+"---verschlüsseln ----");
	    	     Norrivia_ReturnCode sendRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(ret,"TransferHeader",0));
			    if(sendRC.getRueckgabecode().equalsIgnoreCase("01008004"))
			    	{
    	     		ret=norriviaXML;
			    	}
			    
			    // From here on, each stage's output is the next stage's input: the makeSendXML
			    // result goes to transferSendXML, whose reply goes to readTransferXML.
			    String SendXML =m_norriviaCoala.makeSendXML(ret);
    	     		
			    // source auslesen und wieder parsen
			    thRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(SendXML,"TransferHeader",0));
			    m_eAblaufTextArea.append(m_LINESEP+"THRcCode:"+thRC.getRueckgabecode());
			    m_eAblaufTextArea.append(m_LINESEP+"THRcText:"+thRC.getRueckgabetext());
			    m_eAblaufTextArea.append(m_LINESEP+"THStackCode:"+thRC.getStackcode());
			    m_eAblaufTextArea.append(m_LINESEP+"THStackText:"+thRC.getStacktext());
			    
		      nhRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(SendXML,"NutzdatenHeader",0));
		      m_eAblaufTextArea.append(m_LINESEP+"NHRcCode:"+nhRC.getRueckgabecode());
		      m_eAblaufTextArea.append(m_LINESEP+"NHRcText:"+nhRC.getRueckgabetext());
		      m_eAblaufTextArea.append(m_LINESEP+"NHStackCode:"+nhRC.getStackcode());
		      m_eAblaufTextArea.append(m_LINESEP+"NHStackText:"+nhRC.getStacktext());
			    

    		 	// Appended without m_LINESEP, so this label continues the preceding NHStackText
    		 	// line.
    		 	m_eAblaufTextArea.append ("senden: --------------------------");
    		 
      	SendXML= m_norriviaCoala.transferSendXML(SendXML,ipProxy,portProxy) ;
    	     
		    
		      	// source auslesen und wieder parsen
		    thRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(SendXML,"TransferHeader",0));
		    m_eAblaufTextArea.append(m_LINESEP+"THRcCode:"+thRC.getRueckgabecode());
		    m_eAblaufTextArea.append(m_LINESEP+"THRcText:"+thRC.getRueckgabetext());
		    m_eAblaufTextArea.append(m_LINESEP+"THStackCode:"+thRC.getStackcode());
		    m_eAblaufTextArea.append(m_LINESEP+"THStackText:"+thRC.getStacktext());
		    
	      nhRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(SendXML,"NutzdatenHeader",0));
	      m_eAblaufTextArea.append(m_LINESEP+"NHRcCode:"+nhRC.getRueckgabecode());
	      m_eAblaufTextArea.append(m_LINESEP+"NHRcText:"+nhRC.getRueckgabetext());
	      m_eAblaufTextArea.append(m_LINESEP+"NHStackCode:"+nhRC.getStackcode());
	      m_eAblaufTextArea.append(m_LINESEP+"NHStackText:"+nhRC.getStacktext());
			    
	      m_eAblaufTextArea.append(m_LINESEP+"---entschlüsseln ----");
	      SendXML=m_norriviaCoala.readTransferXML(SendXML);
	      
		    thRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(SendXML,"TransferHeader",0));
		    m_eAblaufTextArea.append(m_LINESEP+"THRcCode:"+thRC.getRueckgabecode());
		    m_eAblaufTextArea.append(m_LINESEP+"THRcText:"+thRC.getRueckgabetext());
		    m_eAblaufTextArea.append(m_LINESEP+"THStackCode:"+thRC.getStackcode());
		    m_eAblaufTextArea.append(m_LINESEP+"THStackText:"+thRC.getStacktext());
		    
	      nhRC = new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(SendXML,"NutzdatenHeader",0));
	      m_eAblaufTextArea.append(m_LINESEP+"NHRcCode:"+nhRC.getRueckgabecode());
	      m_eAblaufTextArea.append(m_LINESEP+"NHRcText:"+nhRC.getRueckgabetext());
	      m_eAblaufTextArea.append(m_LINESEP+"NHStackCode:"+nhRC.getStackcode());
	      m_eAblaufTextArea.append(m_LINESEP+"NHStackText:"+nhRC.getStacktext());
			    
		      	// Beispiel_1 erzeugung und test auf TH   
			    Norrivia_THeader testth= new Norrivia_THeader(SendXML);
	    		m_eAblaufTextArea.append (m_LINESEP+m_LINESEP
	   				+ "Datei: " + m_norriviaCoala.m_externPath				
	   				+ "  | Transferticket: " + testth.getTransferticket ()
	   				+ m_LINESEP);
	    		m_eAblaufTextArea.append (
			    		m_LINESEP + "Result= "
			    				+ m_LINESEP
			   	    		+ new Norrivia_ReturnCode (SendXML).toXML ()
			    				+ m_LINESEP);

	    		m_eAblaufTextArea.append (m_LINESEP + "---decode HD ----");

    }
    catch(Throwable ex) {
    	// A catch-all like the one in validation: the failure is printed with the same wording,
    	// and the stack trace goes to standard error.
    	m_eAblaufTextArea.append (
    	    m_LINESEP + "   XML Import konnte nicht validiert werden " +ex + m_LINESEP);
    	ex.printStackTrace();
    	}	 
	
	}
	/**
	 * Vorgang abfragen, ob signiert werden soll oder nicht
	 * @return true, wenn der Vorgang auf "NoSig" endet
	 */
	
	private boolean checkForSign () throws NorriviaException
	{
	  String SFUNC = "checkForSign";
	  
	  // Loads the static logger before it is cloned on the next line.
	  initClassLogger();		
	  CoalaLogger  logger = (CoalaLogger ) classLogger.clone ();
	  logger.setFunctionToBeLogged ("checkForSign");
	  
	  Norrivia_THeader th = new Norrivia_THeader (m_orgXMLString);
	  String vorgang = th.getVorgang ();
	  
	  // Case-sensitive suffix test: "send-NoSig" passes, "send-nosig" does not. On failure the
	  // user is told to change the Vorgang or the data path and then press reset, which re-imports
	  // the changed file.
	  if (!vorgang.endsWith ("NoSig"))
	  {
		m_eAblaufTextArea.append (m_LINESEP
		+ "*******************************************************" );
		m_eAblaufTextArea.append (m_LINESEP
		+ "Sie wollen unauthentifiziert" );
		m_eAblaufTextArea.append (m_LINESEP
		+ "senden. Bitte ändern Sie" );
		m_eAblaufTextArea.append (" in der Datei Testfall.xml den");
		m_eAblaufTextArea.append (m_LINESEP 
		+ "Inhalt des Tags \"Vorgang\" " 
		+ m_LINESEP
		+ "auf \"send-NoSig\" oder tragen Sie in der coala.config unter DATA den Wert "
		+ "\"PATH=TestfallNoAuth.xml\" ein." 
		+ m_LINESEP
		+ "Drücken Sie DANACH \"Zurücksetzen\"" );

		return false;
	  }
	  return true;
	}
 	/**
   * Speichert Basisinformationen einer Exception in einem Logfile.
   *
   * @param logger Das Logging-Objekt, das benutzt werden soll.
   * @param throwable die zu loggende Exception.
   */   
  private static void handleUnexpectedEx (CoalaLogger logger, Throwable throwable) {
  	initClassLogger();
  	CoalaExceptionHandler exHandler = new CoalaExceptionHandler ();
  	// Logs with a null message code, whereas handleException passes its code string, such as
  	// "Error: 01001003".
  	exHandler.logError ( logger, null, throwable);
  }

  /**
   * Speichert Basisinformationen einer Exception in einem Logfile.
   *
   * @param logger Das Logging-Objekt, das benutzt werden soll.
   * @param messageIS der Fehlercode.
   * @param throwable die zu loggende Exception.
   */   
  private static void handleException (CoalaLogger logger, String messageIS, Throwable throwable) {
  	initClassLogger();
  	CoalaExceptionHandler exHandler = new CoalaExceptionHandler ();
  	exHandler.logError ( logger,messageIS, throwable);
  }
	/**
	 * Formats the four header fields as labelled lines joined by CR LF, independent of m_LINESEP;
	 * a zero code gives "NHRcCode: 0\r\nNHRcText: ..." and so on.
	 */
	private StringBuffer buildRcLogBuffer (Norrivia_ReturnCode nhRC) {

    
    String CTRLF = "\r\n";
    StringBuffer logBuffer = new StringBuffer ("NHRcCode: ");
    logBuffer.append (nhRC.getRueckgabecode ());
    logBuffer.append (CTRLF);
    logBuffer.append ("NHRcText: ");
    logBuffer.append (nhRC.getRueckgabetext ());
    logBuffer.append (CTRLF);
    logBuffer.append ("NHStackCode: ");
    logBuffer.append (nhRC.getStackcode ());
    logBuffer.append (CTRLF);
    logBuffer.append ("NHStackText:");
    logBuffer.append (nhRC.getStacktext ());
    logBuffer.append (CTRLF);
    return logBuffer;
	}
	
	/**
	 * Shared by all instances and set once. Each method works on a clone, so setting the function
	 * name never changes this shared instance.
	 */
	private static CoalaLogger  classLogger = null;

	/**
	 * This runs lazily and only once.
	 */
	private static void initClassLogger()
  {
		try
		{
			// A failed lookup leaves classLogger null, so the next call tries again.
			if (classLogger == null)
			{
				CoalaLogManager logManager = CoalaLogManager.getLogManager ();
				
				classLogger = (CoalaLogger) logManager.getClassLogger (CoalaLogger.class.getName (), NorriviaFormApplet.class.getName ());
			}
		}
		catch (RuntimeException rt)
		{
			// The exception is rethrown after the message, so the caller, for example the
			// constructor, fails instead of carrying on without a logger.
			System.out.println ("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. "
					+"Check Logger.properties and coala.config");
			rt.printStackTrace ();
			throw rt;
		}
  }
}
