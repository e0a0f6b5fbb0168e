/*
 * Opens a SoftHSM token as an external card and checks that signing, XML signing and decryption
 * each use the right key. ExampleTokens fills the token with a signing and an encryption key pair
 * and their issued certificates. Setup empties the token folder, creates the token, keeps both
 * certificates for comparison and opens the device once. All tests share that device, and it is
 * released after the last one.
 */
package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.*;

import de.norrivia.client.ExampleFiles;

import issuer.ExampleTokens;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An external signature card (READERTYPE 2): a SoftHSM token that holds a signing key and an
 * encryption key, each with its certificate from a card issuer, as such a card comes: init finds
 * them by their certificates' key usage.
 */
class ExternalTokenTest {

    static final String PIN = "246810";
    static final byte[] DATA = "<Nutzdaten>Testfall</Nutzdaten>".getBytes(StandardCharsets.ISO_8859_1);

    static X509Certificate signCert;
    static X509Certificate encrCert;
    static SecurityDevice card;

    @BeforeAll
    static void issuedCard() throws Exception {
        SoftHsmFolder.makeEmpty();
        // Index 0 is the signing certificate and index 1 the encryption certificate.
        X509Certificate[] certs = ExampleTokens.card(SoftHsmFolder.MODULE, PIN, "Erika Musterfrau");
        signCert = certs[0];
        encrCert = certs[1];
        card = SecurityDeviceFactory.openSecurityDevice(SecurityDeviceFactory.EXTERNHARDTOKEN);
        // Init gets only the module path, so it must find the keys itself.
        card.init(new TokenParamSpec(SoftHsmFolder.MODULE));
    }

    @AfterAll
    static void releaseCard() throws Exception {
        if (card != null) {
            card.release();
        }
    }

    @Test
    void findsKeysAndSignsWithSignatureCertificate() throws Exception {
        // The signed data carries its content, so the content can be compared with DATA.
        CMSSignedData signed = new CMSSignedData(card.pkcs7Sign(DATA, PIN));
        assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        // The certificate is looked up by the signer's identifier among the certificates the
        // signature carries.
        X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID())
            .iterator().next();
        // Byte equality with the issued signing certificate shows that the encryption key was not
        // picked.
        assertArrayEquals(signCert.getEncoded(), cert.getEncoded());
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
    }

    @Test
    void xmlSignatureValidatesWithSignatureCertificate() throws Exception {
        // Loaded here when XmlSignatureTest has not filled its shared field, so this test does not
        // depend on which class runs first.
        if (XmlSignatureTest.testfall == null) {
            XmlSignatureTest.testfall = ExampleFiles.read(ExampleFiles.EXAMPLE.resolve("Testfall.xml"));
        }
        // ofdXmlSign puts the certificate it signed with into this one-slot array.
        X509Certificate[] certs = new X509Certificate[1];
        byte[] signed = card.ofdXmlSign(
            XmlSignatureTest.nutzdatenblock(true).getBytes(StandardCharsets.ISO_8859_1), PIN, certs);
        assertEquals(signCert, certs[0]);
        assertTrue(XmlSignatureTest.validates(XmlSignatureTest.parse(signed), signCert.getPublicKey()));
    }

    @Test
    void decryptsDataEnvelopedForEncryptionCertificate() throws Exception {
        // getEncrCert returns the DER bytes of the certificate that init chose for encryption.
        assertArrayEquals(encrCert.getEncoded(), card.getEncrCert(PIN));
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        // Key transport to the encryption certificate, with Triple-DES CBC for the content, so
        // only the card's encryption key can open it.
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(encrCert));
        byte[] enveloped = gen.generate(new CMSProcessableByteArray(DATA),
            new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).build()).getEncoded();
        assertArrayEquals(DATA, card.decrypt(enveloped, PIN));
    }
}
