/*
 * Provides the token-independent part of a client security device: PKCS#7 signing, enveloping and
 * decryption, plus an XML signature built in two passes. Subclasses supply the device primitives:
 * loading a keystore for a usage, fetching a certificate, signing and RSA-decrypting. Usage 0
 * selects the signature key and certificate and usage 1 the encryption key. ofdXmlSign chains the
 * protected helpers in a fixed order: parse and normalise namespaces, initialise IXSIL,
 * xmlSignStatic, xmlSignRecalc, xmlSignKeyInfo, then serialise. The constructor records the Java
 * specification version, which later selects the IXSIL properties file and where the default
 * namespace is stripped.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.UserInvalidException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;
import de.norrivia.client.shared.log.ClientLog;
import de.norrivia.client.shared.log.ClientLogFactory;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.algorithms.TransformImplXPath;
import iaik.ixsil.core.Position;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.SignedInfoException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.util.URI;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.DigestInfo;
import iaik.pkcs.pkcs7.EncryptedContentInfo;
import iaik.pkcs.pkcs7.EnvelopedData;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPrivateKey;
import iaik.utils.Base64Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Shared state is the logger, the parsed Java version and the static default namespace; subclasses
 * hold the device state behind the abstract methods at the end of the class.
 */
public abstract class SupportedToken  implements SecurityDevice, Constants
{ 
  public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/SupportedToken.java#3 $";
  
	/**
	 * This field is static and mutable, so setDefaultNs on any instance changes the value every
	 * instance sees through getDefaultNs.
	 */
	protected static String mDefaultNs 	= "http://www.norrivia.de/2002/XMLSchema";
	
	protected static String tagUserInfo = "UserInfo";
	/**
	 * This is derived from tagUserInfo, so it reads "UserInfo/User/Name"; reassigning tagUserInfo
	 * later does not update it.
	 */
	protected static String tagName 		= tagUserInfo + "/User/Name";
	
	protected ClientLog log;
	
	protected int mPinStatus = 0;
	
	/**
	 * Passed as the usage argument to sign in xmlSignRecalc, where the device receives an
	 * already-recovered digest block rather than raw data to hash.
	 */
	public static final int iSignatureWithoutHash = 2;
	public static final int iSignatureOnlyKey = 2;
	public static final int iEncryptionOnlyKey = 3;
	
	protected X509Certificate m_qcCertificate = null;
	/**
	 * Compared against mJavaSubVersion: at or below this value the default namespace is stripped
	 * from the raw bytes before parsing, above it from the parsed DOM.
	 */
	protected static final int iJreNoNs = 4;

  /**
   * Filled in the constructor from java.specification.version; either part is -1 when it cannot be
   * read from that string.
   */
  protected int mJavaVersion;
  protected int mJavaSubVersion;
	
	/**
	 * Ctor. It ensures, that the iaik provider installed.
	 */
	protected SupportedToken()
	{
		// The logger must be set first, because every following step of the constructor logs
		// through it.
		log = ClientLogFactory.getLog(SupportedToken.class);
		
		// Log environment info
		log.info("OS : "            + System.getProperty("os.name") + " " + 
														  System.getProperty("os.arch") + " " +
														  System.getProperty("os.version"));
		log.info("User : "          + System.getProperty("user.name") + " " +
														  System.getProperty("user.dir"));
		log.info("Java Version : "  + System.getProperty("java.version"));
		log.info("ESiCl Version : " + BuildInfo.getFullVersionInformation());
    log.info("Thread: " + Thread.currentThread());
    log.info("java.library.path: " + System.getProperty("java.library.path"));

    
    // bestimme aktuelle Java Version
    String sJavaVersion = System.getProperty("java.specification.version");
    // The first dot splits the major and minor parts, so "1.8" yields 1 and 8.
    int iPosition = sJavaVersion.indexOf('.');
    int iLen = sJavaVersion.length();
    // A version without a dot, such as "11", gives iPosition -1, so the major part becomes -1.
    mJavaVersion = (iPosition > 0) ? Integer.parseInt(sJavaVersion.substring(0, iPosition)) : -1;  // Hauptversion
    // For "11", iPosition + 1 is 0, which is below length 2, so the whole string parses and
    // mJavaSubVersion becomes 11. Single-number versions therefore compare as large sub-versions
    // in the checks against 4.
    mJavaSubVersion = (iPosition + 1 < iLen) ? Integer.parseInt(sJavaVersion.substring(iPosition + 1)) : -1;  // Subversion
    
    
		// The IAIK provider is added only when no provider of that name is registered yet, so
		// constructing several tokens does not stack registrations.
		if ( Security.getProvider("IAIK") == null)
		{
			Security.addProvider( new iaik.security.provider.IAIK());
			
			log.info("Added Provider IAIK. Version = " + new IAIK().getInfo());
		}
		
		if ("__ANT_BUILDINFO__".endsWith("PROVIDER DBG"))
		{
			Provider [] prov =	Security.getProviders();
						
			for (int i = 0; i < prov.length; i++)
			{
				System.out.println(i);
				System.out.println(prov[i].getName());
				System.out.println(prov[i].getInfo());
				prov[i].list(System.out);
				System.out.println("-----------------------------------");
			}		
		}		
	}
	
