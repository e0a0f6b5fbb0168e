package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import iaik.security.rsa.RSAPrivateKey;

/**
 * Byte, key and XML helper methods of the security devices: hex output for the logs, padding and
 * DES parity, and the steps of ofdXmlSign that look at the XML data before and after signing
 * (encoding, default namespace, the element receiving the signature).
 *
 * The XML data is looked at as ISO-8859-1 text, so one character stands for one byte; this reads
 * the markup of every ASCII based encoding (UTF-8, ISO-8859-x, ...).
 */
public class Util
{

    /** Size of the throw-away RSA key of getRsaKey. */
    private static final int RSA_KEY_BITS = 1024;

    /** encoding="..." inside the XML declaration. */
    private static final Pattern ENCODING_ =
        Pattern.compile ("\\sencoding\\s*=\\s*([\"'])([^\"']*)\\1");

    /** xmlns="..." (the default namespace declaration) inside a start tag. */
    private static final Pattern DEFAULT_NS_ =
        Pattern.compile ("\\sxmlns\\s*=\\s*([\"'])([^\"']*)\\1");

    /** prefix:name in an XPath expression; axis names are followed by "::" and don't match. */
    private static final Pattern XPATH_PREFIX_ =
        Pattern.compile ("([A-Za-z_][A-Za-z0-9_.\\-]*):([A-Za-z_*])");


    private Util ()
    {
    }


    /**
     * Hex digits of the bytes, two per byte, e.g. "0a1bff"; "null" for null.
     */
    public static String toString (byte[] data)
    {
        if (data == null) {
            return "null";
        }

        StringBuffer sb = new StringBuffer (data.length * 2);
        for (int i = 0; i < data.length; i++) {
            sb.append (Character.forDigit ((data[i] >> 4) & 0x0f, 16));
            sb.append (Character.forDigit (data[i] & 0x0f, 16));
        }
        return sb.toString ();
    }


    /**
     * The data followed by zero bytes up to a multiple of blockSize. Data that already fills whole
     * blocks stays as it is; empty data gives one block of zeros (a MAC needs one block at least).
     */
    public static byte[] doZeroPadding (byte[] data, int blockSize)
    {
        int len = (data == null) ? 0 : data.length;

        if (blockSize <= 0) {
            blockSize = 1;
        }

        int padded = (len == 0) ? blockSize : ((len + blockSize - 1) / blockSize) * blockSize;
        byte[] result = new byte[padded];

        if (len > 0) {
            System.arraycopy (data, 0, result, 0, len);
        }
        return result;
    }


    /**
     * Spreads a key over bytes of 7 key bits each (7 bytes give an 8 byte DES key): the key bits
     * go, in order, into the upper 7 bits of each byte, and the lowest bit is set so that every
     * byte has an odd number of 1 bits (DES parity).
     */
    public static byte[] addParity (byte[] key)
    {
        int bits = key.length * 8;
        byte[] result = new byte[(bits + 6) / 7];

        for (int i = 0; i < result.length; i++) {
            int b = 0;

            for (int j = 0; j < 7; j++) {
                int bit = i * 7 + j;

                if (bit < bits && ((key[bit / 8] >> (7 - bit % 8)) & 1) != 0) {
                    b |= 0x80 >> j;
                }
            }
            if (Integer.bitCount (b) % 2 == 0) {
                b |= 1;
            }
            result[i] = (byte) b;
        }
        return result;
    }


