// Stand-in for IAIK-JCE iaik.x509.X509Certificate: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.x509;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * An X.509 v3 certificate. Either read from its DER encoding, or built field by field: the caller
 * then signs getTBSCertificate() itself and hands the signature to setSignature(byte[]).
 */
public class X509Certificate extends java.security.cert.X509Certificate {

    private BigInteger serialNumber = BigInteger.ZERO;
    private AlgorithmIdentifier signatureAlgorithm;
    private Name issuer;
    private Name subject;
    private Date notBefore;
    private Date notAfter;
    private SubjectPublicKeyInfo publicKeyInfo;
    private final Map<ASN1ObjectIdentifier, Extension> extensions = new LinkedHashMap<>();

    /** The to-be-signed part, built on demand; null after a field has changed. */
    private TBSCertificate tbs;
    /** The whole certificate, once signed or read. */
    private Certificate certificate;

    /** An empty certificate to be filled and signed. */
    public X509Certificate() {
    }

    /** Reads a DER encoded certificate. */
    public X509Certificate(byte[] encoded) throws CertificateException {
        try {
            certificate = Certificate.getInstance(encoded);
        } catch (RuntimeException e) {
            throw new CertificateParsingException("no valid certificate: " + e.getMessage(), e);
        }
        if (certificate == null) {
            throw new CertificateParsingException("no certificate data");
        }
        tbs = certificate.getTBSCertificate();
        serialNumber = tbs.getSerialNumber().getValue();
        signatureAlgorithm = tbs.getSignature();
        issuer = new Name(tbs.getIssuer());
        subject = new Name(tbs.getSubject());
        notBefore = tbs.getStartDate().getDate();
        notAfter = tbs.getEndDate().getDate();
        publicKeyInfo = tbs.getSubjectPublicKeyInfo();
        Extensions ext = tbs.getExtensions();
        if (ext != null) {
            for (ASN1ObjectIdentifier oid : ext.getExtensionOIDs()) {
                extensions.put(oid, ext.getExtension(oid));
            }
        }
    }

    private void changed() {
        tbs = null;
        certificate = null;
    }

    public void setValidNotBefore(Date date) {
        notBefore = date;
        changed();
    }

    public void setValidNotAfter(Date date) {
        notAfter = date;
        changed();
    }

    public void setIssuerDN(Principal name) {
        issuer = (Name) name;
        changed();
    }

    public void setSubjectDN(Principal name) {
        subject = (Name) name;
        changed();
    }

    public void setSerialNumber(BigInteger serial) {
        serialNumber = serial;
        changed();
    }

    /** Adds the extension, replacing one of the same type. */
    public void addExtension(V3Extension extension) {
        Extension e = extension.toExtension();
        extensions.put(e.getExtnId(), e);
        changed();
    }

    public void setPublicKey(PublicKey key) throws InvalidKeyException {
        try {
            publicKeyInfo = SubjectPublicKeyInfo.getInstance(key.getEncoded());
        } catch (RuntimeException e) {
            throw new InvalidKeyException("public key cannot be encoded: " + e.getMessage(), e);
        }
        changed();
    }

    public void setSignatureAlgorithm(AlgorithmID algorithm) {
        signatureAlgorithm = algorithm.toAlgorithmIdentifier();
        changed();
    }

    private TBSCertificate tbs() throws CertificateEncodingException {
        if (tbs == null) {
            if (signatureAlgorithm == null || issuer == null || subject == null || notBefore == null
                || notAfter == null || publicKeyInfo == null) {
                throw new CertificateEncodingException("certificate is incomplete");
            }
            V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
            gen.setSerialNumber(new ASN1Integer(serialNumber));
            gen.setSignature(signatureAlgorithm);
            gen.setIssuer(issuer.toX500Name());
            gen.setSubject(subject.toX500Name());
            gen.setStartDate(new Time(notBefore));
            gen.setEndDate(new Time(notAfter));
            gen.setSubjectPublicKeyInfo(publicKeyInfo);
            if (!extensions.isEmpty()) {
                gen.setExtensions(new Extensions(extensions.values().toArray(new Extension[0])));
            }
            tbs = gen.generateTBSCertificate();
        }
        return tbs;
    }

