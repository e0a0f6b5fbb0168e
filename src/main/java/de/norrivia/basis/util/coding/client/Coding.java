package de.norrivia.basis.util.coding.client;

import de.norrivia.basis.util.coding.CodingDef;
import de.norrivia.basis.util.coding.CodingException;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.EncryptedContentInfo;
import iaik.pkcs.pkcs7.EnvelopedData;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client's coding of transfer data: GZIP, PKCS#7 EnvelopedData (DES-EDE3-CBC, the content key
 * sent to the clearing server with RSA PKCS#1 v1.5), DER, Base64.
 * <p>
 * Each instance makes one session key on its first encode and uses it for every later encode;
 * decode decrypts the server's answer with that stored key, so the send and the read must run on
 * the same instance.
 */
public class Coding {

    private final boolean m_debug;
    private SecretKey m_sessionKey;
    private X509Certificate m_serverCertificate;

    public Coding(boolean debug) {
        m_debug = debug;
    }

    /** gzip, encrypt for the clearing server with the session key, DER, Base64. */
    public byte[] encode(byte[] data) throws CodingException {
        if (m_serverCertificate == null) {
            m_serverCertificate = CodingDef.getServerCertificate();
        }
        try {
            EncryptedContentInfo content =
                new EncryptedContentInfo(ObjectID.pkcs7_data, CodingDef.gzip(data));
            if (m_sessionKey == null) {
                m_sessionKey = content.setupCipher(CodingDef.DES_EDE3_CBC);
            } else {
                content.setupCipher(CodingDef.DES_EDE3_CBC, m_sessionKey);
            }
            RecipientInfo[] recipients =
                new RecipientInfo[] {new RecipientInfo(m_serverCertificate, CodingDef.RSA_ENCRYPTION)};
            recipients[0].encryptKey(m_sessionKey);

            ContentInfo ci = new ContentInfo(ObjectID.pkcs7_envelopedData);
            ci.setContent(new EnvelopedData(recipients, content));
            byte[] encoded = CodingDef.encodeB64(ci.toByteArray());
            if (m_debug) {
                System.out.println("Coding.encode: " + data.length + " bytes -> " + encoded.length + " Base64 chars");
            }
            return encoded;
        } catch (GeneralSecurityException e) {
            throw new CodingException("encryption failed: " + e.getMessage(), e);
        } catch (PKCSException e) {
            throw new CodingException("PKCS#7 encoding failed: " + e.getMessage(), e);
        }
    }

    /** Base64, DER, decrypt with the session key of the earlier encode, gunzip. */
    public byte[] decode(byte[] data) throws CodingException {
        if (m_sessionKey == null) {
            throw new CodingException("no session key: nothing was encoded with this Coding");
        }
        EncryptedContentInfo content = readEnvelopedData(data).getEncryptedContentInfo();
        try {
            content.setupCipher(m_sessionKey);
        } catch (GeneralSecurityException e) {
            throw new CodingException("decryption failed: " + e.getMessage(), e);
        }
        return CodingDef.gunzip(content.getContent());
    }

    /**
     * Decodes data encrypted for a transport key: Base64, DER, the content key unwrapped with the
     * RSA private key, decrypt, decompress.
     *
     * @param data the Base64 text
     * @param cert the recipient's certificate (Base64 of DER, or PEM); null or empty tries every
     *             recipient
     * @param key the recipient's private key (Base64 of PKCS#8 DER, or PEM)
     * @param verschluesselung only "PKCS#7v1.5"
     * @param verschluesselungVersion only "1.0"
     * @param kompression "GZIP", or empty for uncompressed data
     * @param kompressionVersion only "1.0" (ignored without compression)
     * @param checkValidity whether the certificate must be valid now
     */
    public byte[] decodeReturnData(byte[] data, String cert, String key, String verschluesselung,
                                   String verschluesselungVersion, String kompression,
                                   String kompressionVersion, boolean checkValidity)
        throws CodingException {
        if (!CodingDef.VERSCHLUESSELUNG.equals(verschluesselung)
            || !CodingDef.VERSCHLUESSELUNG_VERSION.equals(verschluesselungVersion)) {
            throw new CodingException("unsupported encryption " + verschluesselung + " " + verschluesselungVersion);
        }
        boolean gzip = kompression != null && kompression.length() > 0;
        if (gzip && (!CodingDef.KOMPRESSION.equalsIgnoreCase(kompression)
            || !CodingDef.KOMPRESSION_VERSION.equals(kompressionVersion))) {
            throw new CodingException("unsupported compression " + kompression + " " + kompressionVersion);
        }

        IssuerAndSerialNumber recipient = null;
        if (cert != null && cert.trim().length() > 0) {
            X509Certificate certificate = CodingDef.readCertificate(CodingDef.decodeB64(cert));
            if (checkValidity) {
                try {
                    certificate.checkValidity();
                } catch (GeneralSecurityException e) {
                    throw new CodingException("certificate not valid: " + e.getMessage(), e);
                }
            }
            recipient = new IssuerAndSerialNumber(certificate);
        }
        PrivateKey privateKey = CodingDef.readPrivateKey(CodingDef.decodeB64(key));

        EnvelopedData envelopedData = readEnvelopedData(data);
        RecipientInfo[] recipients = envelopedData.getRecipientInfos();
        EncryptedContentInfo content = envelopedData.getEncryptedContentInfo();
        GeneralSecurityException failure = null;
        for (int i = 0; i < recipients.length; i++) {
            if (recipient != null && !recipient.equals(recipients[i].getIssuerAndSerialNumber())) {
                continue;
            }
            try {
                Cipher rsa = Cipher.getInstance(CodingDef.RSA_ENCRYPTION.getImplementationName());
                rsa.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] contentKey = rsa.doFinal(recipients[i].getEncryptedKey());
                content.setupCipher(new SecretKeySpec(contentKey, CodingDef.DES_EDE3_CBC.getName()));
                byte[] plain = content.getContent();
                return gzip ? CodingDef.gunzip(plain) : plain;
            } catch (GeneralSecurityException e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw new CodingException("decryption failed: " + failure.getMessage(), failure);
        }
        throw new CodingException("the certificate is not among the recipients of the data");
    }

    private static EnvelopedData readEnvelopedData(byte[] base64) throws CodingException {
        try {
            ASN1Object asn1 = DerCoder.decode(CodingDef.decodeB64(base64));
            ContentInfo ci = new ContentInfo(asn1);
            if (!ci.getContentType().equals(ObjectID.pkcs7_envelopedData)) {
                throw new CodingException("no PKCS#7 EnvelopedData but " + ci.getContentType());
            }
            return (EnvelopedData) ci.getContent();
        } catch (iaik.asn1.CodingException e) {
            throw new CodingException("no valid ASN.1 data: " + e.getMessage(), e);
        } catch (PKCSException e) {
            throw new CodingException("no valid PKCS#7 data: " + e.getMessage(), e);
        }
    }
}