	/**
	 * Signs with the signature certificate to the passed ByteArray 
	 * of a buffer.
	 * It creates a <ContentInfo> structure according PKCS#7 format
	 *
	 * @param xmlIn  The ByteArray of the buffer containing the XML data
	 * @param strPN  The PIN (Personal identification Number) to access the smartcard
	 * 
	 * @return       The ByteArray of the buffer containing the XML data
	 *               including the PKCS#7  signature
	 */
	public byte[] pkcs7Sign(byte[] xmlIn, String strPN)
	throws SecurityDeviceException
	{
		byte [] xmlDataOut = null;
	
		CryptoProviderException exception = null;
		String strErr = null;
		
		log.info("+++pkcs7Sign()");
    log.debug("Thread: " + Thread.currentThread());
    log.debug("data:");
    log.debug(Util.toString(xmlIn));
				
		try	
		{
      
			AlgorithmID algSigDigest = HASH_ALGORITHM_ID;
			AlgorithmID algDigEncryp = RSA_ENC_ALGORITHM;
			
			// One SHA-1 digest object serves three digests in turn; each digest() call resets it,
			// so the calls do not affect one another.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
      // Message Digest Wert fuer Content
			byte [] contentDigest = md.digest( xmlIn );
      log.debug("contentHash:");
      log.debug(Util.toString( contentDigest ));

			// IMPLICIT mode embeds the XML content inside the SignedData, so the output carries
			// both the data and its signature.
			SignedData signedData = new SignedData(xmlIn, SignedData.IMPLICIT);

			// Usage 0 opens the signature keystore. A false return aborts before any certificate
			// is read.
			if ( !loadKeystore(strPN, 0) )
			{
				throw new CryptoProviderException("device access failed");
			}
			
			// The certificate is re-encoded into the IAIK class because SignedData and
			// IssuerAndSerialNumber take that type, not the JCA one.
			X509Certificate certificate = getCertificate(0);

			if (certificate == null)
			{
				throw new InvalidDeviceException("find signature certificate failed");
			}
			
			iaik.x509.X509Certificate iaik_certificate = 
				new iaik.x509.X509Certificate(certificate.getEncoded());
										
			signedData.setCertificates(
				new iaik.x509.X509Certificate[] {iaik_certificate});
			
			IssuerAndSerialNumber issuerAndSerial =	new IssuerAndSerialNumber(iaik_certificate);     
			SignerInfo signerInfo = new SignerInfo(
							issuerAndSerial, algSigDigest, algDigEncryp, null);
			
			// create attributes
			Attribute [] signedAttributes = new Attribute [3];
			int i = 0;
			// There are three authenticated attributes: content type, signing time and the SHA-1
			// of the content. A verifier compares the messageDigest attribute with its own hash of
			// the embedded content.
			signedAttributes[i++] = new Attribute(ObjectID.contentType, new ASN1Object[] {ObjectID.pkcs7_data});
			// A ChoiceOfTime built without arguments carries the current time, so each call
			// produces a different signature.
			signedAttributes[i++] = new Attribute(ObjectID.signingTime, new ASN1Object[] {new ChoiceOfTime().toASN1Object()});
			signedAttributes[i++] = new Attribute(ObjectID.messageDigest, new ASN1Object[] {new OCTET_STRING( contentDigest )});

			// set them
			signerInfo.setAuthenticatedAttributes( signedAttributes );
			
			// When authenticated attributes are present, the signature covers their DER-encoded
			// SET and not the content itself. This is why these bytes, not xmlIn, go to the
			// device.
			byte[] toBeSigned = DerCoder.encode( ASN.createSetOf(signedAttributes, true) );
			byte [] signatureDigest = md.digest(toBeSigned);
      
      log.debug("hashToBeSigned:");
      log.debug(Util.toString( signatureDigest ));
      
			// A DigestInfo wraps the attribute hash with the hash algorithm ID. It and its hash
			// are computed here only for the debug log.
			byte [] cipherPart = (new DigestInfo(algSigDigest, signatureDigest)).toByteArray();

      log.debug("toBeEncrypted:");
      log.debug(Util.toString( cipherPart ));
      
			signatureDigest = md.digest(cipherPart);
      
      log.debug("signatureHash:");
      log.debug(Util.toString( signatureDigest ));

			// the device signs the DER encoded authenticated attributes
			byte [] encDigestValue = sign(toBeSigned, strPN, 0);
        
      log.debug("signatureValue:");
      log.debug(Util.toString( encDigestValue ));

			signerInfo.setEncryptedDigest(encDigestValue);

			signedData.addSignerInfo(signerInfo);	

			// The SignedData is wrapped in a ContentInfo tagged as signedData, which is the outer
			// structure a PKCS#7 reader expects.
			ContentInfo ciSigned = new ContentInfo( ObjectID.pkcs7_signedData );
			ciSigned.setContent(signedData);

			xmlDataOut = ciSigned.toByteArray();
		}
		catch ( GeneralSecurityException e )
		{
			strErr = "pkcs7Sign : " + e.getMessage();
			exception = new CryptoProviderException(strErr, e);
		}
		catch ( CodingException e )
		{
			strErr = "pkcs7Sign : " + e.getMessage();
			exception = new CryptoProviderException(strErr, e);
		}		
		catch (PKCSException e)
		{
			strErr = "pkcs7Sign : " + e.getMessage();
			exception = new CryptoProviderException(strErr, e);
		}	
    finally
    {
      // Exceptions from the three catch blocks are only recorded there and rethrown here. Any
      // other exception leaves this field null and propagates unchanged, and the closing log line
      // is skipped in both cases.
      if (exception != null)
      {
        log.error(strErr);
        throw exception;
      }
    }
		log.info("---pkcs7Sign()");
		return xmlDataOut;
	}
	
//ofd code

