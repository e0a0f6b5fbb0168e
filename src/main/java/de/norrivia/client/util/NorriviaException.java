package de.norrivia.client.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Checked exception that carries an error number and optional extra info next to the message. Both
 * are empty strings unless a constructor sets them.
 */
public class NorriviaException extends Exception {

    private String m_Fehlernr = ""; // Fehlernnummer
    private String m_Info = ""; // Zusätzliche Info zu dem Fehler

    /**
     *
     * public NorriviaException:
     * ruft den Standardkonstruktor auf
     * und setzt die Fehlernummer auf einen leeren String
     *
     *
     */
    public NorriviaException() {
        super();
        m_Fehlernr = "";
    }

    /**
     * Keeps e as the cause, so its stack trace survives. The message is taken from e's toString.
     */
    public NorriviaException(Exception e, String Fehlernr) {
        super(e);
        m_Fehlernr = Fehlernr;
    }

    /**
     *
     * public NorriviaException:
     * ruft den Konstruktor mit dem Parameter eStr auf
     * und setzt die Fehlernummer (m_Fehlernr) auf einen leeren String
     *
     * @param eStr String Fehlermeldung
     */
    public NorriviaException(String eStr) {
        super(eStr);
        m_Fehlernr = "";
    }

    public NorriviaException(String eStr, String Fehlernr) {
        super(eStr);
        m_Fehlernr = Fehlernr;
    }

    public NorriviaException(String eStr, String Fehlernr, String Info) {
        super(eStr);
        m_Fehlernr = Fehlernr;
        m_Info = Info;
    }

    /**
     *
     *
     * public getFehlerNr:
     * gibt den aktuellen String (m_Fehlernr) zurück
     *
     * @return String aktuellen String (m_Fehlernr)
     */
    public String getFehlerNr() {
        return m_Fehlernr;
    }

    /**
     * This is empty unless the three-argument constructor was used.
     */
    public String getInfo() {
        return m_Info;
    }

    /**
     *  Rueckgabe des auftretenden Fehlers als String
     *
     *
     * @param e Exception   Fehler
     * @return String       auftretender Fehler, in String-Form
     *
     */
    public static String getException(Exception e) {
        // Returns the full stack trace of e, including causes, as one string.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        return sw.toString();
    }
}
