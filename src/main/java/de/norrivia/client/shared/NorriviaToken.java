/*
 * Abstract base for a security token that holds exactly two key pairs, at index 0 and index 1.
 * registerNorriviaMember2 makes sure both key pairs and self-signed certificates exist, then
 * builds one signed PKCS#10 request per key and appends a MAC over both. importReply takes the
 * backend's DER reply, pulls certificates out of PKCS#7 signedData, matches them to key 0 or 1 by
 * public-key encoding and stores them. Subclasses supply key generation, public-key access and
 * certificate storage; sign, getCertificate and loadKeystore are inherited.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Basisklassen Objekt fuer Norrivia
 *
 */

public abstract class NorriviaToken extends SupportedToken {
  public final static String VERSION = "$Id: //ExampleDepot/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/NorriviaToken.java#3 $";

  public final static String STR_VERSION = "1.0";
  public final static String STR_NORRIVIA = "Norrivia";
  public final static String STR_NORRIVIA_LABEL = STR_NORRIVIA + "Stick 1.0";
  public final static String STR_NORRIVIA_SUBJECT = STR_NORRIVIA + "Key 1.0";
  public final static String STR_NORRIVIA_KEY_ID_SIGN = "NORRIVIA_SIGN";
  public final static String STR_NORRIVIA_KEY_ID_ENCR = "NORRIVIA_ENCR";

  // Gueltigkeit der selbstsignierten Zertifikate in Tagen
  public final static int NORRIVIA_CERTIFICATE_VALIDITY = 999;

  /**
   * Cleared by the constructor; nothing in this class sets it again.
   */
  protected boolean mIsObjectChanged;

  /**
   * When true, registerNorriviaMember2 skips the existence checks and always generates a fresh key
   * pair and new certificates.
   */
  protected boolean mCreate = false;

  protected NorriviaToken() {
    super();
    mIsObjectChanged = false;
  }

  /**
   * Builds a certificate whose issuer and subject are both CN=nameCN, signs its TBS bytes with the
   * device key at keyIndex and stores it as that key's chain. GeneralSecurityException is wrapped
   * in CryptoProviderException.
   */
  protected void generateSelfsignedCertificate(String nameCN, String pin, int keyIndex) throws SecurityDeviceException {
    X509Certificate x509Certificate = new X509Certificate();
    try {
      {
        // The same calendar object is moved forward after notBefore is set, so notAfter lands 999
        // days after the moment of creation.
        GregorianCalendar startDate = (GregorianCalendar) Calendar.getInstance();
        x509Certificate.setValidNotBefore(startDate.getTime());
        startDate.add(Calendar.DAY_OF_YEAR, NORRIVIA_CERTIFICATE_VALIDITY);
        x509Certificate.setValidNotAfter(startDate.getTime());

        Name name = new Name();
        name.addRDN(ObjectID.commonName, nameCN);
        x509Certificate.setIssuerDN(name);
        x509Certificate.setSubjectDN(name);

        x509Certificate.setSerialNumber(BigInteger.ZERO);

        // Bitmaske der Schluesselverwendung: 1 fuer Schluessel 0, 4 fuer Schluessel 1, sonst 5
        int keyUsage = keyIndex == 0 ? 1 : keyIndex == 1 ? 4 : 5;
        x509Certificate.addExtension(new KeyUsage(keyUsage));

        // Marks the certificate as not belonging to a certificate authority.
        x509Certificate.addExtension(new BasicConstraints(false));

        x509Certificate.setPublicKey(getPublicKey(keyIndex));
        x509Certificate.setSignatureAlgorithm(Constants.SIG_ALGORITHM_ID);
      }
      // Zertifikat signieren und speichern
      byte[] tbs = x509Certificate.getTBSCertificate();
      log.debug("tbs:");
      log.debug(Util.toString(tbs));
      byte[] hash = MessageDigest.getInstance(Constants.HASH_ALGORITHM).digest(tbs);
      log.debug("hash:");
      log.debug(Util.toString(hash));

      byte[] signature = sign(tbs, pin, keyIndex);
      x509Certificate.setSignature(signature);

      // Stored as a one-element chain under the same index whose key signed it.
      setCertificate(new java.security.cert.X509Certificate[]{x509Certificate}, keyIndex, pin);

    } catch (GeneralSecurityException e) {
      log.error(e.getMessage());
      throw new CryptoProviderException("generate selfsigned certificate failed", e);
    }
  }