	protected void initIxsil()
	throws XMLDecodingException
	{
    // Only the relative-first strategy is wired in here; initIxsilErstAbsolut tries the same two
    // locations in the opposite order.
    initIxsilErstRelativ();
	}

  private void initIxsilErstRelativ()
  throws XMLDecodingException
  {
    IXSILInit.setPrintDebugLog(false);
    
    // A sub-version above 4, which includes any version parsed as a single number such as 11,
    // selects the first file; 4 and below select the "14" variant.
    String sIxsilConfig = "";
    if (mJavaSubVersion > 4)
    {
      sIxsilConfig = "init/properties/secunet-init.properties";
    }
    else
    {
      sIxsilConfig = "init/properties/secunet-init14.properties";
    }

    // The classloader URL is resolved up front but is used only if initialising with the relative
    // path fails.
    URL url = SupportedToken.class.getClassLoader().getResource(sIxsilConfig);
    
    try
    {
      // The relative path is tried first, so IXSIL resolves it through its own lookup before the
      // absolute classpath URL is tried.
      URI propFile = new URI(sIxsilConfig);
      log.info("Initialise IXSIL with "+propFile.toString());
      IXSILInit.init(propFile);
      log.info("IXSIL initialised with URI: "+IXSILInit.getInitPropertiesURI().toString());
    }
    catch(InitException ie)
    {
      try
      {
        // The fallback passes the classpath resource's full external form, such as a jar: or file:
        // URL, to IXSIL.
        URI propFile = new URI(url.toExternalForm());
        log.info("Could not initialise IXSIL. Trying with "+propFile.toString());
        IXSILInit.init(propFile);
        log.info("IXSIL initialised with URI: "+IXSILInit.getInitPropertiesURI().toString());
      }
      catch(InitException ie2)
      {
        throw new XMLDecodingException(
          "initIxsil(): Could not initialise IXSIL: " + ie2.getMessage());
      }
      catch(URIException ue2)
      {
        throw new XMLDecodingException(
          "initIxsil(): Could not initialise IXSIL: " + ue2.getMessage());
      }
      
    }
    catch(URIException ue)
    {
      log.error("initIxsil(): Could not initialise IXSIL.", ue);
      throw new XMLDecodingException(
        "initIxsil(): Could not initialise IXSIL: " + ue.getMessage());
    }
    
    
    // Even after a successful init, the URI IXSIL reports must end with the chosen relative path.
    // Otherwise the configuration came from elsewhere, and this is treated as a failure.
    if(!IXSILInit.getInitPropertiesURI().toString().endsWith(sIxsilConfig))
    {
      log.error("initIxsil(): IXSIL initialised with wrong URI: "+
        IXSILInit.getInitPropertiesURI().toString());
      throw new XMLDecodingException(
        "initIxsil(): Could not initialise IXSIL with specified property-file.");
    }
  }

  /**
   * Same file selection and end-of-URI check as initIxsilErstRelativ, but the classpath URL is
   * tried first and the relative path second.
   */
  private void initIxsilErstAbsolut() 
  throws XMLDecodingException
  {
    IXSILInit.setPrintDebugLog(false);

    String sIxsilConfig = "";
    if (mJavaSubVersion > 4)
    {
      sIxsilConfig = "init/properties/secunet-init.properties";
    }
    else
    {
      sIxsilConfig = "init/properties/secunet-init14.properties";
    }

    URL url = SupportedToken.class.getClassLoader().getResource(   sIxsilConfig                );

    try
    {
      // The classpath resource is tried first here; the relative path is the fallback.
      URI propFile = new URI(url.toExternalForm());
      log.info("Initialise IXSIL with "+propFile.toString());
      IXSILInit.init(propFile);
      log.info("IXSIL initialised with URI: "+IXSILInit.getInitPropertiesURI().toString());
    }
    catch(InitException ie)
    {
      try
      {
        URI propFile = new URI(sIxsilConfig);
        log.info("Initialise IXSIL with "+propFile.toString());
        IXSILInit.init(propFile);
        log.info("IXSIL initialised with URI: "+IXSILInit.getInitPropertiesURI().toString());
      }
      catch(InitException ie2)
      {
        throw new XMLDecodingException(
          "initIxsil(): Could not initialise IXSIL: " + ie.getMessage());
      }
      catch(URIException ue2)
      {
        log.error("initIxsil(): Could not initialise IXSIL.", ue2);
        throw new XMLDecodingException(
          "initIxsil(): Could not initialise IXSIL: " + ue2.getMessage());
      }
      
    }
    catch(URIException ue)
    {
      throw new XMLDecodingException(
        "initIxsil(): Could not initialise IXSIL: " + ue.getMessage());
    }
    
    
    if(!IXSILInit.getInitPropertiesURI().toString().endsWith(
      sIxsilConfig))
    {
      log.error("initIxsil(): IXSIL initialised with wrong URI: "+IXSILInit.getInitPropertiesURI().toString());
      throw new XMLDecodingException("initIxsil(): Could not initialise IXSIL with specified property-file.");
    }
  }

	/**
	 * The ofdXmlSign method signs the XML document and places
	 * the signature during the signing process into it.
	 *
	 * @param xmlIn         Document for signing
	 * @param pin           PIN for card access, if possible
	 * @param certificates  Results from signing (signer cert in array)
	 *
	 * @return The ByteArray of the buffer containing the XML data
	 *
	 * @see   de.norrivia.client.shared.SecurityDevice
	 */
	public byte[] ofdXmlSign(byte[] xmlIn, String pin,	X509Certificate[] certificates
		)
	throws SecurityDeviceException
	{		
		// The defaults name the signature "Sig" and select the Nutzdaten element together with all
		// its ancestors. The XPath has no prefix, so the default namespace is stripped before
		// signing and restored afterwards.
		return ofdXmlSign(xmlIn, pin, "Sig", "ancestor-or-self::Nutzdaten",	certificates);
	}
	
