package de.norrivia.client.form;

import org.w3c.dom.Element;

/**
 *in rcElement werden Elemente des Baumes gespeichert
 * 
 */
public class rcElement {

    /**
     * The size is fixed once in the constructor, and the array never grows.
     */
    private Element[] m_aElement; // speichert alle Elemente des Baumes ab
    private int m_Laenge;   // Anzahl der Elemente des Baumes

    /**
     * Konstruktor: rcElement erzeugen
     *
     * Erzeugt ein Array von Element und uebergibt die Laenge der Daten,
     * die in das Array reinkommen.
     *
     *
     * @param Laenge int Laenge der Daten, die in das Array m_aElement uebergeben werden
     */

    public rcElement(int Laenge) {
        // A negative length makes the array allocation throw NegativeArraySizeException.
        m_Laenge = Laenge;
        m_aElement = new Element[m_Laenge];
    }

    /**
     * Gibt das Element, das an bestimmter Stelle im Array steht, zurück.
     *
     * @param welches int Stelle des Elements im Array .
     * @return Element, das an der angegebenen Stelle steht.
     */

    public Element getaElement(int welches) {
        // welches must lie in 0..length-1, or ArrayIndexOutOfBoundsException is thrown. Slots
        // never set return null.
        return m_aElement[welches];
    }

    /**
     * Gibt die Länge des Arrays zurück.
     * @return die Länge int .
     */

    public int getLenght() {
        return m_Laenge;
    }

    /**
     * Speichert das Element an einer bestimmten Stelle im Array.
     *
     * @param einElement Element, das gespeichert werden soll (Element).
     * @param welches an welcher Stelle im Array soll das Element gespeichert werden (int).
     */

    public void setaElement(Element einElement, int welches) {
        // Uses the same index range. Storing overwrites any element already at that slot.
        m_aElement[welches] = einElement;
    }

}
