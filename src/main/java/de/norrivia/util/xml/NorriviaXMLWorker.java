package de.norrivia.util.xml;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.client.util.SystemEntityResolver;
import de.norrivia.client.util.SystemErrorHandler;
import de.norrivia.util.intern.CoalaExceptionHandler;
import de.norrivia.util.intern.DocumentBuilderFactoryIntern;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * <p>Klasse für allgemeine Codeteile aus dem XML-Umfeld</p>.
 */

public class NorriviaXMLWorker {

    public boolean hasErrors = false;

    /** Präfix der Exceptionfehlercodes dieser Klasse */
    public static final String CLASS_EXCEPTION_PREFIX = "050";
    
    /** http://java.sun.com/xml/jaxp/properties/schemaLanguage */
    final static String JAXP_SCHEMA_LANGUAGE = 
                        "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

    /** W3C-Schema */
    final static String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    /** http://java.sun.com/xml/jaxp/properties/schemaSource */
    final static String JAXP_SCHEMA_SOURCE = 
                        "http://java.sun.com/xml/jaxp/properties/schemaSource";

    /** logger instance for the class (filled in initClassLogger( )) */
    private static CoalaLogger classLogger = null;
    
///////////////////////////////////////////////////////////////////////

   /**
    * initialize the class logger.
    */
    private static void initClassLogger() {
        
        final String SFUNC = "static block";
        
        boolean m_DEBUG_ON = NorriviaCOALA.m_DEBUG_ON;
        
        try {
            if ( classLogger == null ) {
            
                CoalaLogManager logManager = CoalaLogManager.getLogManager();
                
                classLogger = (CoalaLogger) logManager.getClassLogger(
                                    CoalaLogger.class.getName(),
                                    NorriviaXMLWorker.class.getName( )
                                    );
            }
        } catch (RuntimeException e) {
            System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. Check Logger.properties and coala.config");
            e.printStackTrace();
            // The error is printed to the console and rethrown, because without a logger the
            // logging calls in the other methods would fail.
            throw e;
        }
    }

   /**
    * Constructor.
    */
    public NorriviaXMLWorker() {
        // Instances share the static class logger; only the first call creates it.
        initClassLogger( );
    }
    
///////////////////////////////////////////////////////////////////////