	/**
	 * Pass one signs with a software RSA key from Util through IXSIL. Pass two recovers the signed
	 * block with that key's public half and has the device sign it, replacing the signature value.
	 * The certificate is attached as key info and the document is serialised in its original
	 * encoding.
	 */
	public byte[] ofdXmlSign(byte [] xmlIn, String strPN, String strSigName, 
		String strSelectNodesXPath, X509Certificate[] certificates
		)
	throws SecurityDeviceException
	{				
		DocumentBuilder db = Util.getDocumentBuilder(mJavaSubVersion);

    log.info("ofdXmlSign("+ strSigName + "," + strSelectNodesXPath + ") ...");
    log.debug("Thread: " + Thread.currentThread());
    
		// parse data into Document
    if ((xmlIn == null) || (xmlIn.length == 0))
    {
      // A null or empty input is rejected before any parsing or device access takes place.
      throw new XMLDecodingException("document is empty");
    }

    // The encoding comes from the XML declaration and falls back to ISO-8859-1 when none is found.
    // The output is later written in this same encoding.
    String 	strXmlEncoding = Util.getXmlEncoding(xmlIn);
    if (strXmlEncoding == null)
    {
      strXmlEncoding = "ISO-8859-1";  // default
      log.info("XmlEncoding = " + strXmlEncoding + " (default)");
    }
    else
    {
      log.info("XmlEncoding = " + strXmlEncoding + " (from xml)");
    }
    
		// The input's default namespace URI is recorded before it is stripped, so it can be
		// reinserted into the serialised output.
		String 	strDefaultNSURI = Util.getDefaultNsUri(xmlIn);

		// A null result means the selection XPath has no namespace prefix. In that case the
		// default namespace is removed so the unprefixed XPath still matches.
		String 	strSelectNodesNS = Util.getDefaultNs(strSelectNodesXPath);
    // jetzt wird Default NS in Java 1.4 ENTFERNT
    try
    {
      // For sub-versions up to iJreNoNs, the namespace is removed from the raw bytes before they
      // are parsed.
      if ((strSelectNodesNS == null) && (mJavaSubVersion <= iJreNoNs))
      {
        Util.removeDefaultNs(xmlIn);
      }
    }
    catch( Exception e )
    {
      log.error( e.getMessage() );
      throw new XMLDecodingException("parsing document failed", e);
    }

		Document doc = null;
		try	
		{
     	doc = db.parse(new ByteArrayInputStream(xmlIn));
			if (doc == null)
			{
				throw new XMLDecodingException("building document failed");
			}
		}
		catch (SAXException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("parsing document failed", e);
		}
		catch (IOException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("parsing document failed", e);
		}
    
    // jetzt wird Default NS in Java 1.5 ENTFERNT
    if ((strSelectNodesNS == null) && (mJavaSubVersion > iJreNoNs))
    {
      // For newer sub-versions, the same removal is done on the parsed DOM instead of the bytes.
      Util_v5.docRemoveDefaultNs( doc );
    }
    
		// getting signature xPath
		String sigPath = Util.getSigPath(doc, strSigName, strSelectNodesNS);
		// Util.getSigPath derives this position from the document, the signature name and the
		// prefix; the Signer inserts the signature element there.
		log.info("signature position : " + sigPath);
		
		// IXSIL must be initialised before the Signer and the algorithm objects are created.
		initIxsil();
		
		//need root ns URI
		String strRootNSURI = doc.getDocumentElement().getNamespaceURI();

		String strNSDecs = ((strRootNSURI != null) && (strSelectNodesNS != null)) ?
			(strSelectNodesNS + " " + strRootNSURI) : "";
		strNSDecs += " dsig http://www.w3.org/2000/09/xmldsig# ";
    
		// The declarations let the position XPath resolve the prefixes it uses.
		Position pos = new Position(sigPath, strNSDecs, 0);

		Signer signer = null;
    try
		{
			// A null second argument is passed to the Signer; the document and the position decide
			// where the signature is placed.
			signer = new Signer(doc, null, pos);
		}
		catch (SignatureHandlerException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("building new signer failed", e);
		}
    catch (Throwable e)
    {
      // On an unexpected failure, the current document is written to SignerError.xml in the
      // working directory. Errors while writing it are ignored, so the original failure is the one
      // reported.
      try
      {
        ByteArrayOutputStream baOutStr = new ByteArrayOutputStream();
        DOMUtilsImpl.serializeDocument(doc, baOutStr);
        FileOutputStream fos = new FileOutputStream("SignerError.xml");
        fos.write(baOutStr.toByteArray());
        fos.close();
      }
      catch (Exception e2) {}
      
      log.error(e.getMessage());
      throw new XMLDecodingException("building new signer failed", e);
    }
    
		// The device is opened for signing only after the document has been prepared, so parse
		// errors never prompt for a PIN.
		if ( !loadKeystore(strPN, 0) )
		{
			throw new InvalidDeviceException("ofdXmlSign : device access failed");
		}		 
		
		// This software RSA key produces the first-pass signature. Its public half is needed later
		// to recover the signed block.
		RSAPrivateKey signatureKey = Util.getRsaKey();
		
		// Index 0 makes the signature Id "Sign1". The prefix is bound to the root namespace URI
		// inside the XPath transform.
		SignerSignature signerSignature = xmlSignStatic(0, signer, signatureKey, 
			strSelectNodesNS, strRootNSURI, strSelectNodesXPath);	
    
    // create signature value for ENTIRE document (2.part of signing operation)
		Element signatureElement = 
			signerSignature.getSignatureDOMElement();
    
		// The returned value is the block recovered from the first-pass signature; it is used here
		// only for logging.
		byte [] digestValue = xmlSignRecalc(signatureElement, signatureKey, strPN);

    log.info("signature hash : " + Util.toString(digestValue));
		
		// The signature element is edited in place by xmlSignRecalc, so the document taken from
		// the Signer already holds the device's signature value.
		Document signerDocument = 
			signer.toDocument();
		
		// Zertifikat-Array befuellen
		X509Certificate signCert = xmlSignKeyInfo(0, signerDocument, signerSignature);
		
		// If the caller passed a non-empty array, slot 0 receives the signer certificate; a null
		// or empty array is simply not filled.
		if((certificates != null) && (certificates.length > 0))
    { 
			certificates[0] = signCert;
    }
		
		// get the document as an array of bytes
    log.debug("serializing signature document");
		ByteArrayOutputStream baOutStr = new ByteArrayOutputStream();
		try
		{
			// The Transformer is told the original encoding so the output declaration and bytes
			// match the input.
			Transformer tfer = TransformerFactory.newInstance().newTransformer();
      tfer.setOutputProperty(OutputKeys.ENCODING, strXmlEncoding);
			tfer.transform(new DOMSource(signerDocument), new StreamResult(baOutStr));
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("ofdXmlSign : transform to stream failed", e);
		}
		byte[] xmlOut = baOutStr.toByteArray();
    // The default namespace is restored only when it was stripped, that is when the XPath had no
    // prefix and the input declared one.
    if ((strDefaultNSURI != null) && (strSelectNodesNS == null))
    {
      xmlOut = Util.insertDefaultNs(xmlOut, strDefaultNSURI);
    }
		log.info(Util.toString(xmlOut));
		return xmlOut;
	}
	