  /**
   * Called once before certificates for both indices are created, so afterwards getPublicKey(0)
   * and getPublicKey(1) must both succeed. The returned value is not used here.
   */
  protected abstract long generateKeypair(String pin) throws SecurityDeviceException;

  @Override
  public byte[] registerNorriviaMember2(String macKey, String pin, String namePart1, String namePart2, String nameCN) throws SecurityDeviceException {
    ByteArrayOutputStream p10Stream = new ByteArrayOutputStream();
    boolean generateKeyPair = true;
    boolean generateCertificates = true;
    SecurityDeviceException sdException = null;
    String message = null;

    //IN:
    //pin
    //namePart1
    //namePart2
    //nameCN
    //OUT:
    //p10Stream

    // Pruefe auf vorhandene Schluessel(-paare) und Zertifikate
    // ========================================================
    if (mCreate == false) {
      // Counts keys present in a row from index 0 and stops at the first null or exception. For
      // example, if key 0 exists and key 1 is missing, keyCount is 1 and generateKeyPair becomes
      // true.
      int keyCount = 0;
      for (; keyCount < 2; keyCount++) {
        try {
          PublicKey publicKey = getPublicKey(keyCount);
          if (publicKey == null)
            break;
        } catch (Exception e) {
          break;
        }
      }
      // nochmals check, ob zwei Schluessel gefunden
      generateKeyPair = (keyCount != 2);

      // Same contiguous count for certificates; fewer than two means new certificates are needed.
      int certificateCount = 0;
      for (; certificateCount < 2; certificateCount++) {
        try {
          java.security.cert.X509Certificate certificate = getCertificate(certificateCount);
          if (certificate == null)
            break;
        } catch (Exception e) {
          break;
        }
      }
      // nochmals check, ob zwei Zertifikate gefunden
      generateCertificates = (certificateCount != 2);
    }

    try {
      // With both keys and certificates already on the token, each certificate's issuer must read
      // exactly "CN=" + nameCN; a mismatch records an InvalidDeviceException.
      if (generateKeyPair == false && generateCertificates == false && mCreate == false) {
        // check, ob nameCN (uniqueID) gleich IssuerDN
        for (int i = 0; i < 2; i++) {
          if (!getCertificate(i).getIssuerDN().getName().equals("CN=" + nameCN)) {
            message = "Invalid account ID";
            sdException = new InvalidDeviceException(message);
          }
        }
      } else {
        // If only certificates are missing, the existing key pair is reused; in this branch both
        // certificates are always regenerated.
        if (generateKeyPair == true || mCreate == true)
          generateKeypair(pin);
        for (int i = 0; i < 2; ++i)
          generateSelfsignedCertificate(nameCN, pin, i);
      }

      // The requests are written to the stream in index order, so the first DER element belongs to
      // key 0.
      for (int i = 0; i < 2; ++i) {
        // Erzeuge P10px
        CertificateRequest p10px = null;

        // Public Key
        // ====================
        PublicKey publicKey = getPublicKey(i);

        // Subject
        // ====================
        String nameCNPart = null;

        Name subject = new Name();
        // CN
        // ====================
        nameCNPart = namePart2;
        // The CN joins the two parts as part2,part1. For example, part1 "Anna" and part2 "Berg"
        // give "Berg,Anna". If part2 is empty the CN is "Anna"; if part1 is empty it is "Berg".
        if (namePart2 == null || namePart2.length() == 0)
          nameCNPart = namePart1;
        else {
          if (namePart1 != null && namePart1.length() != 0)
            nameCNPart = namePart2 + "," + namePart1;
        }
        log.debug("name: " + "\"" + nameCNPart + "\"");
        // An unknown charset name would raise UnsupportedEncodingException, which the handler
        // below turns into InvalidDeviceException.
        log.debug(Util.toString(nameCNPart.getBytes("ISO8859_1")));
        subject.addRDN(ObjectID.commonName, nameCNPart);

        // Attribute
        // ====================
        // Attribute: UniqueID
        // ===================
        ASN1Object[] values = {new BIT_STRING(nameCN.getBytes())};
        // Carries nameCN, encoded with the platform default charset, as a BIT STRING. It is the
        // same value that the issuer check above compares against.
        Attribute attrUniqueID = new Attribute(ObjectID.uniqueIdentifier, values);

        // Attribute: KeyUsage
        // ===================
        int keyUsage = i == 0 ? 1 :
                i == 1 ? 4 :
                        5;
        // Same index-to-mask mapping as in generateSelfsignedCertificate, so the requested usage
        // matches the self-signed certificate.
        KeyUsage keyUsageAttr = new KeyUsage(keyUsage);
        ExtensionRequest extensionRequest = new ExtensionRequest();
        extensionRequest.addExtension(keyUsageAttr);

        // The extension request is sent as a PKCS#9 attribute of the request.
        Attribute attrKeyUsage = new Attribute(extensionRequest);

        // Create CertificateRequest
        // ===================
        p10px = new CertificateRequest(publicKey, subject);
        p10px.addAttribute(attrUniqueID);
        p10px.addAttribute(attrKeyUsage);


        // Signiere P10
        // ===================
        byte[] certReqeustInfo = p10px.getCertificateRequestInfo();
        log.debug("tbs:");
        log.debug(Util.toString(certReqeustInfo));
        byte[] hash = MessageDigest.getInstance(Constants.HASH_ALGORITHM).digest(certReqeustInfo);
        log.debug("hash:");
        log.debug(Util.toString(hash));

        // The key at index i signs the encoded CertificationRequestInfo; the digest above is for
        // debugging only.
        byte[] signature = sign(certReqeustInfo, pin, i);
        log.debug("signature:");
        log.debug(Util.toString(signature));

        // The algorithm ID declared here must match the kind of signature that sign produced, or
        // verifiers will reject the request.
        p10px.setSignature(Constants.SIG_ALGORITHM_ID, signature);
        byte[] p10pxBytes = p10px.toByteArray();
        p10Stream.write(p10pxBytes, 0, p10pxBytes.length);
      }

      // MAC ueber die Requests anhaengen
      // ================
      byte[] macBlock = GenericSecurityDevice.generateMac(p10Stream.toByteArray(), macKey);
      // The MAC bytes follow the last request without any framing; parseASN1 stops at the first
      // bytes that don't decode as ASN.1.
      p10Stream.write(macBlock, 0, macBlock.length);
    } catch (GeneralSecurityException e) {
      message = "registerNorriviaMember2: " + e.getMessage();
      sdException = new CryptoProviderException(message, e);
    } catch (PKCSException pKCSException) {
      message = "registerNorriviaMember2: " + pKCSException.getMessage();
      sdException = new InvalidDeviceException(message, pKCSException);
    } catch (CodingException codingException) {
      message = "registerNorriviaMember2: " + codingException.getMessage();
      sdException = new InvalidDeviceException(message, codingException);
    } catch (UnsupportedEncodingException unsupportedEncodingException) {
      message = "registerNorriviaMember2: " + unsupportedEncodingException.getMessage();
      sdException = new InvalidDeviceException(message, unsupportedEncodingException);
    } catch (CryptoProviderException cryptoProviderException) {
      message = "registerNorriviaMember2: " + cryptoProviderException.getMessage();
      sdException = cryptoProviderException;
    } catch (SecurityDeviceException securityDeviceException) {
      message = "registerNorriviaMember2: " + securityDeviceException.getMessage();
      sdException = securityDeviceException;
    }

    if (sdException != null) {
      log.error(message);
      throw sdException;
    }

    return p10Stream.toByteArray();
  }

