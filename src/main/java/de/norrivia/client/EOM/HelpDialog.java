/*
 * Builds a help dialog whose scrolling text area shows one of two German instruction texts, chosen
 * by an import flag. The constructor stores the flag and the program and data-type names, then
 * jbInit lays out a label, the text area and an OK button and fills the text once.
 * showHelpDialog(boolean) swaps the flag, rebuilds the text and shows the dialog again; OK only
 * hides it, so one instance can be shown repeatedly.
 */
package de.norrivia.client.EOM;

import com.borland.jbcl.layout.PaneConstraints;
import com.borland.jbcl.layout.PaneLayout;

import de.norrivia.client.NorriviaCOALA;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;



public class HelpDialog extends JDialog {

    /**
     * Platform line separator; most appended help lines start with it, so the text breaks
     * correctly on each system.
     */
    public static final String m_LINESEP = System.getProperty("line.separator");

    /**
     * Selects the text fnPrintHelp writes: false gives the form and sending instructions, true
     * gives the numbered steps for imported data.
     */
    boolean m_import = false;
    
    JPanel panel1 = new JPanel();
    JLabel jLabel1 = new JLabel();
    JButton jButton1 = new JButton();
    /**
     * Rows and columns of zero leave sizing to the pane layout; with vertical scrollbars only, AWT
     * wraps long lines instead of scrolling sideways.
     */
    TextArea m_eStatusTextArea = new TextArea("", 0 , 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
    
    /**
     * Both names are only read in the import text, where a null value would print as the word null
     * through string concatenation.
     */
    String m_impProgramm;
    String m_impDatenTyp;


    /**
     * The fields are set before jbInit runs because jbInit ends by filling the text from them.
     */
    public HelpDialog(Frame parent, String title, boolean modal, boolean imp, String impDatenTyp, String impProgramm) {
        super(parent, title, modal);
        m_import = imp;
        m_impDatenTyp = impDatenTyp;
        m_impProgramm = impProgramm;
        // If jbInit throws, pack is skipped and the dialog stays partly built. The trace is
        // printed only when NorriviaCOALA.m_DEBUG_ON is set.
        try {
            jbInit();
	        pack();
        }
        catch(Exception ex) {
            if(NorriviaCOALA.m_DEBUG_ON)
              ex.printStackTrace();
        }
    }
    /**
     * No owner frame, empty title, non-modal, and the non-import text with empty names.
     */
    public HelpDialog() {
        this(null, "", false, false,"","");
    }
    void jbInit() throws Exception {
        // paneLayout1 is declared at the end of the class, but field initializers run before the
        // constructor body, so it already exists here.
        panel1.setLayout(paneLayout1);
        
        panel1.setBackground(new Color(67, 122, 83));
        panel1.setMaximumSize(new Dimension(574, 600));
        panel1.setPreferredSize(new Dimension(550, 500));
        
        jLabel1.setForeground(Color.black);
        jLabel1.setMaximumSize(new Dimension(200, 50));
        jLabel1.setMinimumSize(new Dimension(180, 20));
        jLabel1.setPreferredSize(new Dimension(200, 25));
        jLabel1.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        // The label text is fixed and does not change between the two help modes.
        jLabel1.setText("    NorriviaOnlineManager -  HELP");
        
        jButton1.setText("OK");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton1_actionPerformed(e);
            }
        });
        this.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        
        // The text area must be added first as the Root pane, since the label and button name it
        // as the pane they split; they take about 6% at the top and 8% at the bottom.
        panel1.add(m_eStatusTextArea,  new PaneConstraints("m_eStatusTextArea", "m_eStatusTextArea", "Root", 1.0f));
        panel1.add(jLabel1,  new PaneConstraints("jLabel1", "m_eStatusTextArea", "Top", 6.185567E-2f));
        panel1.add(jButton1, new PaneConstraints("jButton1", "m_eStatusTextArea", "Bottom", 8.3516486E-2f));
        getContentPane().add(panel1, BorderLayout.CENTER);

        // The text is filled here from the constructor's values, and again by showHelpDialog(boolean)
        // for the import flag passed there.
        fnPrintHelp();
    }

    /**
     * Hides rather than disposes, keeping the components and text so showHelpDialog can display
     * the same dialog again.
     */
    void jButton1_actionPerformed(ActionEvent e) {
        setVisible(false);
    }
        
    private void fnPrintHelp ()
    {
      // Clearing first matters because this runs once from jbInit and again on each
      // showHelpDialog(boolean) call; without it the texts would pile up.
      m_eStatusTextArea.setText("");

      if (!m_import)
      {
          // The first line has no leading separator, so it sits at the very top of the area.
          m_eStatusTextArea.append("- Druecken Sie 'UstVA Formular', um ein neues Fenster mit einem ");
          m_eStatusTextArea.append(m_LINESEP + "  einfachen leeren UstVA-Formular zu oeffnen,");
          m_eStatusTextArea.append(m_LINESEP + "  Druecken Sie 'Mozquito Formular', um ein Fenster mit einem");
          m_eStatusTextArea.append(m_LINESEP + "  leeren UstVA-Mozquito Formular zu oeffnen,");
          m_eStatusTextArea.append(m_LINESEP + "  fuellen Sie das Formular aus und druecken Sie den 'SENDEN' Knopf.");
          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "  Ihre Eingaben werden ueberprueft.");
          m_eStatusTextArea.append(m_LINESEP + "  Wenn Fehler aufgetreten sind,  ");
          m_eStatusTextArea.append(m_LINESEP + "  benutzen Sie bitte den 'Zurueck' Knopf Ihres Browsers und ");
          // No leading separator, so this continues the previous line after its trailing space.
          m_eStatusTextArea.append("  korrigieren Sie Ihre Eingaben. ");
          m_eStatusTextArea.append(m_LINESEP + "  Sind keine Fehler aufgetreten schliessen Sie das Formular.  ");
          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "  Zum Speichern oder Ausdrucken verwenden Sie bitte die ");
          m_eStatusTextArea.append(m_LINESEP + "  entsprechenden Knoepfe Ihres Browsers. ");

          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "- Drücken Sie 'Test-Senden', um die Daten an unseren ");
          m_eStatusTextArea.append(m_LINESEP + "  Server zu schicken und die Daten dort ohne Zwischenspeicherung auf ");
          m_eStatusTextArea.append(m_LINESEP + "  Plausibilität prüfen zu lassen. Achtung, diese Daten gehen nicht an ");
          m_eStatusTextArea.append(m_LINESEP + "  das Finanzamt und werden nach der Prüfung sofort vernichtet");
          m_eStatusTextArea.append(m_LINESEP + "  Drücken Sie 'Senden', um die Daten digital zu ");
          m_eStatusTextArea.append(m_LINESEP + "  unterschreiben und an Ihr Finanzamt zu schicken. Achtung, ");
          m_eStatusTextArea.append(m_LINESEP + "  es handelt sich hierbei um eine eigenhändige Unterschrift.");
      }
      else
      {
          // This branch starts with a separator instead, so the area opens with a blank line.
          m_eStatusTextArea.append(m_LINESEP + "Die mit Ihrem Steuerprogramm '"+ m_impProgramm +"' erzeugten  ");
          // The data type is joined straight onto 'sdaten', so a type of
          // 'Einkommensteuererklärung' yields 'Einkommensteuererklärungsdaten wurden'.
          m_eStatusTextArea.append(m_LINESEP + m_impDatenTyp +"sdaten wurden");
          m_eStatusTextArea.append(m_LINESEP + "in den NorriviaOnlineManager eingelesen.");
          m_eStatusTextArea.append(m_LINESEP + "Um die Daten mit dem NorriviaOnlineManager zu verarbeiten, ");
          m_eStatusTextArea.append(m_LINESEP + "führen Sie bitte folgende Schritte durch:");

          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "1.) Drücken Sie 'Daten validieren' um Ihre importierten  ");
          m_eStatusTextArea.append(m_LINESEP + "Daten auf formale Richtigkeit zu überprüfen.");
          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "Wenn Fehler auftreten, hat Ihr Steuerprogramm die Daten nicht richtig erstellt. ");
          m_eStatusTextArea.append(m_LINESEP + "Versuchen Sie die Daten erneut zu erstellen oder wenden Sie sich an Ihren ");
          m_eStatusTextArea.append(m_LINESEP + "Programmhersteller wegen eines evtl. verfügbaren Updates.");

          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "2.) Drücken Sie 'Dokument', um den importierten Datenteil zu sehen.");
          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "Achtung: diese Daten liegen in einem schwer lesbaren XML-Format vor!");
          m_eStatusTextArea.append(m_LINESEP + "Mit zukünftigen Versionen des NorriviaOnlineManager werden Ihnen die Daten in ");
          m_eStatusTextArea.append(m_LINESEP + "Form einer komprimierten Steuererklärung dargestellt.");
          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "3.) Zum Speichern oder Ausdrucken der Daten verwenden Sie bitte die ");
          m_eStatusTextArea.append(m_LINESEP + "entsprechenden Knöpfe Ihres Browsers oder verwenden Sie den Ausdruck ");
          m_eStatusTextArea.append(m_LINESEP + "der komprimierten Steuererklärung, den Ihnen Ihr Steuerprogramm");
          // The program name appears a second time here, in quotes, on a line of its own.
          m_eStatusTextArea.append(m_LINESEP + "'"+ m_impProgramm +"' bietet.");

          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "4.) - Die Funktionalität 'PDF erzeugen' ist momentan noch nicht möglich. -");

          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "5.) Drücken Sie 'TestSenden', um die Daten an ");
          m_eStatusTextArea.append(m_LINESEP + "unseren Server zu schicken und die Daten dort, ohne Speicherung, auf ");
          m_eStatusTextArea.append(m_LINESEP + "Plausibilität prüfen zu lassen.");
          m_eStatusTextArea.append(m_LINESEP + "Achtung, diese Daten gehen nicht an das Finanzamt ");
          m_eStatusTextArea.append(m_LINESEP + "und werden nach der Prüfung sofort vernichtet.");

          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "6.) Drücken Sie 'Senden', um die Daten an den Server der Finanzverwaltung zu übertragen");
          m_eStatusTextArea.append(m_LINESEP + "Werden die Daten digital signiert beachten Sie bitte nachfolgenden Hinweis.");
          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "HINWEIS: Bei der digitalen Signatur handelt es sich um eine eigenhändige, rechtsverbindliche Unterschrift!");

          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + "7.) Mit 'Zurücksetzen' löschen sie das Textfeld und können die Daten ");
          m_eStatusTextArea.append(m_LINESEP + "noch einmal überprüfen und ggf. senden.");

          // Three separators leave two blank lines before the closing note.
          m_eStatusTextArea.append(m_LINESEP + m_LINESEP + m_LINESEP + "HINWEIS ZUR DATENSICHERHEIT:");
          m_eStatusTextArea.append(m_LINESEP + "Ihre Daten werden vor dem Versenden übers Internet automatisch verschlüsselt!");
      }
      
    }
    
    private void showHelpDialog() {
        this.setVisible(true);
    }

    /**
     * The flag passed here replaces the constructor's choice for this and every later display.
     */
    public void showHelpDialog(boolean imp) {
        // The text is rebuilt for the flag passed here.
        this.m_import = imp;
        fnPrintHelp();
        // For a modal dialog this call returns only after OK hides it.
        this.setVisible(true);
    }


    PaneLayout paneLayout1 = new PaneLayout();
}
