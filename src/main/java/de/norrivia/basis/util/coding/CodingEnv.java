package de.norrivia.basis.util.coding;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A transport key: a new RSA key pair and a self-signed certificate for the given subject. The
 * server encrypts return data for the certificate; getCertB64() and getKeyB64() are the forms
 * NorriviaCOALA.decodeNorriviaXML_ND(xml, cert, key) takes to decrypt it.
 */
public class CodingEnv {

    /** Schluessellaenge des Transportschluessels in Bit. */
    public static final int KEY_SIZE = 2048;

    /** Gueltigkeit des Zertifikats in Jahren. */
    public static final int VALIDITY_YEARS = 5;

    private final X509Certificate m_certificate;
    private final KeyPair m_keyPair;

    /**
     * Empty or null parts are left out of the subject; producerId and producerVersion together
     * form the organizational unit, e.g. "OU=4711 1.0".
     */
    public CodingEnv(String name, String email, String producerId, String producerVersion,
                     String locality, String country) throws CodingException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE);
            m_keyPair = generator.generateKeyPair();

            X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
            addPart(subject, BCStyle.C, country);
            addPart(subject, BCStyle.L, locality);
            String producer = ((producerId == null ? "" : producerId.trim()) + " "
                + (producerVersion == null ? "" : producerVersion.trim())).trim();
            addPart(subject, BCStyle.OU, producer);
            addPart(subject, BCStyle.CN, name);
            addPart(subject, BCStyle.EmailAddress, email);

            Calendar validity = Calendar.getInstance();
            Date notBefore = validity.getTime();
            validity.add(Calendar.YEAR, VALIDITY_YEARS);
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                subject.build(), BigInteger.valueOf(System.currentTimeMillis()), notBefore,
                validity.getTime(), subject.build(), m_keyPair.getPublic());
            builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
            m_certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(m_keyPair.getPrivate())));
        } catch (GeneralSecurityException e) {
            throw new CodingException("transport key cannot be made: " + e.getMessage(), e);
        } catch (OperatorCreationException e) {
            throw new CodingException("transport key cannot be made: " + e.getMessage(), e);
        } catch (CertIOException e) {
            throw new CodingException("transport key cannot be made: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new CodingException("transport key cannot be made: " + e.getMessage(), e);
        }
    }

    private static void addPart(X500NameBuilder subject, org.bouncycastle.asn1.ASN1ObjectIdentifier type,
                                String value) {
        if (value != null && value.trim().length() > 0) {
            subject.addRDN(type, value.trim());
        }
    }

    /** The self-signed certificate. */
    public X509Certificate getCertificate() {
        return m_certificate;
    }

    /** The certificate as Base64 of its DER encoding (no line breaks). */
    public String getCertB64() throws CodingException {
        try {
            return new String(CodingDef.encodeB64(m_certificate.getEncoded()));
        } catch (CertificateEncodingException e) {
            throw new CodingException("certificate cannot be encoded: " + e.getMessage(), e);
        }
    }

    /** The private key as Base64 of its PKCS#8 DER encoding (no line breaks). */
    public String getKeyB64() {
        return new String(CodingDef.encodeB64(m_keyPair.getPrivate().getEncoded()));
    }
}
