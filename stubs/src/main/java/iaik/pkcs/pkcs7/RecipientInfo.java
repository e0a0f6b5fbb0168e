// Stand-in for IAIK-JCE iaik.pkcs.pkcs7.RecipientInfo: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** One recipient of an EnvelopedData: the content key encrypted with its RSA public key (PKCS#1 v1.5). */
public class RecipientInfo {

    private final IssuerAndSerialNumber issuerAndSerialNumber;
    private final AlgorithmIdentifier keyEncryptionAlgorithm;
    private final AlgorithmID keyEncryptionAlgorithmID;
    private final PublicKey publicKey;
    private byte[] encryptedKey;

    public RecipientInfo(X509Certificate recipient, AlgorithmID keyEncryptionAlgorithm) {
        this.issuerAndSerialNumber = new IssuerAndSerialNumber(recipient);
        this.keyEncryptionAlgorithmID = keyEncryptionAlgorithm;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm.toAlgorithmIdentifier();
        this.publicKey = recipient.getPublicKey();
    }

    RecipientInfo(KeyTransRecipientInfo info) {
        this.issuerAndSerialNumber = info.getRecipientIdentifier().isTagged() ? null
            : new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(
                info.getRecipientIdentifier().getId()));
        this.keyEncryptionAlgorithm = info.getKeyEncryptionAlgorithm();
        this.keyEncryptionAlgorithmID = null;
        this.publicKey = null;
        this.encryptedKey = info.getEncryptedKey().getOctets();
    }

    /** Encrypts the content key for this recipient. */
    public void encryptKey(SecretKey key) throws PKCSException {
        try {
            Cipher rsa = Cipher.getInstance(keyEncryptionAlgorithmID.getImplementationName());
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            encryptedKey = rsa.doFinal(key.getEncoded());
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new PKCSException("content key cannot be encrypted: " + e.getMessage(), e);
        }
    }

    /** The encrypted content key. */
    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    /** The recipient's certificate issuer and serial number (null where it is named by key id). */
    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    org.bouncycastle.asn1.cms.RecipientInfo toBC() throws PKCSException {
        if (encryptedKey == null) {
            throw new PKCSException("content key not yet encrypted for recipient");
        }
        return new org.bouncycastle.asn1.cms.RecipientInfo(new KeyTransRecipientInfo(
            new RecipientIdentifier(issuerAndSerialNumber.toBC()),
            keyEncryptionAlgorithm,
            new DEROctetString(encryptedKey)));
    }
}