	/**
	 * add static part of Signature snippet
	 */
	protected SignerSignature xmlSignStatic(int iSign, Signer signer, RSAPrivateKey signatureKey, 
		String def_ns, String root_ns, String strSelectNodesXPath)
	throws SecurityDeviceException
	{
		// The Id is "Sign" followed by iSign + 1, so index 0 gives "Sign1".
		log.info("signature ID : " + "Sign" + new Integer(iSign + 1).toString());		

		SignerSignature signerSignature = signer.getSignature();
		
		// getSignature is obtained from the Signer and then configured step by step; sign() runs
		// only after every setting below is in place.
		signerSignature.setId("Sign" + new Integer(iSign + 1).toString());
		SignerSignedInfo signerSignedInfo = signerSignature.getSignerSignedInfo();
		
		// Canonical XML is used both for SignedInfo and, below, as the final reference transform.
		CanonicalizationAlgorithmImplCanonicalXML c14Alg = 
			new CanonicalizationAlgorithmImplCanonicalXML();

		try
		{
			signerSignedInfo.setCanonicalizationAlgorithm(c14Alg);
		}
		catch (SignedInfoException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("ofdXmlSign : setting c14Alg signed info failed", e);
		}
		
		// The signature algorithm is bound to the software key, so sign() in this method produces
		// a software signature that xmlSignRecalc later replaces.
		SignatureAlgorithmImplRSA signatureAlg = new SignatureAlgorithmImplRSA();    
		signatureAlg.setSignerKey( signatureKey );	
    
		try
		{
			signerSignedInfo.setSignatureAlgorithm(signatureAlg);
		}
		catch (SignedInfoException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("ofdXmlSign : setting signatureAlg failed", e);
		}		
		
		SignerReference signerReference = null;
		try
		{
			// One reference is created. It is added to SignedInfo only after its transforms, URI
			// and digest algorithm are set.
			signerReference = signerSignedInfo.createReference();
		}
		catch (SignedInfoException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("ofdXmlSign : create signer reference failed", e);
		}		      
		
		TransformImplXPath transformXPath = new TransformImplXPath();			
		// When the root has no namespace URI, no declaration is added and the XPath is used with
		// unprefixed names only.
		if (root_ns != null)
		{
			try
			{
				transformXPath.addNSDeclaration(def_ns, new URI(root_ns));
			}
			catch (Exception e)
			{    	      
			}
		}
		// The selection XPath decides which nodes of the whole document enter the reference
		// digest.
		transformXPath.setXPath(strSelectNodesXPath);		

		// XPath transform goes before the canonicalization transform
		try
		{
			// Each transform is inserted at the current count, which appends it. The XPath filter
			// therefore runs before canonicalization, and swapping the two calls would change the
			// digest.
			signerReference.insertTransformAt(
				transformXPath, signerReference.getTransformsNumber());
		}
		catch (ReferenceException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("ofdXmlSign : set XPath failed", e);
		}

		TransformImplCanonicalXML transformC14n = new TransformImplCanonicalXML();

		try
		{
			signerReference.insertTransformAt(transformC14n, signerReference.getTransformsNumber());
		}
		catch (ReferenceException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("ofdXmlSign : set transform failed", e);
		}
		
		try
		{
			// An empty URI makes the reference point at the document that contains the signature,
			// which the XPath transform then filters.
			signerReference.setURI(new URI(""));
		}
		catch (URIException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("ofdXmlSign : set URI failed", e);
		}
		
		// SHA-1 is used for the reference digest, matching the hash used in pkcs7Sign.
		DigestAlgorithmImplSHA1 digestAlg = new DigestAlgorithmImplSHA1();
		
		try
		{
			signerReference.setDigestAlgorithm(digestAlg);
		}
		catch (ReferenceException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("ofdXmlSign : set digest alg. failed", e);
		}
		
		
		try
		{
			signerSignedInfo.addReference(signerReference);
		}
		catch (SignedInfoException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("ofdXmlSign : set signature reference failed", e);
		}
    
    log.debug("performing the signature 1.part");
		try
		{
			// This computes the reference digest and the software-key signature value, which
			// xmlSignRecalc reads back as base64.
			signerSignature.sign();
		}
		catch ( SignatureException e )
		{
			log.error(e.getMessage());
			throw new CryptoProviderException("ofdXmlSign : sign failed", e);
		}
		
		return signerSignature;
	}
	
