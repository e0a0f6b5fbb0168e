/*
 * Static XML helpers: one moves the elements of a parsed document out of its default namespace,
 * and one settles which character encoding a document really uses. docRemoveDefaultNs starts a
 * recursive walk in removeDefaultNs and returns the namespace it removed. getXmlEncoding compares
 * the encoding the caller assumed with the document's declaration, and re-parses the raw text to
 * check a declared encoding that differs.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.XMLDecodingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XML helper methods for default namespaces and document encodings.
 */
public class Util_v5
{
    /** A version string for this class. */
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/Util_v5.java#1 $";


    /**
     * All members are static, so instances are never needed.
     */
    private Util_v5 ()
    {
    }

    /**
     * Returns the root element's namespace whether or not anything was renamed, so a caller can
     * restore it later. Nothing changes when the root has no namespace or that namespace is not
     * the document's default.
     */
    protected static String docRemoveDefaultNs (Document doc)
    {
        String ns = doc.getDocumentElement ().getNamespaceURI ();

        if (ns != null && doc.isDefaultNamespace (ns)) {
            removeDefaultNs (doc, doc, ns);
            // Normalizes the DOM after the renames.
            doc.normalizeDocument ();
        }

        return ns;
    }


    /**
     * Depth-first walk over the children of parent. Elements in ns are renamed and then searched
     * in turn. Returns ns unchanged.
     */
    protected static String removeDefaultNs (Document doc,
                                             Node parent,
                                             String ns)
    {
        for (Node n = parent.getFirstChild (); n != null;
             n = n.getNextSibling ()) {
            if (n.getNodeType () == Node.ELEMENT_NODE ||
                n.getNodeType () == Node.ATTRIBUTE_NODE) {
                // Only nodes whose in-scope default namespace is ns are renamed. Elements under a
                // different default namespace keep theirs.
                if (n.isDefaultNamespace (ns)) {
                    // we must use document
                    doc.renameNode (n, null, n.getLocalName ());
                }

                // The recursion stops at text and other leaf nodes.
                if (n.getNodeType () == Node.ELEMENT_NODE) {
                    removeDefaultNs (doc, n, ns);
                }
            }
        }

        return ns;
    }


    /**
     * Decides which encoding to report for data. Example: start_enc "UTF-8" with a declaration of
     * "utf-8" returns "UTF-8" without parsing. A declaration of "ISO-8859-1" re-encodes data in
     * that charset, parses it and returns "ISO-8859-1".
     */
    protected static String getXmlEncoding (Document doc, String start_enc,
                                            String data,
                                            DocumentBuilder parser)
            throws XMLDecodingException
    {
        // get the encoding from the produced xml-document
        String enc = start_enc;
        String doc_xml_enc = doc.getXmlEncoding ();

        // we skip this test if a parser is not provided
        if (parser == null) {
            // With no parser, the declared encoding is returned as it is, even null.
            return doc_xml_enc;
        }

        // When the document has no declaration, or the declaration matches start_enc apart from
        // case, the caller's encoding is kept.
        if (doc_xml_enc == null || doc_xml_enc.equals ("") ||
            enc.equalsIgnoreCase (doc_xml_enc)) {
            return enc;
        }

        enc = doc_xml_enc;

        // check the new encoding - expect all characters to be ok
        try {
            // The text is re-encoded with the declared charset and parsed again. A charset that
            // Java does not support makes getBytes throw an UnsupportedEncodingException, which is
            // an IOException and is caught below.
            parser.parse (new ByteArrayInputStream (data.getBytes (enc)));
        } catch (SAXException sax_ex) {
            throw new XMLDecodingException ("parsing document failed",
                                            sax_ex);
        } catch (IOException io_ex) {
            throw new XMLDecodingException ("parsing document failed",
                                            io_ex);
        }

        return enc;
    }
}