  // Zertifikate einspielen
  // ===============================
  // PKCS7: sd.originalDER(setCertificate)

  public void importReply(byte[] asn1data, String pin) throws SecurityDeviceException, IOException {
    X509Certificate[] certificates = null;
    ASN1Object object = null;
    int foundNr = 0;

    ASN1[] asn1Block = parseASN1(asn1data);     // DER-format: vom norrivia-Backend

    // Pruefe pcks7-reply auf Existenz von zwei Zertifikaten
    // =====================================================
    for (int i = 0; i < asn1Block.length; i++) {
      // PKCS7 ist ein Element im asn1Block
      object = asn1Block[i].toASN1Object();

      ContentInfo contentInfo = null;
      try {
        // Ermittle Zertifikate aus PKCS7
        contentInfo = new ContentInfo(object);

      } catch (PKCSException pKCSException) {
        log.error(pKCSException.getMessage());
        throw new InvalidDeviceException("importReply: invalid PKCS7 reply ", pKCSException);
      }

      if (contentInfo.getContentType().equals(ObjectID.pkcs7_signedData)) {
        SignedData signedData = (SignedData) contentInfo.getContent();
        certificates = signedData.getCertificates();

        // lade Schluessel aus NorriviaStick
        // ===============================
        if (!loadKeystore(pin, 0))
          throw new InvalidDeviceException("importReply: device access failed ");
        byte[] encoded0 = getPublicKey(0).getEncoded();
        byte[] encoded1 = getPublicKey(1).getEncoded();

        // The break means one element adds at most one hit, even if it holds certificates for both
        // keys.
        for (int j = 0; j < certificates.length; ++j) {
          byte[] certificateEnc = certificates[j].getPublicKey().getEncoded();

          // Pruefe ob Schluessel 0 oder 1; pro Antwortelement nur ein Treffer
          // =============================
          if (Arrays.equals(certificateEnc, encoded0)) {
            setCertificate(certificates, 0, pin);
            foundNr++;
            break;
          } else if (Arrays.equals(certificateEnc, encoded1)) {
            setCertificate(certificates, 1, pin);
            foundNr++;
            break;
          }
        }
      }
    }

    // Two hits are required, so a valid reply contains at least two signedData elements, typically
    // one per key.
    if (foundNr < 2)
      throw new InvalidDeviceException("importReply: missing certificates, incomplete PKCS7 reply ");
  }