	/**
	 * Recovers the signed digest from the first SignatureValue element,
	 * lets the device sign it and inserts the encoded signature value
	 * into the Document
	 */
	protected byte[] xmlSignRecalc(Element signatureDOMElem, RSAPrivateKey signatureKey, 
		String strPN)
	throws SecurityDeviceException
	{		
		// The method stays null when the element holds no dsig:SignatureValue. The lookup matches
		// the literal prefixed tag name.
		byte[] digestValue = null;
		NodeList signatureValueElements =	signatureDOMElem.getElementsByTagName("dsig:SignatureValue");
		int i = 0;
		// Only the first SignatureValue element is processed, because i is fixed at 0.
		if (i < signatureValueElements.getLength())
		{
			Node node = signatureValueElements.item(i);
			// The element's first child is expected to be the base64 text node holding the
			// signature value.
			String val = node.getFirstChild().getNodeValue();
			
			byte[] bytes;
			try
			{
				bytes = iaik.utils.Util.Base64Decode(val.getBytes());
			}
			catch (Base64Exception e)
			{
				log.error(e.getMessage());
				throw new XMLDecodingException("ofdXmlSign : get signature failed", e);
			}

			if ( i == 0 )
			{					
				// Security.addProvider does nothing when a provider with the same name is already
				// installed, so this does not register IAIK twice.
				Security.addProvider( new iaik.security.provider.IAIK ());
				
        Cipher cipher = null;				
				try
				{	
					// RSA with PKCS#1 padding in decrypt mode under the public key reverses the
					// signature. It yields the padded-off block that was signed, normally a
					// DigestInfo around the SignedInfo hash.
					cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					log.debug("loaded Cipher (Provider) : " + cipher.getAlgorithm() + " (" + cipher.getProvider() + ")");
				}
				catch(NoSuchAlgorithmException e)
				{
					log.error(e.getMessage());
					throw new CryptoProviderException("ofdXmlSign failed", e);
				}
				catch (NoSuchPaddingException e)
				{
					log.error(e.getMessage());
					throw new CryptoProviderException("ofdXmlSign failed", e);
				}
				
				try
				{
					// Decrypting with the public key works only because the first pass signed with
					// the matching private key from Util.getRsaKey.
					cipher.init( Cipher.DECRYPT_MODE, signatureKey.getPublicKey() );
				}
				catch(InvalidKeyException e)
				{
					log.error(e.getMessage());
					throw new CryptoProviderException("ofdXmlSign failed", e);
				}
				
				try
				{
					// A value that was not produced by that key fails here with
					// BadPaddingException, which is wrapped as CryptoProviderException.
					digestValue = cipher.doFinal(bytes);
				}
				catch (IllegalStateException e)
				{
					log.error(e.getMessage());
					throw new CryptoProviderException("ofdXmlSign failed", e);
				}
				catch (IllegalBlockSizeException e)
				{
					log.error(e.getMessage());
					throw new CryptoProviderException("ofdXmlSign failed", e);
				}
				catch (BadPaddingException e)
				{
					log.error(e.getMessage());
					throw new CryptoProviderException("ofdXmlSign failed", e);
				}
        log.debug("performing the signature 2.part");
				// The device signs the recovered block with usage iSignatureWithoutHash, so no
				// second hash is applied. Its base64 result overwrites the text node, and the
				// software signature disappears from the document.
				node.getFirstChild().setNodeValue(
					new String(iaik.utils.Util.Base64Encode(sign(digestValue, strPN, iSignatureWithoutHash))));
			}
		}
		// Returns the recovered block, or null when no SignatureValue element was found.
		return digestValue;
	}
	
	/**
	 * Adds the signature certificate as X509Data key info
	 * to the signature
	 *
	 */
	protected X509Certificate xmlSignKeyInfo(int iSign, Document doc, SignerSignature signature)
	throws SecurityDeviceException
	{
		// the KeyManager is the abstraction to the certificate provider
		KeyManagerImpl kmAdapter = new KeyManagerImpl(doc);
		// The certificate travels as a hint inside X509Data, which IXSIL writes into the KeyInfo
		// of the signature.
		X509Data x509Data = new X509Data();	
		
		// The signature certificate, usage 0, is always used here.
		X509Certificate cert = getCertificate(0); 
			
		x509Data.insertHintAt(cert, 0);
		
		KeyProviderImplX509Data keyProvider = 
			new KeyProviderImplX509Data(doc);
			
		try
		{
			// The X509Data goes into the provider at index 0, and the provider is then registered
			// with the key manager attached to the signature.
			keyProvider.insertX509DataAt(x509Data, 0);
		}
		catch (KeyProviderException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("ofdXmlSign : insert x509 key data failed", e);
		}
   
		// The key manager must be set on the signature for the KeyInfo to be emitted with it.
		kmAdapter.addKeyProvider(keyProvider);
		try
		{
			signature.setKeyManager(kmAdapter);
		}
		catch (SignatureException e)
		{
			log.error(e.getMessage());
			throw new XMLDecodingException("ofdXmlSign : set keyManager failed", e);
		}
    
    // now, try if we have the public key in the certificate ...
    try
    {
      // The returned key is discarded; the call only checks that a verifier key can be taken from
      // the certificate. A failure is reported as an unsuitable certificate.
      keyProvider.getVerifierKey();
    }
    catch(KeyProviderException kpe)
    {
      log.error(kpe.getMessage());
			throw new InvalidDeviceException("ofdXmlSign : incompatible end entity certificate (e.g. basic constraints missing)", kpe);
    }
    
		return cert;
	}
	