    /**
     * <p>wandelt XML-StringObject in DOM_Objekt<br> 
     * kann Fehler vom Typ Exception schmeissen </p>.
     * 
     * @param xmlString ein normaler String mit XML-Tags, Tags, mit Hochkomma escaped usw..
     * @throws NorriviaException
     * @return ein neues DOM_Document
     */
    public static Document XMLStringToDOM(String xmlString)
        throws NorriviaException {
        
        final String SFUNC = "#XMLStringToDOM";

        // Static methods can be called before any instance exists, so each one initialises the
        // class logger itself.
        initClassLogger( );
        
        // Each method sets its own function name on a clone rather than on the shared classLogger.
        CoalaLogger logger = (CoalaLogger) classLogger.clone( );
        logger.setFunctionToBeLogged(SFUNC);
        if ( NorriviaCOALA.m_DEBUG_ON )
            logger.entering( );

        try {

            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.finest("try to get DocumentBuilderFactory...");
            
            DocumentBuilderFactory factory = null;

            factory = DocumentBuilderFactoryIntern.getDocumentBuilderFactory();
            
            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.finest("done, try to get DocumentBuilder...");
            
            // now create the builder
            DocumentBuilder builder = 
                factory.newDocumentBuilder();

            // externe Entities werden nicht nachgeladen
            builder.setEntityResolver(new EntityResolver() {
                // An empty input source makes the parser read nothing for every external entity;
                // returning null would leave the parser to fetch the systemId itself.
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            
            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.finest("done, try to get StringReader with xml" + 
                              ((xmlString != null) ? " not" : "") + 
                              " null");
            
            // A null xmlString fails here and, like every other failure, ends as NorriviaException
            // 05001001.
            StringReader sr = new StringReader(xmlString);
            
            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.finest("done, try to parse document...");

            Document xmlDoc = builder.parse(new InputSource(sr));
            
            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.finest("ready, bye...");

            return xmlDoc;

        } catch ( Exception e ) {
            
            handleException( e, SFUNC );

            NorriviaException norriviaException =
                new NorriviaException(
                    "Fehler beim Einlesen des XMLStrings " + e,
                    "05001001");
            norriviaException.initCause(e);

            throw norriviaException;
        } catch ( Throwable e ) {

            // Errors as well as exceptions are wrapped in the same NorriviaException code 05001001,
            // with the original kept as cause.
            handleException( e, SFUNC );
            
            NorriviaException norriviaException =
                new NorriviaException(
                    "Fehler beim Einlesen des XMLStrings " + e,
                    "05001001");
            norriviaException.initCause(e);
            
            throw norriviaException;
        }
    }
    
    /**
     * <p>Entfernt evtl. weitere Schema-Deklarationen und/oder der Doctype Deklaration aus dem xmlContent<br>
     * Gibt als Ergebnis das bereinigte XML zurück</p>.
     *       
     * @param xml ist Übergabe-String des kompletten XML-Dokuments (UTF-8 codiert)
     * @throws NorriviaException
     * @return das bereinigte XML
     */
    public static String cutDTDSchema(String xml)
        throws NorriviaException {
        String newXML = "";
        final String SFUNC = "cutDTDSchema";

        initClassLogger( );
        
        CoalaLogger logger = (CoalaLogger) classLogger.clone();
        logger.setFunctionToBeLogged(SFUNC);
        if ( NorriviaCOALA.m_DEBUG_ON )
            logger.entering( );

        try {
            // A null argument fails here and is reported as NorriviaException 05002001.
            newXML = xml.toString();

            // 1. evtl. Branche für Doctype Deklaration
            int beginCut;
            int endCut;
            // solange <!DOCTYPE>-Deklarationen gefunden werden
            while ((beginCut = newXML.indexOf("<!DOCTYPE")) != -1) {
                // Removes everything from "<!DOCTYPE" through the first ">" after it, and repeats
                // until no declaration is left. An unclosed declaration is an error.
                if (newXML.indexOf(">", beginCut) == -1)
                    throw new Exception("<!DOCTYPE ohne schliessendes >");
                newXML =
                    newXML.substring(0, beginCut)
                        + newXML.substring(newXML.indexOf(">", beginCut) + 1);
                if ( NorriviaCOALA.m_DEBUG_ON )
                    logger.finest("cutXml = " + newXML);
            }

            // 2. evtl. Branche für weitere Schema-Deklarationen
                // schnellere Vorüberprüfung:
                int endInt = 300;
                // Only the first 300 characters are searched for "xsi"; an occurrence further in
                // is left alone. Shorter documents are searched whole.
                if (newXML.length() < 300) {
                    endInt = newXML.length();
                }
                String teilXML = newXML.substring(0, endInt);
                // xsi-Deklaration nur einmal entfernen
                int beginnTag;
                int beginnCut;
                // Runs at most once, because teilXML is emptied after the first cut. Positions
                // found in teilXML are valid in newXML because teilXML is its prefix.
                while ((beginCut = teilXML.indexOf("xsi")) != -1) {
                    beginnTag = newXML.lastIndexOf("<", beginCut);
                    beginnCut = newXML.indexOf(" ", beginnTag);
                    endCut = newXML.indexOf(" Action", beginCut);
                    if (endCut == -1 || endCut > newXML.indexOf(">", beginCut))
                        endCut = newXML.indexOf(">", beginCut);
                    // Cuts from the first space after the tag's "<" up to " Action", or up to ">"
                    // if the tag has none, so every attribute before Action goes. Example: <R
                    // xmlns:xsi="u" xsi:schemaLocation="s" Action="a"> becomes <R Action="a">;
                    // without Action it becomes <R>.
                    newXML = newXML.substring(0, beginnCut) + newXML.substring(endCut);
                    teilXML = "";
                }

            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.exiting( );
            return newXML;
        } catch (Exception e) {
            
            handleException( e, SFUNC );

            throw new NorriviaException(
                "Fehler beim Bearbeiten des XMLStrings " + e,
                "05002001");
        }
    }

    ////////////////////////////////////////////////////////////////////////    
    private static String[] replacement_list ={"&", "<", ">", "\"", "'"}, 
                            replacement_list_entity ={"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};
    /**
     * <p>Ersetzt  &quot;&amp;&quot; durch &quot;&amp;amp;&quot; usw. und liefert String</p>.
     */     
    public static String toEntity ( String uml ) {
        int replacement_no = 0;
        // "&" is replaced first, so the "&" inside entities written by the later steps is not
        // escaped again. Example: "a<b&c" becomes "a&lt;b&amp;c".
        for ( String s: replacement_list) {
            if ( uml.indexOf(s)!= -1 ) {
                uml = uml.replaceAll( s, replacement_list_entity[replacement_no]);
            }
            replacement_no++;
        }
        return uml;
    }   //toEntity 
    ///////////////////////////
    /**
     * <p>Ersetzt  &quot;&amp;gt;&quot; durch &quot;&gt;&quot; usw. und liefert String</p>.
     */     
    public static String entityToString ( String uml ) {
        // In reverse order of toEntity, so "&amp;" is decoded last and "&amp;lt;" becomes "&lt;".
        for ( int replacement_no = replacement_list_entity.length - 1; replacement_no >= 0; replacement_no-- ) {
            String s = replacement_list_entity[replacement_no];
            if ( uml.indexOf(s)!= -1 ) {
                uml = uml.replaceAll( s, replacement_list[replacement_no]);
            }
        }
        return uml;
    }   //entityToString 
    ////////////////////////////////////////////////////////////////////////
    /**
     * <p>Ersetzt  &quot;&amp;&quot; durch &quot;&amp;amp;&quot;, ohne bereits vorhandene &amp;amp; doppelt zu ersetzen</p>.
     * 
     * @param uml String, deren & in &amp; übertragen werden soll.
     */
    public static String ampersandToEntity_extended ( String uml ) {
        if ( uml.indexOf("&amp;")!= -1 )  
            uml = uml.replaceAll("&amp;", "&");

        // Existing "&amp;" is first collapsed to "&" so that it is not turned into "&amp;amp;".
        // Example: "x &amp; y & z" becomes "x &amp; y &amp; z". Only &amp; is protected this way;
        // "&lt;" becomes "&amp;lt;".
        uml = uml.replaceAll("&", "&amp;");
        return uml;
    }//ersetze &amp;
    
    /**
     * <p>Erzeugt aus String Strings mit Entities (&lt; &quot; &gt; &apos; &amp;)
     * auch wenn &-Zeichen dort noch nicht existieren!.</p>
     * <p>Bereits vorhandene Entities werden zuerst zurückgewandelt, damit sie nicht doppelt ersetzt werden</p>.
     * 
     * @param uml String, deren & in &amp; übertragen werden soll, sowie die Characters            
     */
    public static String toEntity_extended ( String uml ) {

        // Known entities are decoded first, then everything is encoded with "&" first, so entities
        // already present are not escaped twice. Example: "x &lt; y & z" becomes "x &lt; y &amp;
        // z".
        uml = uml.replaceAll("&amp;", "&");  
        
        uml = uml.replaceAll("&lt;", "<");  
        uml = uml.replaceAll("&gt;", ">");  
        uml = uml.replaceAll("&quot;", "\"");  
        uml = uml.replaceAll("&apos;", "'");  
        
        uml = uml.replaceAll("&", "&amp;");  
        uml = uml.replaceAll("<", "&lt;"); 
        uml = uml.replaceAll(">", "&gt;"); 
        uml = uml.replaceAll("\"", "&quot;");  
        uml = uml.replaceAll("'", "&apos;");  
        
        return uml;
    }//ersetze &amp;
   
   //////////////////////////////////////////////////////////////////////////////
   
   /**
    * <p>schneidet einen beliebigen XML-Block aus xml-String heraus,<br> 
    * deren starttag ist mit <<tag> und endtag mit </<tag>><br>
    * dabei startet er vom ersten Vorkommen von <tag bis einschließlich </tag>.
    * Wird der Tag nicht gefunden, wird eine NorriviaException geworfen</p>
    * 
    * @param xml String with XML-Content 
    * @param tag Stringtag (ohne führenden Slash, ohne schließende Slash und ohne Größer-Kleiner-Zeichen)
    * @throws NorriviaException
    * @return String mit gesuchtem kompletten Tag
    */
    public static String tag2tag(String xml, String tag)
        throws NorriviaException {
        String tagString = "";

        final String SFUNC = "tag2tag(2)";

        initClassLogger( );
        
        CoalaLogger logger = (CoalaLogger) classLogger.clone( );
        logger.setFunctionToBeLogged(SFUNC);
        if ( NorriviaCOALA.m_DEBUG_ON )
            logger.entering( );

        try {
            tagString = xml.toString();

            // ohne Berücksichtigung eines evtl. Attributs: <tag . . . >
            int tagBeginn = xml.indexOf("<" + tag);
            // If the start tag is missing, indexOf gives -1 and substring throws, which ends as
            // NorriviaException 05003001. The match is a plain prefix, so a longer element name that
            // starts with tag also counts.
            tagString = xml.substring(tagBeginn);

            String tagEnd = "</" + tag + ">";
            int tagEnde = tagString.indexOf(tagEnd);
            // Without the end tag (also for a self-closing element) there is no block to cut.
            if (tagEnde == -1)
                throw new Exception("Endtag " + tagEnd + " nicht gefunden");
            tagString = tagString.substring(0,tagEnde + tagEnd.length());

            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.exiting( );
            return tagString;

        } catch (Exception e) {
            
            handleException( e, SFUNC );

            throw new NorriviaException(
                "Fehler beim Bearbeiten des XMLStrings " + e,
                "05003001");
        }
    }
    
    /** Extrahiert den XML-String zu einem gegebenen String, bestehend aus Tag und Wert des Tags, weiter. 
     * Die Suche nach dem Tag beginnt ab der Position startPos im String.
     * Wird der Tag ab dieser Position nicht gefunden, wird ein leerer String zurückgeliefert
     * @param strXml XML-String, aus dem der XML-String herausgeschnitten werden soll
     * @param strTag String, zu dem der XML-String aus strXml herausgeschnitten werden soll
     * @param startPos Position im String, ab der gesucht werden soll
     * @return String, der mit dem ersten XML-Tag, <strTag, beginnt und mit dem dazu passenden Endtag </strTag> endet
     * @throws NorriviaException
     */
    public static String tag2tag(String strXml, String strTag, int startPos) throws NorriviaException{
    
    String tagString = "";
    final String SFUNC = "tag2tag(3)";

    initClassLogger( );
    
    CoalaLogger logger = (CoalaLogger) classLogger.clone( );
    logger.setFunctionToBeLogged(SFUNC);
    if ( NorriviaCOALA.m_DEBUG_ON )
        logger.entering( );

    try {
        tagString = strXml.toString();
        
        // erst die Position des Beginn-Tags finden
        int tagBeginPos = startPosTag(strXml, strTag, startPos);
        
        if(tagBeginPos==-1){//Tag ist im String gar nicht vorhanden!
            tagString = "";
            
        } else {    //Beginn des Tags ist gefunden worden
        
            //nun wird geprüft, ob das ein selbstschließender Tag ist
            tagString = strXml.substring(tagBeginPos);
            
            int posStartSchliessend = tagString.indexOf(">"), poxLeer = tagString.indexOf("/>");
                    
            // The first ">" directly follows the first "/>" only when the start tag closes itself.
            // Example: "<a x='1'/>" has "/>" at 8 and ">" at 9, a match. With no "/>" at all,
            // poxLeer is -1 and the test needs ">" at index 0, which cannot happen because the
            // substring starts with "<". The attributes are dropped and "<strTag/>" is returned.
            if(posStartSchliessend == poxLeer + 1){//hier sitzt ein "/>" : "<xxx/>" - alles klar
                tagString = "<" + strTag + "/>";
                
            } else {//normaler Tag - nun von Start nach Ende des Tags schauen
                
                int tagEndePos = endPosTag(strXml, strTag, tagBeginPos);
                if (tagEndePos == -1)
                    throw new Exception("Endtag </" + strTag + "> nicht gefunden");
                //nun das nächste ">" hinter dem ermittelten Endtag suchen (ab der Endtagposition)
                int tagEndEndPos = strXml.indexOf(">", tagEndePos);
                
                // endPosTag gives the index of "</"; the next ">" from there closes the end tag
                // and is included by the +1.
                tagString = strXml.substring(tagBeginPos, tagEndEndPos + 1);
            }
        }

        if ( NorriviaCOALA.m_DEBUG_ON )
            logger.exiting( );
        
        return tagString;

    } catch (Exception e) {
        
        handleException( e, SFUNC );

        throw new NorriviaException(
            "Fehler beim Bearbeiten des XMLStrings " + e,
            "05003001");
    }
}
    
    /**
     * <p>Schneidet einen beliebigen XML-Block aus xml-String
     * heraus, <br>
     * deren starttag ist mit <<tag> und endtag mit </<tag>><br>
     * erkennt hier nur tag in folgender Form: <tag> (ohne Attribute)</p>. 
     * 
     * @param xml ist Übergabe-String des kompletten XML-Dokuments
     * @param tag ist Char-tag ohne < bzw. </ und ohne spitzen Klammer
     * @throws NorriviaException
     * @return <code>String mit gesuchtem kompletten Tag oder "" wenn nicht gefunden wurde</code>
     */
    
     public static String tag2tag_exact(String xml, String tag)
        throws NorriviaException {
        String tagString = "";

        final String SFUNC = "tag2tag_exact";

        initClassLogger( );
        
        CoalaLogger logger = (CoalaLogger) classLogger.clone( );
        logger.setFunctionToBeLogged(SFUNC);
        if ( NorriviaCOALA.m_DEBUG_ON )
            logger.entering( );

        try {
            tagString = xml.toString();

            // Only the exact form "<tag>" is found; a start tag with attributes does not match,
            // and the result is then "".
            int tagBeginn = xml.indexOf("<" + tag + ">");
                if (tagBeginn==-1)
                    tagString = "";
                else {
                    tagString = xml.substring(tagBeginn); // < mit enthalten
                    String tagEnd = "</" + tag + ">"; // schliessend
                    int tagEnde = tagString.indexOf(tagEnd);
                    if (tagEnde == -1)
                        throw new Exception("Endtag " + tagEnd + " nicht gefunden");
                    tagString = tagString.substring(0,tagEnde + tagEnd.length());
                }   

            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.exiting( );
            return tagString;

        } catch (Exception e) {
            
            handleException( e, SFUNC );

            throw new NorriviaException(
                "Fehler beim Bearbeiten des XMLStrings " + e,
                "05004001");
        }
    }
    
    /**
     * <p>schneidet den Inhalt zwischen Start- und Endtag
     * aus xml-String heraus, <br>
     * deren starttag ist mit <<tag> und endtag mit </<tag>><br>
     * erkennt hier nur tag in folgender Form: <tag> (ohne Attribute);
     * wichtig, dass </tag> vorhanden</p>.
     * 
     * @param xml String des kompletten XML-Dokuments
     * @param tag Stringtag ohne spitze Klammern
     * @throws NorriviaException auch wenn der Tag im String nicht gefunden wurde
     * @return getrimmter Inhalt des gefundenen Tags
     */

     public static String tag2tagBetween(String xml, String tag)
        throws NorriviaException {
        String tagString = "";
        final String SFUNC = "tag2tagBetween";

        initClassLogger();
        
        CoalaLogger logger = (CoalaLogger) classLogger.clone( );
        logger.setFunctionToBeLogged(SFUNC);
        if ( NorriviaCOALA.m_DEBUG_ON )
            logger.entering( );
        
        boolean exTag = false;
        
        try {
            tagString = xml.toString();

            String BeginString = "<" + tag + ">" ; 
            int tagBegin = xml.indexOf(BeginString);
            
            // exTag tells the catch block that the start tag was missing, so that case gets code
            // 05005002 instead of the general 05005001.
            if (tagBegin==-1) {
                exTag = true;
                throw new Exception();
            }
                
            int tagBeginEnd = tagBegin + BeginString.length();
            tagString = xml.substring(tagBeginEnd);
            
            String tagEnd = "</" + tag + ">" ;
            
            int tagEnde = tagString.indexOf(tagEnd);
            tagString = tagString.substring(0, tagEnde);
            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.exiting( );
            // The content between the tags is returned trimmed, and the tags themselves are not
            // included.
            return (tagString).trim();

        } catch (Exception e) {
            
            // Unlike the other methods, failures here are not passed to handleException before the
            // NorriviaException is thrown.
            if ( exTag == true )
                throw new NorriviaException(
                    "Fehler beim Bearbeiten des XMLStrings: Tag <" + 
                    tag + "> existiert nicht." ,
                    "05005002");
            else
                throw new NorriviaException(
                    "Fehler beim Bearbeiten des XMLStrings " + e,
                    "05005001");
        }
    }
    
    /**
     * <p>wandelt DOM_Objekt in XML-StringObject um</p>.
     * 
     * @param xmlDoc Dokument, das in einen XML-String umgewandelt werden soll
     * @throws NorriviaException
     * @return <code>String:  XML</code>
     */
    public static String XMLDOMToString(Document xmlDoc)
        throws NorriviaException {
        final String SFUNC = "XMLDOMToString";

        initClassLogger( );
        
        CoalaLogger logger = (CoalaLogger) classLogger.clone( );
        logger.setFunctionToBeLogged(SFUNC);
        if ( NorriviaCOALA.m_DEBUG_ON )
            logger.enteringFinest( );
            
        StringWriter outText = new StringWriter();
        StreamResult sr = new StreamResult(outText);
        
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = null;
        
        try {
            // newTransformer() without a stylesheet copies the DOM unchanged into the writer.
            t = tf.newTransformer();
            t.transform(new DOMSource(xmlDoc), sr);
        } catch (Exception e) {
            // Transformer failures are not logged here; they reach the caller only as
            // NorriviaException 05006001.
            throw new NorriviaException(
                "Fehler beim Einlesen des XMLDokuments " + e,
                "05006001");
        }
        
        if ( NorriviaCOALA.m_DEBUG_ON )
            logger.exitingFinest( );
        return outText.toString();
    }

    /**
     * <p>Fügt in das XML-Dokument per String DocType-Referenz auf ein DTD-Document ein<br> 
     * kann Fehler schmeissen (von allen Fehler-Typen)</p>.
     * 
     * @param xml XML-Struktur als String
     * @param rootName Wurzelelement des Formulars (bsp. "Lohnsteuerbescheinigung") 
     * @throws Exception
     * @return String des ergänzten XML-Dokuments
     */
    public static String  DTDinXML(String xml, String rootName) throws Exception {
        String xmlDTD = rootName + ".dtd"; // wie im xmlContent bereits enthaltene Namen, erweitert mit .dtd
        String doctype =
            "<!DOCTYPE "
                + rootName
                + " PUBLIC \""
                + rootName
                + "\" \""
                + xmlDTD
                + "\" >";
        int rootBeginn;

        String newXML = xml.toString();
        rootBeginn = xml.indexOf(rootName); // rootName ohne beginnende < bzw. /
        // The DOCTYPE goes in front of the character before the first occurrence of rootName,
        // which is expected to be its "<". Example: "<?xml version=\"1.0\"?><Abc/>" with rootName
        // "Abc" gives "...?><!DOCTYPE Abc PUBLIC \"Abc\" \"Abc.dtd\" ><Abc/>". If rootName is
        // missing, substring throws StringIndexOutOfBoundsException.
        newXML = xml.substring(0,rootBeginn-1) + doctype + xml.substring(rootBeginn-1);
          // Doctype wird vor dem < des Wurzelelements eingefügt

        return newXML;  
    }

   /**
    * fügt in das XML-Dokument per String Referenz auf Schema-Document ein , Prefix=xsd,<br>
    * kann Fehler schmeissen (von allen Fehler-Typen).
    * 
    * @param xml String der kompletten alten XML-Struktur
    * @param rootName Wurzelelement des Formulars (bsp. "Lohnsteuerbescheinigung")
    * @param xmlSchema String des Namen des anzuhängenden Schemas
    * @throws Exception
    * @return String der neuen XML-Struktur
    */
    public String SchemaInXML(String xml, String rootName, String xmlSchema)
        throws Exception {

        // An empty name defaults to rootName + ".xsd"; any other name gets ".xsd" appended, so it
        // is passed without extension.
        if ("".equals(xmlSchema))
            xmlSchema = rootName + ".xsd"; // wie im xmlContent bereits enthaltene Namen, erweitert mit .xsd
        else xmlSchema = xmlSchema + ".xsd";
        
        String schemaRoot =
            "<"
                + rootName
                + " xmlns=\"" + "http://www.norrivia.de/2002/XMLSchema" + "\" xmlns:xsi=\""
                + "http://www.w3.org/2001/XMLSchema-instance"
                + "\" xsi:schemaLocation=\""
                + "http://www.norrivia.de/2002/XMLSchema " + xmlSchema + "\">";
        
        int rootBeginn;
        int rootEnd;

        String newXML = xml.toString();
        rootBeginn = xml.indexOf( "<" + rootName);                              // bis vor den <
        rootEnd = xml.indexOf(">",rootBeginn+1);                                // bis inkl. der >
        // The whole start tag of the root, with all its attributes, is replaced by schemaRoot;
        // everything after its ">" stays as it was.
        newXML = xml.substring(0,rootBeginn) + schemaRoot + xml.substring(rootEnd+1);    // damit vorher < und nachher > wegfällt

        return newXML;  
    }

    /**
     * <p>validiert XML-String gegen DocType-Referenz auf DTD- oder auch über Referenz auf Schema-Document anhand der als Parameter<br> 
     * übergebenen URL.</p>
     *      
     * @param xmlMitDTD ist Übergabe-String des kompletten XML-Dokuments
     * @param xmlURL ist  URL (bzgl. classpath)
     * @throws Exception
     * @return rcValidate des Parse-Ergebnisses
     */
    public static boolean ValidateXMLString(String xmlMitDTD, String xmlURL) throws Exception{
        boolean rcValidate = false;

        StringBuffer sb = new StringBuffer();
                
        final String SFUNC = "ValidateXMLString (String, String )";
        
        initClassLogger( );
        
        CoalaLogger logger = (CoalaLogger) classLogger.clone( );
        logger.setFunctionToBeLogged(SFUNC);
        if ( NorriviaCOALA.m_DEBUG_ON )  {
            logger.entering( );
            logger.finest("xmlURL = " + xmlURL);
        }
        
        String documentBuilderFactoryClassName = "";
        
        try {
        
            if(xmlURL == null){
                
                logger.severe( "Initialisierungsfehler: xmlURL null, throwing Exception..." );
            
                throw new NorriviaException(
                    "Initialisierungsfehler: xmlURL null",
                    "05007001", 
                    "Initialisierungsfehler: xmlURL null" );
            }
            
            // get the schema file from the classpath
            URL url = null;

            url = ClassLoader.getSystemResource(xmlURL);
            
            // A missing schema is reported in any mode, the found one only with debug on.
            if ( NorriviaCOALA.m_DEBUG_ON || url == null )  {
                logger.fine("FILE: " + xmlURL);
                if (url == null){
                    logger.severe("url: " + xmlURL + " nicht gefunden im JAR");
                    throw new NorriviaException(
                                "Initialisierungsfehler: xsd-Schema \"" + xmlURL + 
                                "\" nicht gefunden, nicht vorhanden oder nicht im classpath"
                                ,     
                                
                                "05007003",
                                "Initialisierungsfehler: xsd-Schema nicht gefunden, nicht vorhanden oder nicht im classpath"
                    );  
                }
                else 
                    logger.fine("url: " + xmlURL + " gefunden im JAR! :-) ");
            }

            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.finest("try to get Instance of DocumentBuilderFactory...");
            
            DocumentBuilderFactory builderFactory = DocumentBuilderFactoryIntern.
                getDocumentBuilderFactory();
            
            // The factory class name is kept before any attribute is set: a factory that does not
            // support the schema language property throws IllegalArgumentException from
            // setAttribute, and the catch for that case reports this name next to the expected
            // Xerces class.
            documentBuilderFactoryClassName = builderFactory.getClass().getName();
            
            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.finest("done, try to get Instance of DocumentBuilder...");
         
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
                       
            SystemEntityResolver ent= new SystemEntityResolver();
            builder.setEntityResolver(ent);
            builderFactory.setValidating(true);             
            builderFactory.setNamespaceAware(true);
            
            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.finest("done, try to set Attributes...");
            
            // set the JAXP properties required for validation
           builderFactory.setAttribute(JAXP_SCHEMA_LANGUAGE,W3C_XML_SCHEMA);
           
            builderFactory.setAttribute(JAXP_SCHEMA_SOURCE, url.toExternalForm());
                        
            // Factory settings apply only to builders created after them. The builder made above
            // predates setValidating, setNamespaceAware and both schema attributes, so it is
            // replaced here.
            builder = builderFactory.newDocumentBuilder();
            // The entity resolver belongs to the builder, not to the factory, so it has to be set
            // again on the new builder.
            builder.setEntityResolver(ent);
            SystemErrorHandler eh= new SystemErrorHandler();
            builder.setErrorHandler(eh);
            
            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.finest("done, try to parse...");
            
            builder.parse(new InputSource(new StringReader(xmlMitDTD)));
            rcValidate = true;
            
            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.finest("done, try to read result...");
            
            // Errors are collected by the handler and checked here, so a normal return from parse
            // is not enough for the document to count as valid.
            if(eh.hasAnyErrors()){
                rcValidate=false; 
                logger.severe("Fehler beim Parsen!!!!");
                List errors=eh.getErrors();

                if(errors != null){
                    Iterator itr=errors.iterator(); //loop through and print out errors
                    while(itr.hasNext()){
                        String meldung = itr.next().toString();
                        sb.append( meldung);
                        logger.severe("Parse - Fehler:\r\n" + meldung );
                    }
                }
                // This exception is caught by the generic Exception branch below. Since sb then
                // holds the collected parse messages, the final message is "XML-Document
                // entspricht nicht DTD/Schema: " followed by those messages, not by this text.
                throw new Exception( 
                    "XML-Document entspricht nicht DTD/Schema: " + sb.toString()
                ); 
            }
              
        } catch (java.lang.IllegalArgumentException ex) {
            rcValidate = false;
            final String FCODE = "070"; // Abschlußcode FC070
            String message = "Validierung nicht möglich: falsche " +
                    "DocumetBuilderFactory-Klasse verwendet, Soll:\r\n "+  
                    "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl" + 
                    ",\r\nIst:  " + 
                    documentBuilderFactoryClassName;
                    
            NorriviaException exception =
                new NorriviaException(
                    message,
                    "05007002",
                    message);
            exception.initCause(ex);
            
            handleAndRethrowNorriviaException(
                    exception, 
                    SFUNC
                    );
        
            // Keeps this branch ending in an exception whether or not the handler call above
            // returns.
            throw exception;
        } catch (NorriviaException ex) {
             // NorriviaException is passed on as is, so its own code (05007001 or 05007003) reaches
             // the caller unwrapped.
             throw ex;
        } catch (Exception ex) {
            rcValidate = false;
            
            String errorMessages = handleException( ex, sb, SFUNC );

            Exception exception = new Exception (
                "XML-Document entspricht nicht DTD/Schema: " + errorMessages
            );
            exception.initCause( ex );
            
            throw exception;
        } catch (Throwable th) {
            rcValidate = false;
            
            handleException( th, sb, SFUNC );

            Exception newEx = new Exception( 
                "Fehler beim Parsen: " + th.getMessage()
            );
            newEx.initCause( th );
            
            throw newEx;
        }
        
        // Only true is ever returned; every failing path ends in an exception.
        return rcValidate;
     }

     /**
      * handle exception general (log, create string, etc.).
      * 
      * @param ex as thrown exception
      * @param sb string buffer (possibly) filled with error messages
      * @param SFUNC caller function to be logged
      * @return String error messages (the collected error handler messages, else the exception message)
      */
     private static String handleException(Throwable ex, StringBuffer sb, String SFUNC) {
         
         initClassLogger( );
         
         CoalaLogger logger = (CoalaLogger) classLogger.clone();
         logger.setFunctionToBeLogged(SFUNC);

         logger.severe(ex.getClass().getName() +
                 ", Message: " + ex.getMessage());
         
         CoalaExceptionHandler handler = new CoalaExceptionHandler( );
         handler.logError( logger, ex.getMessage(), ex );
         String errorMessages = "";
         // Messages collected from the error handler take priority over the exception message.
         if (sb.length() == 0) { // do we have any error messages?
             errorMessages = ex.getMessage();
         } else {
             errorMessages = sb.toString();
         }
    
         return errorMessages;
     }
     
     private static void handleException(Throwable ex, String SFUNC) {
         
         initClassLogger( );
         
         CoalaLogger logger = (CoalaLogger) classLogger.clone();
         logger.setFunctionToBeLogged(SFUNC);
         
         CoalaExceptionHandler handler = new CoalaExceptionHandler( );
         handler.logError( logger, null, ex );
     }
     
     /** 
      * finds the start position of a tag (either "<tag " oder "<tag>" or "<tag/", but not for ex. "<tag_other" ) 
      * @param strXml
      * @param strTag
      * @param startPos die Stelle im String, ab der gesucht werden soll
     */  
    static int startPosTag(String strXml, String strTag, int startPos){
        
            final String SFUNC = "startPosTag";
            
            initClassLogger( );
            
            CoalaLogger logger = (CoalaLogger) classLogger.clone( );
            logger.setFunctionToBeLogged(SFUNC);
            if ( NorriviaCOALA.m_DEBUG_ON )
                logger.entering( );
            
            int tagBegin = -1, abbruch = 0;
            String testStr = "<" + strTag;
            while(abbruch!= -1){
                tagBegin = strXml.indexOf(testStr, startPos);
                if(tagBegin==-1)//gar kein Tag gefunden
                    abbruch = -1;
                else {//- Tag "<" + strTag" ist vorhanden; nun schauen, was dahinter kommt
                    // The character after the name decides the match: only ' ', '>' or '/' end a
                    // name, so a search for "Datum" skips "<DatumBis>" and resumes one position
                    // later. If the name ends the string, charAt throws
                    // StringIndexOutOfBoundsException, which the calling tag2tag turns into
                    // NorriviaException 05003001.
                    char vgl = strXml.charAt(tagBegin + testStr.length());
                    if(!(vgl == ' ' || vgl == '>' || vgl == '/')){
                        startPos = tagBegin + 1;
                        tagBegin = -1;
                    } else abbruch = -1;
                        
                    
                }
            }
        
        if ( NorriviaCOALA.m_DEBUG_ON )
            logger.exiting( );

        return tagBegin;
    }
    
     /**  
     * finds the position of the end tag "</tag" (followed by ' ' or '>'), searching from startTagPos
     * @param strXml
     * @param strTag
     * @param startTagPos die Stelle im String, ab der gesucht werden soll
     */  
    private static int endPosTag(String strXml, String strTag, int startTagPos ){
        
        final String SFUNC = "endPosTag";        
        
        initClassLogger( );
        
        CoalaLogger logger = (CoalaLogger) classLogger.clone();
        logger.setFunctionToBeLogged(SFUNC);
        if ( NorriviaCOALA.m_DEBUG_ON )
            logger.entering( );
        
        //an dieser Stelle wurde der Tag als <tag gefunden
        int tagBegin = -1, abbruch = 0;
        String testStr = "</" + strTag;
        while(abbruch!= -1){
            tagBegin = strXml.indexOf(testStr, startTagPos);
            if(tagBegin==-1)//gar kein Tag gefunden
                abbruch = -1;
            else {//- Tag "</" + strTag" ist vorhanden; nun schauen, was dahinter kommt
                // Same check as in startPosTag, except that '/' is not accepted, since an end tag
                // has no slash after its name.
                char vgl = strXml.charAt(tagBegin + testStr.length());
                if(!(vgl == ' ' || vgl == '>')){
                    startTagPos = tagBegin + 1;
                    tagBegin = -1;
                } else abbruch = -1;
                    
                
            }
        }
        
        if ( NorriviaCOALA.m_DEBUG_ON )
            logger.exiting( );
        
        return tagBegin;
    }
    
    private static void handleAndRethrowNorriviaException(NorriviaException ex, String SFUNC) throws NorriviaException {
        
        initClassLogger( );
        
        CoalaLogger logger = (CoalaLogger) classLogger.clone();
        logger.setFunctionToBeLogged(SFUNC);

        CoalaExceptionHandler handler = new CoalaExceptionHandler( );

        handler.logError( logger, null, ex );

        handler.handleAndRethrowException(
            ex, 
            CoalaExceptionHandler.constructClassInfos( 
                    NorriviaXMLWorker.class.getName(), 
                    SFUNC
            ),
            null,
            null,
            null
        );
    }
    
} //class "de.norrivia.util.xml.NorriviaXMLWorker"
