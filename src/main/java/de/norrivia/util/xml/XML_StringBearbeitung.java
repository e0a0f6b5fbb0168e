package de.norrivia.util.xml;

import de.norrivia.client.util.NorriviaException;

import java.util.Vector;

/**
 * <p>Description: String-Bearbeitung eines XML-Dokuments: schneidet Elemente eines Tags heraus</p>
 */
public class XML_StringBearbeitung {

    private String xml;

    /**
     * @param xml XML-String, der bearbeitet werden soll
     */
    public XML_StringBearbeitung(String xml) {
        this.xml = xml;
    }

    /**
     * Liefert jedes vollst&auml;ndige Element &lt;tag ...&gt;...&lt;/tag&gt; in der Reihenfolge des
     * Dokuments; der Tagname muss genau passen (Nutzdaten findet nicht NutzdatenHeader).
     * Die beiden Schalter werden nicht ausgewertet; alle Aufrufer &uuml;bergeben false, false.
     *
     * @param tag Tagname ohne spitze Klammern
     * @return Vector von Strings, leer wenn der Tag nicht vorkommt
     * @throws NorriviaException wenn der String nicht bearbeitet werden kann
     */
    public Vector getTagArray(String tag, boolean withAttributes, boolean contentOnly) throws NorriviaException {
        Vector tags = new Vector();
        int pos = 0;
        int begin = NorriviaXMLWorker.startPosTag(xml, tag, pos);
        while (begin != -1) {
            String element = NorriviaXMLWorker.tag2tag(xml, tag, pos);
            tags.add(element);
            pos = begin + element.length();
            begin = NorriviaXMLWorker.startPosTag(xml, tag, pos);
        }
        return tags;
    }
}