  /**
   * All arguments must be non-null, since length() is called on each. The checks run in order and
   * stop at the first failure.
   */
  public byte[] registerNorriviaMember(
                            String joinCode,
                            String password, 
                            String nachname,
                            String vorname,
                            String memberId)
  throws SecurityDeviceException
  {
    log.info("registerNorriviaMember()");
    log.debug("Thread: " + Thread.currentThread());

    // check for missing fields
    if (joinCode.length() < 10)
    {
      // The activation code needs at least 10 characters.
      throw new InvalidParameterException("registerNorriviaMember: Invalid length of activation code");
    }
    else if ((vorname.length() < 1) && (nachname.length() < 1))
    {
      // A name is rejected only when both first and last name are empty; either one alone is
      // enough.
      throw new InvalidParameterException("registerNorriviaMember: Invalid length of name");
    }
    else if (memberId.length() < 1)
    {
      throw new InvalidParameterException("registerNorriviaMember: Invalid length of accountID");
    }
    // The arguments go through positionally; registerNorriviaMember2 names its parameters p10,
    // memberOtd, nachname, vorname and cert_serial.
    return registerNorriviaMember2(joinCode, password, nachname, vorname, memberId);
  }

  /**
   * This variant needs the last name itself to be non-empty, since it has no first name to fall
   * back on.
   */
  public byte[] registerNorriviaMember(
                            String joinCode,
                            String password, 
                            String nachname,
                            String memberId)
  throws SecurityDeviceException
  {
    log.info("registerNorriviaMember()");
    log.debug("Thread: " + Thread.currentThread());
    
    // check for missing fields
    if (joinCode.length() < 10)
    {
      throw new InvalidParameterException("registerNorriviaMember: Invalid length of activation code");
    }
    else if (nachname.length() < 1)
    {
      throw new InvalidParameterException("registerNorriviaMember: Invalid length of name");
    }
    else if (memberId.length() < 1)
    {
      throw new InvalidParameterException("registerNorriviaMember: Invalid length of accountID");
    }
    // This passes null in the third position and the given nachname in the fourth, the slot the
    // five-argument form fills with vorname.
    return registerNorriviaMember2(joinCode, password, null, nachname, memberId);
  }
  
	/**
	 * Returns null when the input is a well-formed ContentInfo of a type other than envelopedData,
	 * because only that type is processed.
	 */
	public byte[] decrypt(byte[] pkcs7Message, String strPN)
	throws SecurityDeviceException
	{
		byte[] plainContent = null;
    
    log.info("decrypt()");
    log.debug("Thread: " + Thread.currentThread());
    
    try
    {
	  	// DER decoding and ContentInfo parsing fail with CodingException or PKCSException on
	  	// malformed input, both wrapped as CryptoProviderException.
	  	ASN1Object asn1Data = DerCoder.decode(pkcs7Message);
	  	ContentInfo cInfo = new ContentInfo(asn1Data);
	  
      if (cInfo.getContentType().equals(ObjectID.pkcs7_envelopedData))
      {
        EnvelopedData  envelopedData = (EnvelopedData)cInfo.getContent();
        RecipientInfo [] recipInfos = envelopedData.getRecipientInfos();
        
        // Usage 1 opens the encryption keystore before any recipient key is tried.
        if ( !loadKeystore(strPN, 1) )
        {      
          throw new InvalidDeviceException("device access failed");
        }
        
        int nRecipientInfos = 0;
        
        // Each recipient's encrypted key is tried in order. The first one the device can unwrap
        // decrypts the content.
        for (; nRecipientInfos < recipInfos.length; nRecipientInfos++)
        {
          try
          {
            byte [] encrKey = recipInfos[nRecipientInfos].getEncryptedKey();
            // The device performs the RSA unwrap of the content-encryption key.
            byte [] secretKey = rsaDecrypt(encrKey, strPN);
            
            EncryptedContentInfo encrCont = (EncryptedContentInfo)
                                              envelopedData.getEncryptedContentInfo();

            // DESedeKeySpec needs at least 24 key bytes. A shorter unwrapped key raises
            // InvalidKeyException, which is reported as a crypto failure.
            DESedeKeySpec desEdeSpec = new DESedeKeySpec(secretKey);
            SecretKeyFactory skf = 
          SecretKeyFactory.getInstance(DES_EDE_PKCS5PAD.getName());
          
            SecretKey secretKeyCipher = skf.generateSecret(desEdeSpec);
            
            encrCont.setupCipher(secretKeyCipher);
            plainContent = encrCont.getContent();
            // The break leaves nRecipientInfos below the array length, which is how success is
            // detected after the loop.
            break;
          }
          catch(UserInvalidException e)
          {
            // A UserInvalidException marks this recipient as not belonging to the device, so the
            // next one is tried; other errors end the whole decryption.
            continue;
          }
        }//for (int nRecipientInfos = 0;
        
        // Reaching the array length means no recipient matched, including the case of an empty
        // recipient list.
        if (nRecipientInfos == recipInfos.length)
        {
					log.error("decryption certificate not in message recipient list");
          throw new InvalidDeviceException("decryption certificate not in message recipient list");
        }
      }//if(decrypt)
    }//try
    catch (GeneralSecurityException e)
    {
			log.error(e.getMessage());
      throw new CryptoProviderException("pkcs7 decrypt failed", e);
    }
    catch (CodingException e)
    {
			log.error(e.getMessage());
      throw new CryptoProviderException("pkcs7 decrypt failed", e);
    }
    catch (PKCSException e)
    {
			log.error(e.getMessage());
      throw new CryptoProviderException("pkcs7 decrypt failed", e);
    }
    
    // Holds the decrypted content on success, or null for non-enveloped input.
    return plainContent;
	}
	
