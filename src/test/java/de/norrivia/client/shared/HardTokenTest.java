/*
 * Takes a SoftHSM stick through its life in a fixed order: registration on an empty token, import
 * of the issuer's reply, then signing, decryption and a PIN change on the stick opened again. The
 * first test fills the static keys and the opened stick that the later tests use, so they depend
 * on it. The PIN change runs last because the earlier tests sign and decrypt with the first PIN.
 * The token folder is emptied once before the class, and the stick is released after all tests if
 * it was opened.
 */
package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.*;

import de.norrivia.client.shared.exceptions.PinIncorrectException;

import issuer.ExamplePse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The NORRIVIA stick (READERTYPE 1) on a fresh SoftHSM token: registration on the new stick,
 * import of the issuer's reply, then signing, decryption and PIN change with the stick opened
 * again, as the program opens it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HardTokenTest {

    /**
     * Key for the MAC appended to the registration.
     */
    static final String JOIN_CODE = "ABCD-EFGH-JKLM";
    static final String PIN = "123456";
    static final String NEW_PIN = "654321";
    static final byte[] DATA = "<Nutzdaten>Testfall</Nutzdaten>".getBytes(StandardCharsets.ISO_8859_1);

    static PublicKey signKey;
    static PublicKey encrKey;
    static SecurityDevice stick;

    @BeforeAll
    static void freshToken() throws Exception {
        SoftHsmFolder.makeEmpty();
    }

    @AfterAll
    static void releaseStick() throws Exception {
        // Still null when the first test failed before opening the stick.
        if (stick != null) {
            stick.release();
        }
    }

    /**
     * Opens a stick that is already set up, unlike createSecurityDevice, which sets one up.
     */
    static SecurityDevice openStick() throws Exception {
        SecurityDevice device = SecurityDeviceFactory.openSecurityDevice(SecurityDeviceFactory.ELSTERHARDTOKEN);
        device.init(new TokenParamSpec(SoftHsmFolder.MODULE));
        return device;
    }

    @Test
    @Order(1)
    void registersOnNewStickAndImportsReply() throws Exception {
        SecurityDevice created = SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERHARDTOKEN);
        byte[] registration;
        try {
            created.init(new TokenParamSpec(SoftHsmFolder.MODULE));
            registration = created.registerNorriviaMember(JOIN_CODE, PIN, "Mustermann", "M0000001");
            created.importReply(new ExamplePse().reply(registration), PIN);
        } finally {
            // Released in finally so the module is not left initialised when the stick is opened
            // again below.
            created.release();
        }

        // two PKCS#10 requests made on the stick, then the MAC over them
        ByteArrayInputStream in = new ByteArrayInputStream(registration);
        List<PKCS10CertificationRequest> requests = new ArrayList<>();
        // Each new ASN1InputStream over the shared stream reads one DER object and leaves the
        // stream at the start of the next.
        for (int i = 0; i < 2; i++) {
            requests.add(new PKCS10CertificationRequest(new ASN1InputStream(in).readObject().getEncoded()));
        }
        // Whatever follows the two requests is the MAC.
        byte[] mac = in.readAllBytes();
        // The requests are the leading bytes: with N bytes of MAC, they are the first length minus
        // N bytes.
        byte[] requestBytes = Arrays.copyOf(registration, registration.length - mac.length);
        // generateMac over the requests with the join code must give exactly the trailing bytes.
        assertArrayEquals(GenericSecurityDevice.generateMac(requestBytes, JOIN_CODE), mac);
        assertEquals("CN=Mustermann", requests.get(0).getSubject().toString());
        // Request 0 carries the signing key and request 1 the encryption key, and the later tests
        // check against both.
        signKey = new JcaPKCS10CertificationRequest(requests.get(0)).getPublicKey();
        encrKey = new JcaPKCS10CertificationRequest(requests.get(1)).getPublicKey();
        assertNotEquals(signKey, encrKey);

        // opened again, the stick holds the issued encryption certificate
        stick = openStick();
        X509Certificate encrCert = certificate(stick.getEncrCert(PIN));
        // The issued certificate must certify the key of the second request.
        assertEquals(encrKey, encrCert.getPublicKey());
        assertEquals("CN=Example Issuer", encrCert.getIssuerX500Principal().getName());
    }

    @Test
    @Order(2)
    void pkcs7SignatureVerifiesWithSignCertificate() throws Exception {
        CMSSignedData signed = new CMSSignedData(stick.pkcs7Sign(DATA, PIN));
        assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID())
            .iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // The signer's certificate holds the key of the first request.
        assertEquals(signKey, certificate(cert.getEncoded()).getPublicKey());
    }

    @Test
    @Order(3)
    void decryptsDataEnvelopedForEncryptionCertificate() throws Exception {
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        // The recipient is the stick's encryption certificate, so decryption needs its private
        // key.
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate(stick.getEncrCert(PIN))));
        byte[] enveloped = gen.generate(new CMSProcessableByteArray(DATA),
            new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).build()).getEncoded();
        assertArrayEquals(DATA, stick.decrypt(enveloped, PIN));
    }

    @Test
    @Order(4)
    void changedPinReplacesOldAndWrongPinIsRefused() throws Exception {
        // A wrong current PIN is refused before anything changes, so the next line still works
        // with PIN.
        assertThrows(PinIncorrectException.class, () -> stick.changePin("000000", NEW_PIN));
        stick.changePin(PIN, NEW_PIN);
        // After the change, the old PIN no longer signs.
        assertThrows(PinIncorrectException.class, () -> stick.pkcs7Sign(DATA, PIN));
        assertNotNull(stick.pkcs7Sign(DATA, NEW_PIN));
    }

    /**
     * Parses DER bytes into an X509Certificate; HardTokenSigTest uses it too.
     */
    static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));
    }
}
