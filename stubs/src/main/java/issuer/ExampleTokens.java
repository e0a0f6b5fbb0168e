// Stand-in for the issuers of hard tokens: makes an example NORRIVIA stick (READERTYPE 1) or an
// example external signature card (READERTYPE 2) on the free SoftHSM2 token of the token folder
// that SOFTHSM2_CONF names. The stick is registered with the stick's own registerNorriviaMember and
// importReply and ExamplePse's reply; the card gets a signing and an encryption key pair made on the
// token, each with a certificate from a throw-away card issuer under the key's CKA_ID.
package issuer;

import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.shared.TokenParamSpec;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes example hard tokens on SoftHSM2. */
public class ExampleTokens {

    public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String CARD_SO_PIN = "87654321";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private ExampleTokens() {
    }

    /** A registered NORRIVIA stick on the first token of the module (a free one). */
    public static void stick(String module, String pin, String name, String memberId) throws Exception {
        SecurityDevice stick = SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERHARDTOKEN);
        try {
            stick.init(new TokenParamSpec(module));
            byte[] registration = stick.registerNorriviaMember("ABCD-EFGH-JKLM", pin, name, memberId);
            stick.importReply(new ExamplePse().reply(registration), pin);
        } finally {
            stick.release();
        }
    }

    /**
     * An external signature card on the first token of the module (a free one), labelled
     * "Signaturkarte": user PIN pin, SO-PIN CARD_SO_PIN, keys and certificates under the IDs SIG01
     * and ENC01. Returns the signing and the encryption certificate.
     */
    public static X509Certificate[] card(String module, String pin, String name) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair issuer = kpg.generateKeyPair();
        Module m = Module.getInstance(module);
        m.initialize(null);
        try {
            Token token = m.getSlotList(true)[0].getToken();
            token.initToken(CARD_SO_PIN.toCharArray(), "Signaturkarte");
            Session so = token.openSession(true, true, null, null);
            so.login(false, CARD_SO_PIN.toCharArray());
            so.initPIN(pin.toCharArray());
            so.closeSession();

            Session user = token.openSession(true, true, null, null);
            user.login(true, pin.toCharArray());
            X509Certificate[] certs = {
                store(user, "SIG01", true, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, name, issuer),
                store(user, "ENC01", false, KeyUsage.keyEncipherment, name, issuer) };
            user.logout();
            user.closeSession();
            return certs;
        } finally {
            m.finalize(null);
        }
    }

    /** A key pair made on the card and its certificate (public), stored under one CKA_ID. */
    private static X509Certificate store(Session session, String id, boolean signing, int keyUsage, String name,
        KeyPair issuer) throws Exception {
        RSAPublicKey pub = new RSAPublicKey();
        pub.getToken().setBooleanValue(Boolean.TRUE);
        pub.getId().setByteArrayValue(id.getBytes());
        pub.getModulusBits().setLongValue(2048L);
        pub.getPublicExponent().setByteArrayValue(new byte[] {1, 0, 1});
        (signing ? pub.getVerify() : pub.getEncrypt()).setBooleanValue(Boolean.TRUE);
        RSAPrivateKey priv = new RSAPrivateKey();
        priv.getToken().setBooleanValue(Boolean.TRUE);
        priv.getPrivate().setBooleanValue(Boolean.TRUE);
        priv.getId().setByteArrayValue(id.getBytes());
        (signing ? priv.getSign() : priv.getDecrypt()).setBooleanValue(Boolean.TRUE);
        session.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN, pub, priv);

        RSAPublicKey template = new RSAPublicKey();
        template.getId().setByteArrayValue(id.getBytes());
        session.findObjectsInit(template);
        RSAPublicKey found = (RSAPublicKey) session.findObjects(1)[0];
        session.findObjectsFinal();
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
            new BigInteger(1, found.getModulus().getByteArrayValue()),
            new BigInteger(1, found.getPublicExponent().getByteArrayValue())));

        X500Name subject = new X500Name("CN=" + name);
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Example Card Issuer"),
            new BigInteger(64, new java.security.SecureRandom()), new Date(System.currentTimeMillis() - DAY),
            new Date(System.currentTimeMillis() + 999 * DAY), subject, key);
        b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        X509CertificateHolder holder = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate()));

        X509PublicKeyCertificate cert = new X509PublicKeyCertificate();
        cert.getToken().setBooleanValue(Boolean.TRUE);
        cert.getPrivate().setBooleanValue(Boolean.FALSE);
        cert.getLabel().setCharArrayValue(id.toCharArray());
        cert.getId().setByteArrayValue(id.getBytes());
        cert.getSubject().setByteArrayValue(subject.getEncoded());
        cert.getValue().setByteArrayValue(holder.getEncoded());
        session.createObject(cert);
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(holder.getEncoded()));
    }

    /** Arguments: stick|card PIN [NAME [MEMBERID]]; the token folder is the one SOFTHSM2_CONF names. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !(args[0].equals("stick") || args[0].equals("card"))) {
            System.err.println("usage: issuer.ExampleTokens stick|card PIN [NAME [MEMBERID]]");
            System.exit(2);
        }
        String name = args.length > 2 ? args[2] : "Mustermann";
        if (args[0].equals("stick")) {
            stick(MODULE, args[1], name, args.length > 3 ? args[3] : "M0000001");
        } else {
            card(MODULE, args[1], name);
        }
        System.out.println(args[0] + " made in the token folder of " + System.getenv("SOFTHSM2_CONF")
            + ", PIN " + args[1]);
    }
}
