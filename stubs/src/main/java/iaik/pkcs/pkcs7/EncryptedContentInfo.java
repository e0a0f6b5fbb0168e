// Stand-in for IAIK-JCE iaik.pkcs.pkcs7.EncryptedContentInfo: only the members this project calls, handing the work on to Bouncy Castle and the JDK.
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The encrypted content of an EnvelopedData (CBC with a random IV in the algorithm parameters).
 * Built from plain content, setupCipher(AlgorithmID) encrypts it under a new key and returns the
 * key; read from an EnvelopedData, setupCipher(Key) decrypts it and getContent() returns it.
 */
public class EncryptedContentInfo {

    private final ObjectID contentType;
    private byte[] content;
    private AlgorithmIdentifier algorithm;
    private byte[] encryptedContent;

    public EncryptedContentInfo(ObjectID contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    EncryptedContentInfo(org.bouncycastle.asn1.cms.EncryptedContentInfo eci) {
        this.contentType = new ObjectID(eci.getContentType().getId());
        this.algorithm = eci.getContentEncryptionAlgorithm();
        ASN1OctetString enc = eci.getEncryptedContent();
        this.encryptedContent = enc == null ? null : enc.getOctets();
    }

    /** Encrypts the content under a new key for the algorithm (e.g. DES-EDE3-CBC) and returns that key. */
    public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm) throws GeneralSecurityException {
        SecretKey key = KeyGenerator.getInstance(contentEncryptionAlgorithm.getName()).generateKey();
        setupCipher(contentEncryptionAlgorithm, key);
        return key;
    }

    /** Encrypts the content under the given key (e.g. a session key used for several messages). */
    public void setupCipher(AlgorithmID contentEncryptionAlgorithm, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(contentEncryptionAlgorithm.getImplementationName());
        byte[] iv = new byte[cipher.getBlockSize()];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        encryptedContent = cipher.doFinal(content);
        algorithm = contentEncryptionAlgorithm.toAlgorithmIdentifier(new DEROctetString(iv));
    }

    /** Decrypts the content read from an EnvelopedData with its content key. */
    public void setupCipher(Key key) throws GeneralSecurityException {
        if (encryptedContent == null || algorithm == null) {
            throw new InvalidAlgorithmParameterException("no encrypted content to decrypt");
        }
        Cipher cipher = Cipher.getInstance(transformation(algorithm.getAlgorithm().getId()));
        byte[] iv = ASN1OctetString.getInstance(algorithm.getParameters()).getOctets();
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        content = cipher.doFinal(encryptedContent);
    }

    private static String transformation(String oid) throws NoSuchAlgorithmException {
        switch (oid) {
            case "1.2.840.113549.3.7":
                return "DESede/CBC/PKCS5Padding";
            case "2.16.840.1.101.3.4.1.2":
            case "2.16.840.1.101.3.4.1.22":
            case "2.16.840.1.101.3.4.1.42":
                return "AES/CBC/PKCS5Padding";
            default:
                throw new NoSuchAlgorithmException("content encryption algorithm " + oid + " is not supported");
        }
    }

    /** The plain content: as given, or as decrypted by setupCipher(Key). */
    public byte[] getContent() {
        return content;
    }

    org.bouncycastle.asn1.cms.EncryptedContentInfo toBC() throws PKCSException {
        if (encryptedContent == null) {
            throw new PKCSException("content not yet encrypted");
        }
        return new org.bouncycastle.asn1.cms.EncryptedContentInfo(contentType.toOid(), algorithm,
            new DEROctetString(encryptedContent));
    }
}
