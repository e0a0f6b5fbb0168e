/*
 * Runs NorriviaCOALASig's stick paths on a SoftHSM token created once for the class. It covers an
 * XML signature over the case's Nutzdaten and an encryption round trip through the transport key.
 * Setup empties the token folder, creates the stick with the PIN and reads Testfall.xml once. The
 * tests share one NorriviaCOALASig, and after all tests the module is opened and released once
 * more.
 */
package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.*;

import de.norrivia.client.ExampleFiles;
import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.NorriviaCOALASig;
import de.norrivia.client.PreparedSigDevice;
import de.norrivia.client.TransferTest;
import de.norrivia.client.signature.PreparedSigDeviceFactory;
import de.norrivia.util.xml.NorriviaXMLWorker;

import issuer.ExampleTokens;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** NorriviaCOALASig with the NORRIVIA stick (device id 1) made on a fresh SoftHSM token. */
class HardTokenSigTest {

	static final String PIN = "123456";
	static NorriviaCOALASig coalaSig;
	static String testfall;

	@BeforeAll
	static void stick() throws Exception {
		SoftHsmFolder.makeEmpty();
		ExampleTokens.stick(SoftHsmFolder.MODULE, PIN, "Mustermann", "M0000001");
		testfall = ExampleFiles.read(ExampleFiles.EXAMPLE.resolve("Testfall.xml"));
		coalaSig = new NorriviaCOALASig(new NorriviaCOALA());
	}

	/** leaves the module finalised for the next token tests, whatever a test left open */
	@AfterAll
	static void finalizeModule() throws Exception {
		SecurityDevice device = SecurityDeviceFactory.openSecurityDevice(SecurityDeviceFactory.ELSTERHARDTOKEN);
		try {
			// Init, then release in finally, so release runs even if init throws.
			device.init(new TokenParamSpec(SoftHsmFolder.MODULE));
		} finally {
			device.release();
		}
	}

	@Test
	void nutzdatenSignatureOnTheStickValidates() throws Exception {
		PreparedSigDevice device = PreparedSigDeviceFactory.createPreparedSigDevice();
		device.initToken(NorriviaCOALASig.ELSTERHARDTOKEN_ID, SoftHsmFolder.MODULE);
		coalaSig.prepareNorriviaXMLSig(device);
		// A positive value means the device asks for a PIN before signing.
		assertTrue(device.needsPin() > 0);
		String signed = coalaSig.makeNorriviaXmlSign(
				testfall.replace("<Vorgang>send-Auth</Vorgang>", "<Vorgang>send-Sig</Vorgang>"), PIN, device);
		// Freed before the checks, so a failed assertion leaves no token resources held.
		device.freeTokenResources();

		// Expects return code 0 inside Rueckgabe; the whole reply serves as the failure message.
		assertEquals("0", NorriviaXMLWorker.tag2tagBetween(NorriviaXMLWorker.tag2tag(signed, "Rueckgabe"), "Code"), signed);
		Document doc = XmlSignatureTest.parse(signed.getBytes(StandardCharsets.ISO_8859_1));
		// The first X509Certificate element in the signature namespace holds the signer's
		// certificate in Base64, and the MIME decoder accepts line breaks in it.
		String certB64 = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
		X509Certificate signCert = HardTokenTest.certificate(Base64.getMimeDecoder().decode(certB64));
		assertEquals("CN=Mustermann", signCert.getSubjectX500Principal().getName());
		assertTrue(XmlSignatureTest.validates(doc, signCert.getPublicKey()));
	}

	@Test
	void transportKeyThenDecodeWithTheStickOpenedTwice() throws Exception {
		// neither call releases the stick, so the second opens the module while it is initialised
		String transportKey = coalaSig.getTransportKeyFromCert(NorriviaCOALASig.ELSTERHARDTOKEN_ID, SoftHsmFolder.MODULE, PIN);
		X509Certificate encrCert = HardTokenTest.certificate(Base64.getMimeDecoder().decode(transportKey));

		String nutzdaten = NorriviaXMLWorker.tag2tagBetween(testfall, "Nutzdaten");
		// Only the Nutzdaten content is replaced by its encryption for the stick's certificate;
		// the rest of the case stays as it is.
		String crypted = testfall.replace(nutzdaten, TransferTest.encodeFor(encrCert, nutzdaten));
		String decoded = coalaSig.decodeWithCertificate(crypted, NorriviaCOALASig.ELSTERHARDTOKEN_ID, SoftHsmFolder.MODULE, PIN);
		// The round trip holds when decoding gives back the original Nutzdaten.
		assertEquals(nutzdaten, NorriviaXMLWorker.tag2tagBetween(decoded, "Nutzdaten"), decoded);
	}
}
