// Stand-in for the certificate issuer that answers a soft token's registration: it certifies the
// two requested keys with a throw-away issuer key and answers as importReply reads it. main makes
// an example PSE (a PKCS#12 file) with the soft token's own registerNorriviaMember and importReply.
package issuer;

import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.shared.TokenParamSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/** The issuing side of a registration. */
public class ExamplePse {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final KeyPair issuerKey;
    private final X509Certificate issuerCert;
    private long serial = 1;

    /** A new issuer with its own key and self-signed CA certificate. */
    public ExamplePse() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        issuerKey = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Example Issuer");
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial++),
            new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 999 * DAY),
            name, issuerKey.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        issuerCert = sign(b);
    }

    /**
     * Answers registration data (the PKCS#10 requests followed by the MAC): for each request whose
     * signature verifies, a PKCS#7 SignedData without content or signers whose certificates are the
     * one issued for the requested key (subject and extensions as requested) and the issuer's; the
     * DER encodings one after the other.
     */
    public byte[] reply(byte[] registration) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(registration);
        while (in.available() > 8) {  // the last 8 bytes are the MAC
            PKCS10CertificationRequest req = new PKCS10CertificationRequest(
                new ASN1InputStream(in).readObject().getEncoded(ASN1Encoding.DER));
            if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("request signature does not verify");
            }
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(
                new X500Name(issuerCert.getSubjectX500Principal().getName()), BigInteger.valueOf(serial++),
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 999 * DAY),
                req.getSubject(), req.getSubjectPublicKeyInfo());
            b.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
            for (org.bouncycastle.asn1.pkcs.Attribute a
                     : req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                Extensions requested = Extensions.getInstance(a.getAttrValues().getObjectAt(0));
                for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : requested.getExtensionOIDs()) {
                    b.addExtension(requested.getExtension(oid));
                }
            }
            List<X509Certificate> certs = new ArrayList<>();
            certs.add(sign(b));
            certs.add(issuerCert);
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addCertificates(new org.bouncycastle.cert.jcajce.JcaCertStore(certs));
            // DL, not DER: DER would sort the certificates, and the token takes the first one as its own
            out.write(gen.generate(new CMSAbsentContent()).getEncoded(ASN1Encoding.DL));
        }
        return out.toByteArray();
    }

    private X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate());
        X509CertificateHolder holder = b.build(signer);
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    /**
     * Makes a soft-token PSE: registers with the soft token (new file), answers the requests and
     * imports the reply. Arguments: PKCS#12 file, PIN, optionally name and member id.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: issuer.ExamplePse FILE.p12 PIN [NAME [MEMBERID]]");
            System.exit(2);
        }
        String path = args[0];
        String pin = args[1];
        new File(path).delete();
        SecurityDevice token = SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN);
        token.init(new TokenParamSpec(path));
        byte[] registration = token.registerNorriviaMember("ABCD-EFGH-JKLM", pin,
            args.length > 2 ? args[2] : "Mustermann", args.length > 3 ? args[3] : "M0000001");
        token.importReply(new ExamplePse().reply(registration), pin);
        token.release();
        System.out.println(new File(path).getAbsolutePath() + " written, PIN " + pin);
    }
}