    /** The DER encoded to-be-signed part. */
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        try {
            return tbs().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CertificateEncodingException(e.getMessage(), e);
        }
    }

    /** Completes the certificate with a signature made outside over getTBSCertificate(). */
    public void setSignature(byte[] signature) throws CertificateEncodingException {
        TBSCertificate t = tbs();
        certificate = Certificate.getInstance(new org.bouncycastle.asn1.DERSequence(
            new org.bouncycastle.asn1.ASN1Encodable[] {t, signatureAlgorithm, new DERBitString(signature)}));
    }

    private Certificate signed() {
        if (certificate == null) {
            throw new IllegalStateException("certificate is not signed");
        }
        return certificate;
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        if (certificate == null) {
            throw new CertificateEncodingException("certificate is not signed");
        }
        try {
            return certificate.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CertificateEncodingException(e.getMessage(), e);
        }
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(key, (String) null);
    }

    public void verify(PublicKey key, String provider) throws CertificateException,
        NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        String oid = signed().getSignatureAlgorithm().getAlgorithm().getId();
        Signature verifier = provider == null ? Signature.getInstance(oid) : Signature.getInstance(oid, provider);
        verifier.initVerify(key);
        verifier.update(getTBSCertificate());
        if (!verifier.verify(getSignature())) {
            throw new SignatureException("certificate signature does not verify");
        }
    }

    public PublicKey getPublicKey() {
        if (publicKeyInfo == null) {
            return null;
        }
        try {
            if (publicKeyInfo.getAlgorithm().getAlgorithm().getId().equals("1.2.840.113549.1.1.1")) {
                return KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(publicKeyInfo.getEncoded(ASN1Encoding.DER)));
            }
            return BouncyCastleProvider.getPublicKey(publicKeyInfo);
        } catch (Exception e) {
            throw new IllegalStateException("public key cannot be read: " + e.getMessage(), e);
        }
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        if (date.before(notBefore)) {
            throw new CertificateNotYetValidException("valid from " + notBefore);
        }
        if (date.after(notAfter)) {
            throw new CertificateExpiredException("valid until " + notAfter);
        }
    }

    public int getVersion() {
        // Fixed at 3 in this stub, even for a read v1 or v2 certificate. The JDK contract and
        // IAIK-JCE return the version the certificate holds.
        return 3;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    /** The issuer as a Name. */
    public Principal getIssuerDN() {
        return issuer;
    }

    /** The subject as a Name. */
    public Principal getSubjectDN() {
        return subject;
    }

    public X500Principal getIssuerX500Principal() {
        return issuer == null ? null : new X500Principal(issuer.getEncoded());
    }

    public X500Principal getSubjectX500Principal() {
        return subject == null ? null : new X500Principal(subject.getEncoded());
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public byte[] getSignature() {
        return signed().getSignature().getOctets();
    }

    public String getSigAlgName() {
        return signatureAlgorithm == null ? null
            : new DefaultAlgorithmNameFinder().getAlgorithmName(signatureAlgorithm);
    }

    public String getSigAlgOID() {
        return signatureAlgorithm == null ? null : signatureAlgorithm.getAlgorithm().getId();
    }

    public byte[] getSigAlgParams() {
        if (signatureAlgorithm == null || signatureAlgorithm.getParameters() == null) {
            return null;
        }
        try {
            return signatureAlgorithm.getParameters().toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean[] getIssuerUniqueID() {
        // Always null in this stub, even when a read certificate carries an issuer unique ID. The
        // JDK contract returns that ID where it is present.
        return null;
    }

    public boolean[] getSubjectUniqueID() {
        // Always null in this stub, even when a read certificate carries a subject unique ID. The
        // JDK contract returns that ID where it is present.
        return null;
    }

    public boolean[] getKeyUsage() {
        Extension e = extensions.get(Extension.keyUsage);
        if (e == null) {
            return null;
        }
        org.bouncycastle.asn1.ASN1BitString bits = org.bouncycastle.asn1.ASN1BitString.getInstance(e.getParsedValue());
        byte[] bytes = bits.getBytes();
        boolean[] usage = new boolean[Math.max(9, bytes.length * 8 - bits.getPadBits())];
        for (int i = 0; i < bytes.length * 8 - bits.getPadBits(); i++) {
            usage[i] = (bytes[i / 8] & (0x80 >> (i % 8))) != 0;
        }
        return usage;
    }

    public int getBasicConstraints() {
        Extension e = extensions.get(Extension.basicConstraints);
        if (e == null) {
            return -1;
        }
        org.bouncycastle.asn1.x509.BasicConstraints bc =
            org.bouncycastle.asn1.x509.BasicConstraints.getInstance(e.getParsedValue());
        if (!bc.isCA()) {
            return -1;
        }
        return bc.getPathLenConstraint() == null ? Integer.MAX_VALUE : bc.getPathLenConstraint().intValue();
    }

    public boolean hasUnsupportedCriticalExtension() {
        for (Extension e : extensions.values()) {
            if (e.isCritical() && !e.getExtnId().equals(Extension.keyUsage)
                && !e.getExtnId().equals(Extension.basicConstraints)) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getCriticalExtensionOIDs() {
        return extensionOIDs(true);
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return extensionOIDs(false);
    }

    private Set<String> extensionOIDs(boolean critical) {
        Set<String> oids = new TreeSet<>();
        for (Extension e : extensions.values()) {
            if (e.isCritical() == critical) {
                oids.add(e.getExtnId().getId());
            }
        }
        return oids;
    }

    public byte[] getExtensionValue(String oid) {
        Extension e = extensions.get(new ASN1ObjectIdentifier(oid));
        if (e == null) {
            return null;
        }
        try {
            return e.getExtnValue().getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            return null;
        }
    }

    public String toString() {
        return "X509Certificate[subject=" + subject + ", issuer=" + issuer + ", serial="
            + serialNumber + ", valid " + notBefore + " - " + notAfter + "]";
    }
}