    /**
     * A DocumentBuilder for the XML data to be signed. It is namespace aware for Java versions
     * above SupportedToken.iJreNoNs; the older path removes the default namespace from the data
     * before parsing instead.
     *
     * @param javaSubVersion the Java version as SupportedToken determines it
     */
    public static DocumentBuilder getDocumentBuilder (int javaSubVersion)
            throws XMLDecodingException
    {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();

            dbf.setNamespaceAware (javaSubVersion > SupportedToken.iJreNoNs);
            return dbf.newDocumentBuilder ();
        } catch (ParserConfigurationException e) {
            throw new XMLDecodingException ("creating document builder failed", e);
        }
    }


    /**
     * The encoding named in the XML declaration, e.g. "ISO-8859-1"; null where there is no
     * declaration or it names no encoding.
     */
    public static String getXmlEncoding (byte[] xml)
    {
        String text = text (xml);
        int start = skipBom (text);

        if (!text.startsWith ("<?xml", start)) {
            return null;
        }
        int end = text.indexOf ("?>", start);
        if (end < 0) {
            return null;
        }

        Matcher m = ENCODING_.matcher (text.substring (start, end));
        return m.find () ? m.group (2) : null;
    }


    /**
     * The default namespace (xmlns="...") declared on the root element; null where there is none
     * or it is empty.
     */
    public static String getDefaultNsUri (byte[] xml)
    {
        String text = text (xml);
        int[] tag = rootStartTag (text);

        if (tag == null) {
            return null;
        }

        Matcher m = DEFAULT_NS_.matcher (text.substring (tag[0], tag[1]));
        if (!m.find () || m.group (2).length () == 0) {
            return null;
        }
        return m.group (2);
    }


    /**
     * The namespace prefix the XPath expression uses for its element names, e.g. "n" for
     * "ancestor-or-self::n:Nutzdaten"; null where it uses none (names in no namespace).
     */
    public static String getDefaultNs (String xpath)
    {
        if (xpath == null) {
            return null;
        }

        Matcher m = XPATH_PREFIX_.matcher (xpath);
        return m.find () ? m.group (1) : null;
    }


    /**
     * Removes the default namespace declaration of the root element by overwriting it with blanks
     * in the array itself, so the data keep their length; returns the same array.
     */
    public static byte[] removeDefaultNs (byte[] xml)
    {
        String text = text (xml);
        int[] tag = rootStartTag (text);

        if (tag != null) {
            Matcher m = DEFAULT_NS_.matcher (text);

            m.region (tag[0], tag[1]);
            if (m.find ()) {
                for (int i = m.start (); i < m.end (); i++) {
                    xml[i] = (byte) ' ';
                }
            }
        }
        return xml;
    }


    /**
     * Gives the root element the default namespace nsUri again (after signing without it): an
     * xmlns="..." on the root element (e.g. xmlns="") gets that value, otherwise the declaration
     * is added after the element name. The value is written in the encoding of the XML
     * declaration (UTF-8 without one).
     */
    public static byte[] insertDefaultNs (byte[] xml, String nsUri)
            throws XMLDecodingException
    {
        String text = text (xml);
        int[] tag = rootStartTag (text);

        if (tag == null || nsUri == null) {
            return xml;
        }

        String enc = getXmlEncoding (xml);
        String value = nsUri.replace ("&", "&amp;").replace ("<", "&lt;").replace ("\"", "&quot;");
        int from;
        int to;
        String insert;

        Matcher m = DEFAULT_NS_.matcher (text);
        m.region (tag[0], tag[1]);
        if (m.find ()) {
            from = m.start ();
            to = m.end ();
        } else {
            // after the element name
            from = tag[0] + 1;
            while (from < tag[1] && !Character.isWhitespace (text.charAt (from)) &&
                   text.charAt (from) != '>' && text.charAt (from) != '/') {
                from++;
            }
            to = from;
        }
        insert = " xmlns=\"" + value + "\"";

        byte[] insertBytes;
        try {
            insertBytes = insert.getBytes ((enc == null) ? "UTF-8" : enc);
        } catch (UnsupportedEncodingException e) {
            throw new XMLDecodingException ("unsupported encoding " + enc, e);
        }

        byte[] result = new byte[xml.length - (to - from) + insertBytes.length];
        System.arraycopy (xml, 0, result, 0, from);
        System.arraycopy (insertBytes, 0, result, from, insertBytes.length);
        System.arraycopy (xml, to, result, from + insertBytes.length, xml.length - to);
        return result;
    }


    /**
     * The XPath (for Position) of the element that receives the signature: the element named
     * sigName, the first empty one where there are several (the placeholder, e.g. &lt;Sig/&gt;).
     * The path names every element from the root down with its position, e.g.
     * "/Norrivia[1]/TransferHeader[1]/SigUser[1]/Sig[1]". Elements in the root's namespace carry
     * nsPrefix where one is given (as ofdXmlSign declares it for that namespace).
     *
     * @param doc the document
     * @param sigName the local name of the element, e.g. "Sig"
     * @param nsPrefix the prefix of the root's namespace in the expression, or null
     */
    public static String getSigPath (Document doc, String sigName, String nsPrefix)
            throws XMLDecodingException
    {
        Element sig = null;
        NodeList all = doc.getElementsByTagName ("*");

        for (int i = 0; i < all.getLength (); i++) {
            Element e = (Element) all.item (i);

            if (sigName.equals (localName (e))) {
                if (sig == null) {
                    sig = e;
                }
                if (!hasChildElements (e)) {
                    sig = e;
                    break;
                }
            }
        }
        if (sig == null) {
            throw new XMLDecodingException ("signature element <" + sigName + "> not found");
        }

        String rootNs = doc.getDocumentElement ().getNamespaceURI ();
        StringBuffer path = new StringBuffer ();

        for (Node n = sig; n != null && n.getNodeType () == Node.ELEMENT_NODE;
             n = n.getParentNode ()) {
            Element e = (Element) n;
            int index = 1;

            for (Node s = e.getPreviousSibling (); s != null; s = s.getPreviousSibling ()) {
                if (s.getNodeType () == Node.ELEMENT_NODE && sameName (e, (Element) s)) {
                    index++;
                }
            }
            path.insert (0, "/" + step (e, rootNs, nsPrefix) + "[" + index + "]");
        }
        return path.toString ();
    }


    /**
     * A throw-away RSA private key (with its public key), which the first signing step of
     * ofdXmlSign signs with before the device signs the recovered digest.
     */
    public static RSAPrivateKey getRsaKey ()
            throws CryptoProviderException
    {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance ("RSA");

            kpg.initialize (RSA_KEY_BITS);
            return new RSAPrivateKey ((RSAPrivateCrtKey) kpg.generateKeyPair ().getPrivate ());
        } catch (GeneralSecurityException e) {
            throw new CryptoProviderException ("generating the RSA key failed", e);
        }
    }


    /** The bytes as ISO-8859-1 text: one character per byte. */
    private static String text (byte[] xml)
    {
        try {
            return new String (xml, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException (e);
        }
    }


    /** 3 behind a UTF-8 byte order mark, else 0. */
    private static int skipBom (String text)
    {
        return text.startsWith ("\u00ef\u00bb\u00bf") ? 3 : 0;
    }


    /**
     * Start and end (behind '>') of the root element's start tag, skipping the XML declaration,
     * processing instructions, comments and the DOCTYPE; null where there is none.
     */
    private static int[] rootStartTag (String text)
    {
        int pos = skipBom (text);

        while (true) {
            pos = text.indexOf ('<', pos);
            if (pos < 0) {
                return null;
            }

            int end;
            if (text.startsWith ("<?", pos)) {
                end = text.indexOf ("?>", pos);
                pos = (end < 0) ? -1 : end + 2;
            } else if (text.startsWith ("<!--", pos)) {
                end = text.indexOf ("-->", pos);
                pos = (end < 0) ? -1 : end + 3;
            } else if (text.startsWith ("<!", pos)) {
                int bracket = text.indexOf ('[', pos);
                end = text.indexOf ('>', pos);
                if (bracket >= 0 && bracket < end) {
                    end = text.indexOf ("]", bracket);
                    end = (end < 0) ? -1 : text.indexOf ('>', end);
                }
                pos = (end < 0) ? -1 : end + 1;
            } else {
                char quote = 0;
                for (end = pos + 1; end < text.length (); end++) {
                    char c = text.charAt (end);
                    if (quote != 0) {
                        if (c == quote) {
                            quote = 0;
                        }
                    } else if (c == '"' || c == '\'') {
                        quote = c;
                    } else if (c == '>') {
                        return new int[] {pos, end + 1};
                    }
                }
                return null;
            }
            if (pos < 0) {
                return null;
            }
        }
    }


    /** The local name, or the node name where the document was parsed without namespaces. */
    private static String localName (Element e)
    {
        return (e.getLocalName () != null) ? e.getLocalName () : e.getNodeName ();
    }


    private static boolean hasChildElements (Element e)
    {
        for (Node n = e.getFirstChild (); n != null; n = n.getNextSibling ()) {
            if (n.getNodeType () == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }


    private static boolean sameName (Element a, Element b)
    {
        String nsA = a.getNamespaceURI ();
        String nsB = b.getNamespaceURI ();

        return localName (a).equals (localName (b)) &&
               ((nsA == null) ? (nsB == null) : nsA.equals (nsB));
    }


    /** The name test of one path step for the element. */
    private static String step (Element e, String rootNs, String nsPrefix)
    {
        String ns = e.getNamespaceURI ();

        if (ns == null || ns.length () == 0) {
            return localName (e);
        }
        if (nsPrefix != null && ns.equals (rootNs)) {
            return nsPrefix + ":" + localName (e);
        }
        return "*[local-name()='" + localName (e) + "' and namespace-uri()='" + ns + "']";
    }
}