	/**
	 * Opens the encryption keystore (usage 1) and returns that certificate DER-encoded. A missing
	 * certificate and an encoding failure are both reported as InvalidDeviceException.
	 */
	public byte[] getEncrCert(String strPN)
	throws SecurityDeviceException
	{
		X509Certificate certificate = null;
	
		log.info("getEncrCert()");
    log.debug("Thread: " + Thread.currentThread());
		
    
		if ( !loadKeystore(strPN, 1) )
		{			
      throw new InvalidDeviceException("device access failed");
		} 
	
		try
		{
			certificate = getCertificate(1);
			
			if( certificate == null )
			{
				throw new InvalidDeviceException("no certificate found");
			}
			// getEncoded gives the DER bytes, so the caller does not need the certificate class.
			return certificate.getEncoded();
		}
		catch (CertificateException e)
		{
			log.error(e.getMessage());
			throw new InvalidDeviceException("reading certificate failed");
		}
	}
	
	/**
	 * Embeds content into PKCS#7 EnvelopedData, do
	 * symmetrically encrypt content and asymmetrically encrypt key
	 *
	 */
	public byte[] encrypt(byte[] xmlIn, X509Certificate certificate)
	throws GeneralSecurityException
	{
		byte [] cBytes = null;
    
    log.info("encrypt()");
    log.debug("Thread: " + Thread.currentThread());
		
		try	
		{
			// The data is wrapped as pkcs7_data content before encryption.
			EncryptedContentInfo encContInfo = 
				new EncryptedContentInfo(ObjectID.pkcs7_data, xmlIn);

			// set cipher
			SecretKey secretKey = encContInfo.setupCipher(DES_EDE_PKCS5PAD);
			

			// There is exactly one recipient, the given certificate, whose public key wraps the
			// symmetric key with RSA_ENC_ALGORITHM.
			RecipientInfo [] recipientInfos = new RecipientInfo[] { new RecipientInfo(certificate, 
																											RSA_ENC_ALGORITHM) };
			// The key generated by setupCipher is encrypted for the recipient; decrypt reverses
			// this through rsaDecrypt and DESedeKeySpec.
			recipientInfos [0].encryptKey(secretKey);		
			EnvelopedData  envelopedData = new EnvelopedData(recipientInfos, encContInfo);

			ContentInfo ci = new ContentInfo( ObjectID.pkcs7_envelopedData );
			ci.setContent(envelopedData);
			
			// The DER form of the envelopedData ContentInfo is what decrypt expects as input.
			cBytes = ci.toByteArray();
		}
		catch ( PKCSException e )
		{
			// Only the message of the PKCS exception is carried into the GeneralSecurityException;
			// the original is logged with its stack trace.
			log.error("encrypt(byte[], X509Certificate)",e);
			throw new GeneralSecurityException( e.getMessage() );
		} 
		
		return cBytes;
	}
	
	public String getDefaultNs()
	{
		return mDefaultNs;
	}
	
	/**
	 * Updates the static field, so the new namespace applies to every instance.
	 */
	public void setDefaultNs(String ns)
	{
		mDefaultNs = ns;
	}
	
	/**
	 * Usage 0 is called with DER-encoded attributes that the device hashes itself. Usage
	 * iSignatureWithoutHash is called with an already-recovered digest block that must be signed
	 * as is.
	 */
	protected abstract byte[] sign(byte[] buffer, String pinNumber, int usage)
	throws SecurityDeviceException;
	
	/**
	 * Used for each recipient's encrypted key in decrypt. A UserInvalidException from it makes
	 * decrypt move on to the next recipient.
	 */
	protected abstract byte[] rsaDecrypt(byte[] cipher, String pinNumber)
	throws SecurityDeviceException;
	
	/**
	 * Callers pass usage 0 for the signature certificate and 1 for the encryption certificate.
	 * pkcs7Sign and getEncrCert treat a null result as an error.
	 */
	protected abstract X509Certificate getCertificate(int usage)
	throws SecurityDeviceException;
	
	/**
	 * Must be called before getCertificate, sign or rsaDecrypt for the same usage. A false return
	 * makes every caller abort with an exception.
	 */
	protected abstract boolean loadKeystore(String strPN, int usage)
	throws SecurityDeviceException;	
  
  /**
   * Receives the values checked by the two public registerNorriviaMember overloads and returns the
   * device's registration result as bytes.
   */
  public abstract byte[] registerNorriviaMember2(
                            String p10,
                            String memberOtd,
                            String nachname, 
                            String vorname,
                            String cert_serial)
  throws SecurityDeviceException;
}