  /**
   * Reads DER elements until the input is used up or an element fails to parse; elements read
   * before the failure are kept. For example, two elements followed by bytes that don't parse
   * yield an array of two, and empty input yields an empty array.
   */
  private ASN1[] parseASN1(byte[] keys) {
    // oneKeys : ASN1 Elements
    Vector oneKeys = new Vector(0);
    // keystack: Eingabestrom, der die ASN1 Elements enthaelt
    ByteArrayInputStream keystack = new ByteArrayInputStream(keys);

    for (int k = keystack.available(); k > 0; ) {
      try {
        oneKeys.addElement(new ASN1(keystack));
        // The remaining byte count is refreshed after each element, so the loop ends exactly when
        // the input is consumed.
        k = keystack.available();
      } catch (CodingException e) {
        log.error("Found none ASN1 characters in chain (may be MAC): " + k);
        break;
      } catch (IOException e) {
        log.error("Error in ASN1 chain: " + e.getMessage());
        break;
      }
    }

    ASN1[] asn1Array = new ASN1[oneKeys.size()];
    oneKeys.toArray(asn1Array);
    return asn1Array;
  }

  /**
   * index is 0 or 1; registerNorriviaMember2 treats a null result or an exception as a missing
   * key.
   */
  protected abstract PublicKey getPublicKey(int index) throws SecurityDeviceException;

  /**
   * generateSelfsignedCertificate passes a one-element array, while importReply passes every
   * certificate of the matching signedData element.
   */
  protected abstract void setCertificate(java.security.cert.X509Certificate[] certificates, int keyIndex, String pin) throws SecurityDeviceException;

}
