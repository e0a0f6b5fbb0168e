package de.norrivia.client.shared;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.sun.org.apache.xerces.internal.parsers.IntegratedParserConfiguration;
import com.sun.org.apache.xerces.internal.parsers.XMLGrammarPreparser;
import com.sun.org.apache.xerces.internal.util.SymbolTable;
import com.sun.org.apache.xerces.internal.util.XMLGrammarPoolImpl;
import com.sun.org.apache.xerces.internal.xni.XNIException;
import com.sun.org.apache.xerces.internal.xni.grammars.Grammar;
import com.sun.org.apache.xerces.internal.xni.parser.XMLErrorHandler;
import com.sun.org.apache.xerces.internal.xni.parser.XMLInputSource;
import com.sun.org.apache.xerces.internal.xni.parser.XMLParseException;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtilsInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Utility functions for DOM operations.
 *
 * <B>Note:</B> This implementation relies on Xerces 2 specific extensions to the
 * "strict API" defined in the IXSIL DOMUtilsInterface.
 */

public class DOMUtilsImpl implements DOMUtilsInterface
{
/**
 * The version id.
 */
public static final String VERSION =
	"$Id: //ExampleOrg/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/DOMUtilsImpl.java#2 $";
	
//These are the Xerces specific features and properties used in this implementation.

private static final String SAXFEATURE_VALIDATION_ =
	"http://xml.org/sax/features/validation";

private static final String SAXFEATURE_NAMESPACE_PROCESSING_ =
	"http://xml.org/sax/features/namespaces";

private static final String FEATURE_SCHEMA_VALIDATION_ =
	"http://apache.org/xml/features/validation/schema";

private static final String FEATURE_DYNAMIC_VALIDATION_ =
	"http://apache.org/xml/features/validation/dynamic";

private static final String FEATURE_SCHEMA_NORMALIZED_VALUES_ =
	"http://apache.org/xml/features/validation/schema/normalized-value";

private static final String FEATURE_CONTINUE_AFTER_FATALERROR_ =
	"http://apache.org/xml/features/continue-after-fatal-error";

private static final String FEATURE_INCLUDE_IGNORABLE_WHITESPACE_ =
	"http://apache.org/xml/features/dom/include-ignorable-whitespace";

private static final String FEATURE_CREATE_ENTITY_REF_NODES_ =
	"http://apache.org/xml/features/dom/create-entity-ref-nodes";

private static final String FEATURE_DEFER_NODE_EXPANSION_ =
	"http://apache.org/xml/features/dom/defer-node-expansion";

private static final String FEATURE_INCLUDE_PSVI_NODES_ =
	"http://apache.org/xml/features/validation/schema/augment-psvi";

private static final String SAXFEATURE_EXTERNAL_GENERAL_ENTITIES_ =
	"http://xml.org/sax/features/external-general-entities";

private static final String SAXFEATURE_EXTERNAL_PARAMETER_ENTITIES_ =
	"http://xml.org/sax/features/external-parameter-entities";

private static final String FEATURE_LOAD_EXTERNAL_DTD_ =
	"http://apache.org/xml/features/nonvalidating/load-external-dtd";

private static final String PROPERTY_EXTERNAL_SCHEMALOCATION_ =
	"http://apache.org/xml/properties/schema/external-schemaLocation";

private static final String PROPERTY_EXTERNAL_NONAMESPACESCHEMALOCATION_ =
	"http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";

/**
 * Initial size for each SymbolTable created here. A prime bucket count spreads hashed symbols
 * evenly.
 */
private static final int BIG_PRIME_ = 2039;

/**
 * The grammar preparser used to load the schemas for signature validation.
 */
private XMLGrammarPreparser grammarPreparser_;

/**
 *The grammar pool used by grammarPreparser_ .
 */
private XMLGrammarPoolImpl grammarPool_;

/**
 * Constructs a new DOMUtilsImpl object instance and preparses the signature schema.
 */
public DOMUtilsImpl() throws DOMUtilsException
{
    //Read URI of schema against which signatures have to be validated.
    URI schemaURI = null;

    try
    {
      schemaURI = new URI( IXSILInit.getInitProperty("DOMUtils.SignatureSchema") );
    }
    catch (URIException e)
    {
      throw new DOMUtilsException("DOMUtilsImpl.DOMUtilsImpl.01", e);
    }

    //Resolve the schema URI against the URI of the init properties
    URI baseURI = IXSILInit.getInitPropertiesURI();
    final URI absoluteSchemaURI;
    try
    {
      // Resolves a relative schema location against the init properties URI, so the configuration
      // can name the schema relative to its own location.
      absoluteSchemaURI = URI.absolutizeURI(baseURI, schemaURI);
    }
    catch (URIException e)
    {
      throw new DOMUtilsException("DOMUtilsImpl.DOMUtilsImpl.02", e);
    }

    //Instantiate and preinit the parser with support for schema namespaces.
    SymbolTable symbolTable = new SymbolTable(BIG_PRIME_);

    //Use a base grammar preparser and complete the validating one within the
    //method that actually uses it.
    grammarPreparser_ =
        new XMLGrammarPreparser(symbolTable);
    //Register common Schemas namespace for preparsing
    grammarPreparser_.registerPreparser("http://www.w3.org/2001/XMLSchema", null);

    //Set features for grammar preparsing. Features affecting the grammar used
    //for validation must be set on the validation parser!
    grammarPreparser_.setFeature(SAXFEATURE_NAMESPACE_PROCESSING_, true);
    // The features set here govern how the schema itself is preparsed. The validation parser sets
    // its own features, including PSVI.
    grammarPreparser_.setFeature(SAXFEATURE_VALIDATION_, true);
    //XML schema support is mandatory.
    grammarPreparser_.setFeature(FEATURE_SCHEMA_VALIDATION_, true);
    //Will not collect PSVI. (Post Schema Validation Infoset)
    grammarPreparser_.setFeature(FEATURE_INCLUDE_PSVI_NODES_, false);
    //Not required for dataType validation.
    grammarPreparser_.setFeature(FEATURE_SCHEMA_NORMALIZED_VALUES_, false);

    //The grammar pool receives all preparsed grammars and is shared between
    //the preparser and the validation parser instances.
    grammarPool_ = new XMLGrammarPoolImpl();
    // Preparsed grammars are stored in grammarPool_. The validation configuration is built on the
    // same pool, so without this property the signature schema would not be available when
    // validating.
    grammarPreparser_.setProperty(
        "http://apache.org/xml/properties/internal/grammar-pool", grammarPool_);

    grammarPreparser_.setErrorHandler(new DOMUtilsXMLErrorHandler());

    //Produce an InputSource identifying the entity from which to read the
    //Schema file.
    XMLInputSource grammarSource = new XMLInputSource(null,
                                         absoluteSchemaURI.toString(), null, false);

    //Preparse the signature schema into the grammar pool
    try
    {
        // The signature schema stays in the pool for the lifetime of this instance. A load or
        // parse failure makes construction fail.
        grammarPreparser_.preparseGrammar(  "http://www.w3.org/2001/XMLSchema",
                                            grammarSource);
    }
    catch (XNIException e)
    {
        throw new
        DOMUtilsException("DOMUtilsImpl.DOMUtilsImpl.03", e);
    }
    catch (IOException e)
    {
        throw new DOMUtilsException("DOMUtilsImpl.DOMUtilsImpl.04",e);
    }
}


/**
 * Serializes a DOM Document instance into the OutputStream passed as argument.
 * The XML data is encoded according to the UTF-8 character encoding.<BR>
 * <B>Note:</B> The character encoding information of the resulting data (the
 * XML definitions encoding attribute value) is fixed to 'UTF-8'!
 *
 * @param doc Document instance to serialize.
 * @param documentSurface
 *   An OutputStream identifying the surface which the Document instance
 *   is to be serialized to.
 *
 * @exception DOMUtilsException
 * <UL>
 * <LI>if the Encoding is not supported;</LI>
 * <LI>if a IOException occurs when serializing the Document instance.</LI>
 * </UL>
 */
public static void serializeDocument(
    Document doc,
    OutputStream documentSurface)
    throws DOMUtilsException
{
    Utils.checkArgForNull(doc, "doc");
    Utils.checkArgForNull(documentSurface, "documentSurface");

    OutputFormat outputFormat = new OutputFormat();
    outputFormat.setLineSeparator(IXSILConstants.NL_);
    // No indentation and preserved space, so text nodes are written exactly as they are. Indenting
    // would add whitespace text to the output.
    outputFormat.setIndenting(false);
    outputFormat.setPreserveSpace(true);
    outputFormat.setOmitXMLDeclaration(false);
    // The writer below uses this same encoding name, so the XML declaration and the actual bytes
    // agree.
    outputFormat.setEncoding("UTF-8");

    XMLSerializer ser = null;

    try                                     //Get a XML serializer for UTF-8
    {
        // UTF-8 is always available in Java, so this catch is not expected to be reached in
        // practice.
        ser = new XMLSerializer(    new OutputStreamWriter( documentSurface, 
                                                            outputFormat.getEncoding()),
                                    outputFormat);
    }
    catch (UnsupportedEncodingException e)
    {
        throw new DOMUtilsException("DOMUtilsImpl.serializeDocument.01",e);
    }

    try
    {
        ser.serialize(doc);
    }
    catch (IOException e){
        throw new DOMUtilsException("DOMUtilsImpl.serializeDocument.02",e);
    }
}


/**
 * Serializes a DOM Element instance into the OutputStream passed as argument,
 * without an XML declaration. The XML data is encoded according to the UTF-8
 * character encoding.
 *
 * @param elem Element instance to serialize.
 * @param elementSurface
 *   An OutputStream identifying the surface which the Element instance
 *   is to be serialized to.
 *
 * @exception DOMUtilsException
 * <UL>
 * <LI>if the Encoding is not supported;</LI>
 * <LI>if a IOException occurs when serializing the Element instance.</LI>
 * </UL>
 */
public static void serializeElement(
    Element elem,
    OutputStream elementSurface)
    throws DOMUtilsException
{
    Utils.checkArgForNull(elem, "elem");
    Utils.checkArgForNull(elementSurface, "elementSurface");

    OutputFormat outputFormat = new OutputFormat();
    outputFormat.setLineSeparator(IXSILConstants.NL_);
    outputFormat.setIndenting(false);
    outputFormat.setPreserveSpace(true);
    // No XML declaration is written, so the output can be embedded or parsed with the encoding
    // given separately, as schemaValidateSignatureElement does.
    outputFormat.setOmitXMLDeclaration(true);
    outputFormat.setEncoding("UTF-8");

    XMLSerializer ser = null;

    try                                       //Get a XML serializer for UTF-8
    {
        ser = new XMLSerializer(    new OutputStreamWriter( elementSurface,
                                                            outputFormat.getEncoding()),
                                    outputFormat);
    }
    catch (UnsupportedEncodingException e)
    {
        throw new DOMUtilsException("DOMUtilsImpl.serializeElement.01",e);
    }

    try
    {
        ser.serialize(elem);
    }
    catch (IOException e){
        throw new DOMUtilsException("DOMUtilsImpl.serializeElement.02",e);
    }
}


/**
 * The Xerces implementation of XMLSchema based validation of Signature
 * elements.
 *
 * <P>The Xerces 2 parser requires any namespace prefixes used within the element
 * to be declared in-scope when the serialized element is parsed, otherwise it
 * throws a fatal error "prefix not bound to a namespace". Therefore all namespace
 * declarations in-scope for the element are added to it prior to its serialization
 * and removed again afterwards to restore the previous state of the Document.</P>
 *
 * <P>The schemas given as arguments are preparsed into the grammar pool which is
 * shared with the validation parser. The serialized element is then parsed and
 * validated, and the preparsed grammars are removed from the pool again.</P>
 *
 * @param signatureDOMElem
 *   The Signature element to validate.
 * @param schemaURI
 *   The URI of an additional schema to load.<BR>
 *   If this argument is <B>null</B> no grammar will be loaded from this source.
 * @param schemaLocations
 *   Space separated pairs of Strings. The first String of a pair is the namespace URI,
 *   which is ignored, followed by the location URI of the schema to load.
 *   May be <B>null</B>.
 *
 * @return
 *   The validated element as parsed from the serialized input.
 *
 * @exception DOMUtilsException
 *   if loading a schema, parsing or validating the input Element fails.
 */
public Element schemaValidateSignatureElement(
    Element signatureDOMElem,
    String schemaURI,
    String schemaLocations)
    throws DOMUtilsException
{
    Utils.checkArgForNull(signatureDOMElem,"signatureDOMElem");
    // An odd number of tokens is rejected before the element is touched. Null, and a string with
    // no tokens, preparse nothing extra.
    Utils.checkArgForCondition(schemaLocations, !isValidSchemaLocationsArgument(schemaLocations));

      //Add any prefix declarations that are in-scope to prevent the parser
      //from raising fatal "prefix not bound to a namespace" errors.
      try
      {
      List declAttrs = addInScopeNSDecls(signatureDOMElem);

      //Serialize the Element parts
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      serializeElement(signatureDOMElem, bos);

        //Reset Document to previous state if possible
      removeAddedNSDecls(signatureDOMElem, declAttrs);

      ByteArrayInputStream xmlSrc = new ByteArrayInputStream(bos.toByteArray());

        Element validatedElem = null;
        // The preparser and grammarPool_ belong to this instance and are shared by every call.
        // Locking keeps one call's extra grammars from being visible to, or removed under, a
        // concurrent validation.
        synchronized( grammarPreparser_ ) {
            //List to store all preparsed grammars
            Vector grammarStack = new Vector();
            try {
            if (schemaURI != null){
                XMLInputSource grammarsrc =
                      new XMLInputSource(   null,
                                            schemaURI, null, false);
                Grammar grammar =
                      grammarPreparser_.preparseGrammar(    "http://www.w3.org/2001/XMLSchema",
                                                            grammarsrc);
                grammarStack.add(grammar);
            }
            if (schemaLocations != null){
                StringTokenizer tokenizer =
                        new StringTokenizer(schemaLocations," ");

                // Tokens are consumed in pairs. isValidSchemaLocationsArgument has already
                // required an even count, so the second nextToken always has a token. Only the
                // space character separates tokens; tabs or newlines stay inside a token.
                while (tokenizer.hasMoreTokens()){
                  //Namespace  This value is ignored
                  tokenizer.nextToken();
                  //SchemaLocation
                  XMLInputSource grammarsrc =
                      new XMLInputSource(  null,
                                          tokenizer.nextToken(), null, false);
                  Grammar grammar =
                      grammarPreparser_.preparseGrammar( "http://www.w3.org/2001/XMLSchema", grammarsrc);
                  grammarStack.add(grammar);
                }
            }

            //Instantiate and preinit the parser with support for schema namespaces.
            IntegratedParserConfiguration config =
                new IntegratedParserConfiguration(  new SymbolTable(BIG_PRIME_),
                                                    grammarPool_);
            //Schema validation
            config.setFeature(SAXFEATURE_NAMESPACE_PROCESSING_, true);
            config.setFeature(SAXFEATURE_VALIDATION_, true);
            config.setFeature(FEATURE_SCHEMA_VALIDATION_, true);
            config.setFeature(FEATURE_INCLUDE_PSVI_NODES_, true);
            config.setFeature(FEATURE_SCHEMA_NORMALIZED_VALUES_, false);
            config.setErrorHandler(new DOMUtilsXMLErrorHandler());

            DOMParser validationParser = new DOMParser(config);
            // Builds the full DOM immediately instead of expanding nodes lazily, so the returned
            // element is complete once parse returns.
            validationParser.setFeature(FEATURE_DEFER_NODE_EXPANSION_, false);

            //Create the InputSource wrapping the serialized element
            XMLInputSource source = new XMLInputSource( null,
                                                        null,
                                                        null,
                                                        xmlSrc,
                                                        "UTF-8");

            //Throws on any validation error the error handler reports.
            validationParser.parse(source);

            validatedElem = validationParser.getDocument().getDocumentElement();

            //Remove added namespace attributes!
            removeAddedNSDecls(validatedElem, declAttrs);
            } finally {
            //Clean the grammar pool, also where loading a schema or validating failed.
            for (int i = 0; i < grammarStack.size(); i++){
                Grammar grammar = (Grammar)grammarStack.get(i);
                grammarPool_.removeGrammar(grammar.getGrammarDescription());
            }
            }
        }

    return (validatedElem);
    }
    catch (Exception e)
    {//Just catch and rethrow any Exception
      throw new DOMUtilsException("DOMUtils.04", e);
    }
}

/**
 * Checks if the schemaLocations String consists of pairs of space separated elements.
 *
 * @param schemaLocations
 *   A String containing a list of Space separated pairs of String elements.
 *
 * @return
 *   <B>True</B> if the schemaLocations are valid or null.
 */
protected boolean isValidSchemaLocationsArgument(String schemaLocations){
    if (schemaLocations == null ){
      return true;
    }

    StringTokenizer tokenizer = new StringTokenizer(schemaLocations," ");
  // Requires an even token count. "ns1 a.xsd ns2 b.xsd" passes, while "ns1 a.xsd ns2" returns
  // false. An empty or all-space string has zero tokens and passes.
  while (tokenizer.hasMoreTokens()){
    //Namespace
    tokenizer.nextToken();
    if (tokenizer.hasMoreTokens()){
      //SchemaLocation
      tokenizer.nextToken();
    } else {
      return false;
    }
  }

  return true;
}

/**
 * Replaces an Element in a Document with another. If the new Element does not belong
 * to the same Document it will be adopted by that Document. The IDs registered in the
 * Document of the new Element are registered in the Document of the old Element.
 * Note: new Node does not need to use the same tagname.
 *
 * @param oldSigElem
 *  The Node to be replaced.
 * @param newSigElem
 *  The new Node, may be from another Document
 */
public void replaceSignatureElement(Element oldSigElem, Element newSigElem )
{
  Utils.checkArgForNull(oldSigElem,"oldSigElem");
  Utils.checkArgForNull(newSigElem,"newSigElem");

  // Both owner documents must be Xerces DocumentImpl instances, otherwise this cast throws
  // ClassCastException.
  DocumentImpl oldSigDoc = (DocumentImpl) oldSigElem.getOwnerDocument();
  DocumentImpl newSigDoc = (DocumentImpl) newSigElem.getOwnerDocument();

  // Collect the ID list of the new element's document
  Enumeration keys;
  Hashtable idlist = new Hashtable();
  String key;
  Element elem;
  NodeList elems = newSigDoc.getElementsByTagName("*");
  for (int i = 0; i < elems.getLength(); i++){
     elem = (Element) elems.item(i);
     NamedNodeMap attrs = elem.getAttributes();
     for (int j = 0; j < attrs.getLength(); j++){
        key = attrs.item(j).getNodeValue();
        if (newSigDoc.getIdentifier(key) == elem){
           idlist.put(key, elem);
        }
     }
  }

  // newSigElem must have a parent. For a document element, that parent is its Document.
  newSigElem = (Element) newSigElem.getParentNode().removeChild(newSigElem);

  oldSigDoc.adoptNode(newSigElem);

  //Do the replacement.
  oldSigElem.getParentNode().replaceChild(newSigElem, oldSigElem);

  //Reproduce the ID list for the new document.
  keys = idlist.keys();
  // Re-registers the collected IDs in the target document. An existing entry with the same key is
  // overwritten with the element from the new document.
  while(keys.hasMoreElements()){
     key = (String)keys.nextElement();
     oldSigDoc.putIdentifier(key, (Element)idlist.get(key));
  }

}

/**
 * Creates a new, empty Document instance.
 *
 * @return
 *   A valid Document instance.
 */
public Document createDocumentFromScratch()
{
    return (new com.sun.org.apache.xerces.internal.dom.DocumentImpl());
}


/**
 * Returns the DocumentTraversal interface of a Document instance.
 * The Document must be a Xerces DocumentImpl instance.
 *
 * @param doc The Document instance
 *
 * @return doc as a DocumentTraversal.
 */
public DocumentTraversal getDocumentTraversal(Document  doc)
{
    Utils.checkArgForNull(doc, "doc");
    // Xerces DocumentImpl implements DocumentTraversal, so the cast is the whole conversion.
    Utils.checkArgForCondition("doc", !(doc instanceof DocumentImpl));
    return (com.sun.org.apache.xerces.internal.dom.DocumentImpl) doc;
}


/**
 * Parses an input stream with data that represents an XML instance document and
 * constructs the DOM Document tree of this instance.
 *
 * @param xmlDocStream an InputStream object instance accessing the XML instance data.
 * @param baseURI
 *    The URI against which potential relative references in the xmlDocStream have
 *    to be resolved.<BR>
 *    This can also be <B>null</B>.
 * @param validate
 *   Specifies what kind of validation to perform during parsing the XML instance
 *   document.<BR>
 *   Possible values are:
 * <UL>
 * <LI>0 - W3C XML schema based validation is performed.</LI>
 * <LI>1 - no document validation is performed</LI>
 * <LI>2 - dynamic validation is performed (Xerces specific).</LI>
 * </UL>
 * @param noNamespaceSchemaLocation
 *   Optional URI of the schema file without target namespace to be used for
 *   validating the document. Pass null if not required.
 * @param schemaLocation
 *   Optional whitespace separated pairs of URIs specifying the location of the
 *   schema files for each namespace. Pass null if not required.
 * @return the parsed Document.
 *
 * @exception DOMUtilsException
 *   if any error occurs while parsing.
 */
public Document createDocumentFromXMLInstance(
    InputStream xmlDocStream,
    URI baseURI,
    int validate,
    String noNamespaceSchemaLocation,
    String schemaLocation
)
throws DOMUtilsException
{
    Utils.checkArgForNull(xmlDocStream, "xmlDocStream");
    Utils.checkArgForCondition("validate", (validate != 0) &&
                                           (validate != 1) &&
                                           (validate != 2)
                              );

    try
    {
        DOMParser parser = new DOMParser();
        switch (validate)
        {
       case 0:
            //XML schema validation
            parser.setFeature(SAXFEATURE_VALIDATION_, true);
            parser.setFeature(FEATURE_SCHEMA_VALIDATION_, true);
            break;
       case 1:
            //No validation
            parser.setFeature(SAXFEATURE_VALIDATION_, false);
            break;
       // Only dynamic validation is switched on here. The SAX validation feature keeps the
       // parser's own default.
       case 2:
            //Dynamic validation
            parser.setFeature(FEATURE_DYNAMIC_VALIDATION_, true);
            break;
       // Reached only if the argument check above lets a value other than 0, 1 or 2 through.
       default:
            throw new IXSILRuntimeException("IXSILRuntime.01");
        }

        // Parsing continues past fatal errors unless the error handler throws. With the reporting
        // property unset, the handler still throws on fatal errors, so those abort the parse.
        parser.setFeature(FEATURE_CONTINUE_AFTER_FATALERROR_, true);
        parser.setErrorHandler(new DOMUtilsSAXErrorHandler());       //Error handler class (see below)

        parser.setFeature(FEATURE_INCLUDE_IGNORABLE_WHITESPACE_, true);
        parser.setFeature(SAXFEATURE_NAMESPACE_PROCESSING_, true);
        parser.setFeature(FEATURE_CREATE_ENTITY_REF_NODES_, false);
        // External general and parameter entities and the external DTD are not loaded, so parsing
        // never fetches those resources.
        parser.setFeature(SAXFEATURE_EXTERNAL_GENERAL_ENTITIES_, false);
        parser.setFeature(SAXFEATURE_EXTERNAL_PARAMETER_ENTITIES_, false);
        parser.setFeature(FEATURE_LOAD_EXTERNAL_DTD_, false);
        parser.setFeature(FEATURE_DEFER_NODE_EXPANSION_, false);
        parser.setFeature(FEATURE_INCLUDE_PSVI_NODES_, true);
        parser.setFeature(FEATURE_SCHEMA_NORMALIZED_VALUES_, false);

        if (noNamespaceSchemaLocation != null) {
          parser.setProperty(PROPERTY_EXTERNAL_NONAMESPACESCHEMALOCATION_,
                             noNamespaceSchemaLocation);
        }
        if (schemaLocation != null) {
          parser.setProperty(PROPERTY_EXTERNAL_SCHEMALOCATION_,
                             schemaLocation);
        }
        InputSource inputSrc = new InputSource(xmlDocStream);
        // Used as the system id so relative references in the data resolve against it. Without it,
        // such references have no base.
        if (baseURI != null){
          inputSrc.setSystemId(baseURI.toString());
        }
        parser.parse(inputSrc);
        return parser.getDocument();
    }
    catch (Exception e)
    {//Just catch and rethrow any Exception
      throw new DOMUtilsException("DOMUtils.01", e);
    }
}


/**
 * Returns a child element of a specified parent element according to the
 * element's name. If this element does not exist, null is returned.
 *
 * @param parent The element to search in.
 * @param namespaceURI The URI of the namespace the element belongs to
 * @param localName The local name of the element to search for.
 * @param instance A positive integer specifying the instance of the
 *    tagName to return (1 = first occurrence, 2 = second and so on...)
 *
 * @return the child element specified by the method's arguments. If no
 *         such element exists null is returned.
 */
public Element getChildElementByTagNameNS(
    Element parent,
    String namespaceURI,
    String localName,
    int instance)
{
    Utils.checkArgForNull(parent, "parent");
    Utils.checkArgForNull(localName, "localName");
    Utils.checkArgForCondition("instance", instance < 1);

    NodeList children = parent.getChildNodes();
    Element result = null;
    int count = 0;

    // Only direct children are searched. Deeper descendants are never counted.
    for (int i = 0; i < children.getLength(); i++)
    {
        if (    children.item(i).getNodeType() == Node.ELEMENT_NODE &&
                checkExpandedElementName(   (Element) children.item(i),
                                            namespaceURI,
                                            localName))
        {
            result =  (Element) children.item(i);
            count++;

            if (count == instance)
            {
                break;
            }
        }
    }

    // If the loop ends before the requested occurrence, result holds the last match but null is
    // returned. For example, with two matching children, instance 3 gives null and instance 2
    // gives the second match.
    return (count < instance ? null : result);
}


/**
 * Returns Text value of Text Node children of Element node specified as
 * argument.<BR>
 * This methods returns null if there is no text data.
 *
 * @param parent The Element Node thats text contents will be returned.
 *
 * @return The text contents of the Element or null.<BR>
 */
public String getCharacterData(Element parent)
{
    Utils.checkArgForNull(parent, "parent");

    StringBuffer    strbuf = new StringBuffer();
    NodeList        childList = parent.getChildNodes();

    for (int i = 0; i < childList.getLength(); i++)
    {
        // Only TEXT_NODE children are collected. CDATA sections and text inside child elements are
        // skipped, so "ab"<x>t</x>"cd" yields "abcd".
        if ( childList.item(i).getNodeType() == Node.TEXT_NODE)
        {
            Text child = (Text) childList.item(i);
            if (child.getNodeValue() != null)
            {
                strbuf.append(child.getNodeValue());
            }
        }
    }
    // An element with no text, or with only empty text nodes, returns null rather than "".
    return (strbuf.length() != 0 ? strbuf.toString() : null);
}


/**
 * Compares namespaces and element LocalNames from a specified Element to
 * target values as specified as method arguments.<BR>
 * This allows for more namespace-aware tests than directly comparing
 * TagNames which might include namespace prefixes.<BR>
 * If element uses no namespace, it only matches a null targetNameSpaceURI.
 *
 * @param element Element thats namespace-aware Tag Name is tested
 * @param targetNameSpaceURI URI of the namespace accepted as a 'match'
 * @param targetLocalName Element's LocalName value to compare the element to.
 *
 * @return true if the element name resolves to the specified QName
 */
public boolean checkExpandedElementName(
   Element element,
   String targetNameSpaceURI,
   String targetLocalName)
{
    Utils.checkArgForNull(element, "element");
    Utils.checkArgForNull(targetLocalName, "localName");
    // Falls back to scanning xmlns declarations when the element has no namespace URI of its own.
    String elemNamespaceURI = getNamespaceOfElement(element);

    if (!targetLocalName.equals(element.getLocalName()))
    {
        return false;
    }
    else
    {
      // A null target matches only elements whose namespace resolves to null, never an element in
      // some namespace.
      if (targetNameSpaceURI == null){
        return ( elemNamespaceURI == null);
      }
      return (targetNameSpaceURI.equals(elemNamespaceURI));
    }
}


/**
 * Sets, changes or removes an attribute of an Element node.
 *
 * @param element The Element Node into which the Attribute is inserted
 * @param namespaceURI The namespace URI of the attribute or null if no namespace
 * @param namespacePrefix
 *   Prefix of the new attribute, either empty or ending with ':'.
 *
 * @param localName
 *   Attribute name without a namespace prefix
 *
 * @param attrValue
 *   The new value of the attribute<BR>
 *   If this argument is <B>null</B> the attribute is removed from
 *   the element.
 */
public void setAttribute(  Element element,
                    String  namespaceURI,
                    String  namespacePrefix,
                    String  localName,
                    String  attrValue)
{
    Utils.checkArgForNull(element, "element");
    Utils.checkArgForNull(namespacePrefix, "namespacePrefix");
    Utils.checkArgForCondition("namespacePrefix", namespacePrefix.length() > 0 && !namespacePrefix.endsWith(":"));
    Utils.checkArgForNull(localName, "localName");

    // Lookup is by namespace and local name, so an existing attribute with a different prefix gets
    // the new value and keeps its prefix.
    Attr attr = element.getAttributeNodeNS( namespaceURI,
                                            localName);

    // Removing an attribute that does not exist does nothing.
    if (attr == null)
    {
        //Attributes which cannot be found cannot be deleted anyway.
        if (attrValue != null)
        {
            // The qualified name is prefix plus local name, which is why the prefix must be empty
            // or end in ':'. For example, "ds:" + "Id" gives "ds:Id".
            attr = element.getOwnerDocument().createAttributeNS(namespaceURI,
                                                            namespacePrefix + localName);
            element.setAttributeNodeNS(attr);
            attr.setValue(attrValue);
        }
    }
    else
    {
        if (attrValue == null)
        {
            element.removeAttributeNode(attr);
        }
        else
        {
            attr.setValue(attrValue);
        }
    }
}


/**
 * Creates a NodeList implementation object wrapping the List object
 * passed as method argument. The List must contain objects implementing the
 * Node interface otherwise methods of the NodeList instance will
 * throw ClassCastExceptions.<BR>
 * The value returned by getLength() is the List's length as returned by the Lists
 * size() method.
 *
 * @param list The List to wrap into a NodeList.
 *
 * @return A new NodeList instance.
 */
public NodeList listToNodeList(List list)
{
    return (new NodeListImpl(list));
}


/**
 * Registers the specified Element as the specified Document's element
 * being identified by the ID specified as the idValue argument.<BR>
 * The element needs to actually be a member of the Document. If the ID is
 * already registered, nothing happens.
 *
 * @param owningDoc
 *   The Document to attach the new identifier to.
 * @param candidate
 *   The Element which shall use the identifier.
 * @param idValue
 *   The identifier.
 *
 * @exception DOMUtilsException if candidate does not belong to owningDoc or
 *              owningDoc is not a Xerces DocumentImpl.
 */
public void registerID(Document owningDoc,
                       Element candidate,
                       String idValue)
throws DOMUtilsException
{
    Utils.checkArgForNull(owningDoc, "owningDoc");
    Utils.checkArgForNull(candidate, "candidate");
    Utils.checkArgForNull(idValue, "idValue");

    if (candidate.getOwnerDocument() != owningDoc)
    {
        throw new DOMUtilsException("DOMUtils.06");
    }

    if (!(owningDoc instanceof DocumentImpl))
    {
        throw new DOMUtilsException("DOMUtils.07");
    }

    DocumentImpl owningDocImpl = (DocumentImpl) owningDoc;

    // The first registration wins. A second element with the same ID leaves the existing mapping
    // unchanged.
    if (null != owningDocImpl.getIdentifier(idValue))
    {
        //The ID is registered already, so we might as well leave...
        return;
    }

    //Let Xerces know we have a new ID:
    owningDocImpl.putIdentifier(idValue, candidate);
}


/**
 * Removes the specified identifier from the specified Document's ID list.
 * If the identifier is not registered, nothing happens.
 *
 * @param owningDoc
 *   The Document to remove the identifier from.
 * @param idValue
 *   The identifier.
 *
 * @exception DOMUtilsException if owningDoc is not a Xerces DocumentImpl.
 */
public void unregisterID(Document owningDoc,
                         String idValue)
throws DOMUtilsException
{
    Utils.checkArgForNull(owningDoc, "owningDoc");
    Utils.checkArgForNull(idValue, "idValue");

    if (!(owningDoc instanceof DocumentImpl))
    {
        throw new DOMUtilsException("DOMUtils.07");
    }

    DocumentImpl owningDocImpl = (DocumentImpl) owningDoc;

    // Unknown IDs are ignored, so unregistering twice is harmless.
    if (null == owningDocImpl.getIdentifier(idValue))
    {
        //The ID is not registered already, so we might as well leave, nothing to do...
        return;
    }

    //Let Xerces know we have to remove an ID:
    owningDocImpl.removeIdentifier(idValue);
}


//****************************************************************************
//*  Private interface
//****************************************************************************


/**
 * Determines the namespace name of an Element, either from the Element itself or
 * from the namespace declarations of the Element and its ancestors.
 *
 * @param element Element node namespace name of which is to be retrieved
 *
 * @return The namespace URI of the element or null if there is no such namespace
 * name declared.
 */
private String getNamespaceOfElement(Element element){
    Utils.checkArgForNull(element, "element");
    String retValue = element.getNamespaceURI();

    if (retValue != null){
          return retValue;
    }else{
      String prefix = element.getPrefix();
      NamedNodeMap attrs;
      Node result = element;
      retValue = null;
      boolean prefixSet = (prefix != null);

      while(result != null && result.getNodeType() == Node.ELEMENT_NODE){
    attrs = ((Element)result).getAttributes();
    // All attributes of an element are checked before moving to its parent, so the nearest
    // declaration wins.
    for(int i=0;i<attrs.getLength();i++){
        Attr attr = (Attr)attrs.item(i);
        String attrName = attr.getNodeName();
        // Unprefixed element: the nearest xmlns declaration decides. An empty value means the
        // default namespace was undeclared, so null is returned.
        if( (!prefixSet) && attrName.toLowerCase().equals("xmlns")){
              retValue = attr.getValue();
              if (retValue.equals("")){
                retValue = null;
              }
              return retValue;
        }else if((prefixSet) && attrName.toLowerCase().startsWith("xmlns:")){
            // "xmlns:" is 6 characters, so substring(6) yields the declared prefix. For example,
            // "xmlns:ds" gives "ds".
            if(attrName.substring(6).equals(prefix)){
                //return the corresponding namespaceURI
                return (attr.getValue());
            }
        }
    }
    result = result.getParentNode();
      }
      //there was no declaration corresponding to prefix in the main doc
      return null;

    }
}

/**
 * Adds in-scope namespace declarations to the Element argument passed. The
 * declarations are collected from the Element and its ancestors.
 * <B>Must</B> be matched with a removeAddedNSDecls method call.
 *
 * @param elem
 *   Element which is to be 'padded' with in-scope namespace declaration attributes.
 *
 * @return
 *   List of attribute nodes that have been appended to elem by this method.
 *   Note: This may be an empty List if no namespace decls need
 *   to be added.
 *
 * @see #removeAddedNSDecls*/
private List addInScopeNSDecls(Element elem){
    Utils.checkArgForNull(elem, "elem");

    Iterator inScopeNamespaceDecls = (getInScopeNSDecls(elem)).iterator();
    NamedNodeMap attrs = elem.getAttributes();
    HashMap declaredNamespaces = new HashMap(attrs.getLength());
    //Put attributes in.
    for (int i = 0; i < attrs.getLength(); i++){
      // Collects both the default declaration "xmlns" and prefixed ones "xmlns:p", keyed by full
      // attribute name.
      if (attrs.item(i).getNodeName().startsWith("xmlns")){
        declaredNamespaces.put(attrs.item(i).getNodeName(),attrs.item(i));
      }
    }
    HashMap addedNSDecls = new HashMap();
    //Add all namespace decls from inScopeNamespaceDecls that are not in
    //declaredNamespaces
    while (inScopeNamespaceDecls.hasNext()){
      Attr decl = (Attr)inScopeNamespaceDecls.next();
      // Declarations already present on elem are not overwritten. Only names missing from elem are
      // added and recorded, so removal never touches declarations the caller owned.
      if (declaredNamespaces.get(decl.getNodeName()) == null){
        elem.setAttributeNS(  "http://www.w3.org/2000/xmlns/",
                              decl.getNodeName(),
                              decl.getNodeValue());
        addedNSDecls.put(decl.getNodeName(),decl);
      }
    }
    // The returned Attr objects are the ancestors' declarations, not the copies just set on elem.
    // removeAddedNSDecls only uses their node names, which is why the same list also works on the
    // freshly parsed element from another document.
    return new ArrayList(addedNSDecls.values());
}

/**
 * Removes previously added namespace declarations from the Element argument.
 *
 * @param elem
 *   Element which is to be 'cleaned' of extra namespace declaration attributes.
 *
 * @param addedNSDecls
 *   List of Attr objects identifying namespace declaration attributes that
 *   are going to be removed from the element
 *
 * @see #addInScopeNSDecls */
private void removeAddedNSDecls(Element elem, List addedNSDecls){
  NamedNodeMap attrs = elem.getAttributes();
  HashMap declaredNamespaces = new HashMap(attrs.getLength());
  //Put attributes in.
  for (int i = 0; i < attrs.getLength(); i++){
    if (attrs.item(i).getNodeName().startsWith("xmlns")){
      declaredNamespaces.put(attrs.item(i).getNodeName(),attrs.item(i));
    }
  }
  Attr declaredNS = null;
  for (int i = 0; i < addedNSDecls.size(); i++){
    // Matching is by qualified attribute name such as "xmlns:ds", so this works on any element
    // that carries same-named declarations, not only the one the list came from.
    declaredNS = (Attr)declaredNamespaces.get(((Attr)addedNSDecls.get(i)).getNodeName());
    if (declaredNS != null){
      declaredNS.getOwnerElement().removeAttributeNode(declaredNS);
    }
  }
}


/**
 * Returns all in-scope namespace declaration attributes of the Element passed
 * as an argument, including those declared on its ancestor elements.
 *
 * @param elem
 *   Element which in-scope namespace declarations are to be retrieved
 *
 * @return
 *   A List containing all in-scope namespace declarations as Attr objects.
 */
private List getInScopeNSDecls(Element elem){
    //Namespace declarations of ancestor elements apply to this element as well,
    //so they are all collected into a map, inner declarations overriding outer ones.

    //Create a list storing all ancestor Nodes of this node including this.
    HashMap retVal = new HashMap();
    ArrayList parentChildTree = new ArrayList();
    Node result = elem;
    // Stops at the first non-element parent, which is normally the Document node, so the list runs
    // from elem up to the document element.
    while(result != null && result.getNodeType() == Node.ELEMENT_NODE){
      parentChildTree.add(result);
      result = result.getParentNode();
    }
    //We traverse from top to bottom to overwrite all namespace decls.
    NamedNodeMap attrs;
    Attr att;
    // Walks from the outermost ancestor down to elem, so an inner declaration replaces an outer
    // one with the same name. For example, root xmlns:ds="a" and elem xmlns:ds="b" yields b.
    for (int i = parentChildTree.size()-1; i >= 0; i--){
      //Put in all xmlns attributes from this element.
      attrs = ((Element)parentChildTree.get(i)).getAttributes();
      for (int j=0; j < attrs.getLength(); j++){
        att = (Attr)attrs.item(j);
        if (att.getNodeName().startsWith("xmlns")){
          retVal.put(att.getNodeName(),att);
        }
      }
    }
    return new ArrayList(retVal.values());
}

//****************************************************************************
//*  Private classes and interfaces
//****************************************************************************

/**
 * Impl for XMLParsers Errorhandler interface used in DOMUtilsImpl.
 */
private class DOMUtilsSAXErrorHandler
    implements ErrorHandler
{

    /**
    * Receive notification of a recoverable error.
    *
    * The error is rethrown if the application is configured to do so,
    * and printed to the debug log if IXSILInit is configured to do so.
    *
    * @param exception
    *             The error information encapsulated in a SAX parse exception.
    *
    * @throws SAXException
    *          Is thrown when rethrowing errors to the catch block in context.
    */
    public void error ( SAXParseException exception )
    throws SAXException
    {
        report("DOMUtils.ErrorHandler.reportErrors", exception);
    }


    /**
    * Receive notification of a non-recoverable error.
    *
    * We just delegate this to the 'report' method.
    *
    * @param exception
    *             The non-recoverable error information encapsulated in a SAX
    *             parse exception.
    *
    * @throws SAXException
    *          Is thrown when rethrowing errors to the catch block in context.
    */
    public void fatalError ( SAXParseException exception )
        throws SAXException
    {
        report("DOMUtils.ErrorHandler.reportFatalErrors", exception);
    }


    /**
    * Receive notification of a warning.
    *
    * The warning is rethrown if the application is configured to do so,
    * and printed to the debug log if IXSILInit is configured to do so.
    *
    * @param exception
    *             The error information encapsulated in a SAX parse exception.
    *
    * @throws SAXException
    *          Is thrown when rethrowing errors to the catch block in context
    */
    public void warning ( SAXParseException exception )
        throws SAXException
    {
        report("DOMUtils.ErrorHandler.reportWarnings", exception);
    }


    /**
    * Receive notification of an Error, Fatal error or warning.
    *
    * Prints the error information to the debug log if IXSILInit is configured
    * to do so and rethrows it if the reporting property is "true". If the
    * property is neither "true" nor "false", only fatal errors are rethrown.
    *
    * @param reportKey
    *             Key for IXSILInit which error / warning reporting property is
    *             to be retrieved to decide on the rethrowing behaviour.
    *
    * @param exception
    *             The error information encapsulated in a SAX parse exception.
    *
    * @throws SAXException
    *          Is thrown when rethrowing errors to the catch block in context.
    */
    protected void report ( String              reportKey,
                            SAXParseException   exception)
    throws SAXException
    {
        // Same rule as the XNI handler: "true" rethrows, "false" only logs, and anything else or a
        // lookup failure rethrows only fatal errors.
        boolean  boolInitProp   = true;
        String   initProp       = null;

        try
        {
            initProp = IXSILInit.getInitProperty(reportKey);

            boolInitProp =

                "true".equals(initProp) || "false".equals(initProp);
        }
        catch (Exception e)
        {
            //If there is something wrong with the init, fall back to the
            //default behaviour
            boolInitProp = false;
        }

        // The debug log is written in both branches when enabled. Only the rethrow decision
        // depends on the property.
        if (!boolInitProp)
        {
            //Only  throw fatal errors by default
            if (IXSILInit.getPrintDebugLog())
            {
                printError(reportKey,  exception);
            }
            // The key identifies the severity here, because error, fatalError and warning each
            // pass their own constant.
            if ("DOMUtils.ErrorHandler.reportFatalErrors".equals(reportKey))
            {
                throw exception;
            }
        }
        else
        {
            if (IXSILInit.getPrintDebugLog())
            {
                printError(reportKey,  exception);
            }
            if ("true".equals(initProp)){
              throw exception;
            }
        }
    }

    /**
    * Print the error information.
    *
    * @param reportKey
    *         Reporting key deciding the text preceding the error information.
    *
    * @param exception
    *             The error information encapsulated in a SAX parse exception.
    */
    protected void printError( String              reportKey,
                               SAXParseException   exception )
    {
        //check which key to what value
        if ("DOMUtils.ErrorHandler.reportWarnings".equals(reportKey))
        {
            IXSILInit.getDebugLogPrintStream().print("Warning");
        }
        else if ("DOMUtils.ErrorHandler.reportErrors".equals(reportKey))
        {
            IXSILInit.getDebugLogPrintStream().print("Error");
        }
        else
        {
            IXSILInit.getDebugLogPrintStream().print("Fatal Error");
        }

        IXSILInit.getDebugLogPrintStream().println(" processing XML data:");

        IXSILInit.getDebugLogPrintStream().println(
            "  System ID: " + exception.getSystemId());
        IXSILInit.getDebugLogPrintStream().println(
            "  Line no: " + exception.getLineNumber());
        IXSILInit.getDebugLogPrintStream().println(
            "  Column no: " + exception.getColumnNumber());
        IXSILInit.getDebugLogPrintStream().println(
            "  Message: " + exception.getMessage());
        IXSILInit.getDebugLogPrintStream().flush();
    }

    protected DOMUtilsSAXErrorHandler()
    {
    }
}


/**
 * XNI error handler for the grammar preparser and the validation parser. It throws the
 * XMLParseException itself to halt parsing.
 */
private class DOMUtilsXMLErrorHandler
    implements XMLErrorHandler
{
    /**
     * Error level constants.
     */

    private static final int WARNING_  = 1;
    private static final int ERROR_    = 2;
    private static final int FATAL_    = 3;


    /**
    * Receive notification of a warning.
    *
    * @param domain
    *       The domain of the warning.
    *
    * @param key
    *       The warning key.
    *
    * @param exception
    *       The warning exception. At a minimum, this exception will
    *       contain the error text and location of the error in the
    *       document.
    */
    public void warning(String domain,
                        String key,
                        XMLParseException exception)
                        throws XNIException
    {
        if (report("DOMUtils.ErrorHandler.reportWarnings", exception, WARNING_))
        {
            throw exception;
        }

    }


    /**
    * Receive notification of a recoverable error
    *
    * @param domain
    *       The domain of the error.
    *
    * @param key
    *       The error key.
    *
    * @param exception
    *       The error exception. At a minimum, this exception will
    *       contain the error text and location of the error in the
    *       document.
    */
     public void error(String domain,
                       String key,
                       XMLParseException exception)
                       throws XNIException
    {
        if (report("DOMUtils.ErrorHandler.reportErrors", exception, ERROR_))
        {
            throw exception;
        }
    }


    /**
    * Receive notification of a non-recoverable error.
    *
    * @param domain
    *       The domain of the error.
    *
    * @param key
    *       The error key.
    *
    * @param exception
    *       The error exception. At a minimum, this exception will
    *       contain the error text and location of the error in the
    *       document.
    */
    public void  fatalError(String domain,
                            String key,
                            XMLParseException exception)
                            throws XNIException
    {
        if (report( "DOMUtils.ErrorHandler.reportFatalErrors", exception, FATAL_))
        {
            throw exception;
        }
    }


    /**
    * Report on errors.
    *
    * @param reportKey
    *       The IXSILInit property to be checked.
    *
    * @param exception
    *       The XML parse exception
    *
    * @param errorLevel
    *       The error level : warning, error or fatal error.
    *
    * @return
    *       Boolean true if parser should halt.
    */
     private boolean report( String            reportKey,
                             XMLParseException exception,
                             int               errorLevel)
     {
        // Reporting rule: a property value of "true" halts, "false" only logs. Any other value, or
        // a failed lookup, halts only on fatal errors.
        boolean boolInitProp    = true;
        String  initProp        = null;

        try
        {
            initProp = IXSILInit.getInitProperty(reportKey);
            boolInitProp = ("true".equals(initProp) || "false".equals(initProp));
        }
        catch (Exception e)
        {
            //If there is something wrong with the init, fall back to the
            //default behaviour
            boolInitProp = false;
        }

        if (!boolInitProp)
        {
            if (IXSILInit.getPrintDebugLog())
            {
                printException(exception, errorLevel);
            }
            // When the property is unset or malformed, warnings and recoverable errors are logged
            // at most, and only fatal errors stop the parse.
            return (errorLevel == FATAL_);
        }
        else
        {
            if (IXSILInit.getPrintDebugLog())
            {
                printException(exception, errorLevel);
            }
            return ("true".equals(initProp));
        }
    }

    /**
    * Print the error information.
    *
    * @param exception
    *             The error information encapsulated in a
    *             XMLParseException.
    *
    * @param errorLevel
    *         The error level : warning, error or fatal error.
    */
    private void printException( XMLParseException exception,
                                 int              errorLevel )
    {
        switch(errorLevel)
        {
            case WARNING_:
            {
                IXSILInit.getDebugLogPrintStream().print("Warning");
                break;
            }

            case ERROR_:
            {
                IXSILInit.getDebugLogPrintStream().print("Error");
                break;
            }

            case FATAL_:
            {
                IXSILInit.getDebugLogPrintStream().print("Fatal Error");
                break;
            }
        }

        IXSILInit.getDebugLogPrintStream().println(" processing XML data:");

        // The in-memory validation source has no system id, so this can print "null".
        IXSILInit.getDebugLogPrintStream().println(
            "  System ID: " + exception.getExpandedSystemId());
        IXSILInit.getDebugLogPrintStream().println(
            "  Line no: " + exception.getLineNumber());
        IXSILInit.getDebugLogPrintStream().println(
            "  Column no: " + exception.getColumnNumber());
        IXSILInit.getDebugLogPrintStream().println(
            "  Message: " + exception.getMessage());
        IXSILInit.getDebugLogPrintStream().flush();
    }

}


/**
 * Internal Implementation of NodeList interface.
 */
private class NodeListImpl implements NodeList
{

    /**
    * The NodeList information encapsulated in a List container.
    */
    public List    list_;


    public int getLength ()
    {
        return (list_.size());
    }


    public Node item (int index)
    {
        // Out-of-range indices return null, as the DOM NodeList contract requires, rather than
        // throwing.
        if (index >= 0 && index < list_.size())
        {
            return ( (Node) list_.get(index));
        }
        else
        {
            return (null);
        }
    }


    /**
     * The list is wrapped, not copied, so later changes to it show through this NodeList. Null
     * becomes an empty list.
     */
    public NodeListImpl(List list)
    {
        list_ = list;

        if (list_ == null)
        {
            list_= new ArrayList();
        }
    }
}

}
