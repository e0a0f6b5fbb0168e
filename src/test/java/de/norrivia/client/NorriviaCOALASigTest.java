/*
 * Exercises NorriviaCOALASig against the PKCS#12 soft PSE copied from example/. Each test prepares
 * a device, signs or authenticates, and then frees the token resources. One static NorriviaCOALA,
 * set up once in the temp folder, imports Testfall.xml. Its makeSendXML session is also what
 * makeNorriviaXmlAuth needs to code the SigUser. Results are judged by the Code inside Rueckgabe,
 * by JDK XML-signature validation against the PSE's signing certificate, and by the DatenTeil,
 * which the error cases here expect to be emptied.
 */
package de.norrivia.client;

import static org.junit.jupiter.api.Assertions.*;

import de.norrivia.client.signature.PreparedSigDeviceFactory;
import de.norrivia.util.intern.InvalidCallException;
import de.norrivia.util.intern.NorriviaCoalaSigIntern;
import de.norrivia.util.intern.Norrivia_XMLStruktur;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_THeader;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The signature API as the Sig window joins it: a PreparedSigDevice on the soft PSE, initToken,
 * prepareNorriviaXMLSig, needsPin, then makeNorriviaXmlSign (send-Sig) or makeSendXML and
 * makeNorriviaXmlAuth (send-Auth), then freeTokenResources.
 */
class NorriviaCOALASigTest {

	/**
	 * PIN opens both the PKCS#12 file in certificate() and the token in the sign calls. WRONG_PIN
	 * is used only to provoke the PIN error codes.
	 */
	static final String PIN = "123456";
	static final String WRONG_PIN = "000000";

	@TempDir
	static Path dir;
	static String p12;
	static NorriviaCOALA coala;
	static NorriviaCOALASig coalaSig;
	/** example/Testfall.xml: Vorgang send-Auth */
	static String testfall;

	/**
	 * coala.config is edited before setHomeDir and importIni, so the import reads the PATH that
	 * points at the copied Testfall.xml. The PSE is copied next to it so its path can be passed to
	 * initToken.
	 */
	@BeforeAll
	static void example() throws Exception {
		ExampleFiles.copyTo(dir);
		ExampleFiles.setConfig(dir, "PATH", dir.resolve("Testfall.xml").toString());
		p12 = Files.copy(ExampleFiles.EXAMPLE.resolve("example.p12"), dir.resolve("example.p12")).toString();
		coala = new NorriviaCOALA();
		coala.setHomeDir(dir + "/");
		testfall = coala.importIni();
		// coalaSig wraps the same coala, so later makeSendXML calls on coala share the session
		// that the auth tests rely on.
		coalaSig = new NorriviaCOALASig(coala);
	}

	/**
	 * Turns the imported send-Auth case into send-Sig. The replace needs the element text exactly
	 * as written, otherwise the case stays send-Auth.
	 */
	static String sendSig() {
		return testfall.replace("<Vorgang>send-Auth</Vorgang>", "<Vorgang>send-Sig</Vorgang>");
	}

	/** initToken on the soft PSE and prepareNorriviaXMLSig, as the window does before signing */
	static PreparedSigDevice preparedDevice() throws Exception {
		PreparedSigDevice device = PreparedSigDeviceFactory.createPreparedSigDevice();
		device.initToken(NorriviaCOALASig.ELSTERSOFTTOKEN_ID, p12);
		device = coalaSig.prepareNorriviaXMLSig(device);
		// Preparation reports its status as XML in getReadySignedXml; code "0" is what every
		// successful step here returns, and needsPin above zero shows the soft PSE asks for a PIN.
		assertEquals("0", code(device.getReadySignedXml()));
		assertTrue(device.needsPin() > 0);
		return device;
	}

	static String code(String xml) throws Exception {
		// Takes the first Rueckgabe element and returns the text of its Code without the tags.
		return NorriviaXMLWorker.tag2tagBetween(NorriviaXMLWorker.tag2tag(xml, "Rueckgabe"), "Code");
	}

	/** the PSE's certificates, read from the PKCS#12 file with the JDK */
	static X509Certificate certificate(boolean encryption) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, PIN.toCharArray());
		}
		for (String alias : Collections.list(ks.aliases())) {
			X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
			// Returns the first certificate whose keyUsage bit 2 (keyEncipherment) equals the
			// flag: true gives the encryption certificate, false the signing one. Certificates
			// without keyUsage are skipped.
			if (cert != null && cert.getKeyUsage() != null && cert.getKeyUsage()[2] == encryption) { // keyEncipherment
				return cert;
			}
		}
		throw new AssertionError("no " + (encryption ? "encryption" : "signing") + " certificate in " + p12);
	}

	/** validates the first XML signature in xml with the key given, parsed as the signer parsed it: no default namespace */
	static boolean validates(String xml, X509Certificate cert) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Only the first default xmlns attribute is removed, so the elements parse without a
		// namespace and canonicalize as they did when signed.
		String noDefaultNs = xml.replaceFirst(" xmlns=\"[^\"]*\"", "");
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(noDefaultNs.getBytes(StandardCharsets.ISO_8859_1)));
		Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertNotNull(signature, "no signature in " + xml);
		DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signature);
		// Secure validation is switched off so the RSA-SHA1 signature is checked instead of
		// refused.
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // rsa-sha1
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	@Test
	void sendSigNutzdatenSignatureValidates() throws Exception {
		PreparedSigDevice device = preparedDevice();
		String signed = coalaSig.makeNorriviaXmlSign(sendSig(), PIN, device);
		device.freeTokenResources();

		assertEquals("0", code(signed), signed);
		String nHeader = NorriviaXMLWorker.tag2tag(signed, "NutzdatenHeader");
		// The signature of a send-Sig case is placed inside the NutzdatenHeader.
		assertTrue(nHeader.contains("SignatureValue"), signed);
		assertTrue(validates(signed, certificate(false)));
		// Changing one Kz81 value must break validation, which shows the Nutzdaten value is
		// covered by the signature.
		assertFalse(validates(signed.replace("<Kz81>1000</Kz81>", "<Kz81>1001</Kz81>"), certificate(false)));
	}

	@Test
	void severalNutzdatenblocksAreRefusedForTheNutzdatenSignatureOnly() throws Exception {
		String block = NorriviaXMLWorker.tag2tag(testfall, "Nutzdatenblock");
		// Duplicates the Nutzdatenblock with Kz81 changed to 2000. Signing that as send-Sig is
		// refused with 10004002 and an empty DatenTeil, while send-Auth over the same blocks still
		// returns 0.
		String twoBlocks = testfall.replace(block, block + block.replace("<Kz81>1000</Kz81>", "<Kz81>2000</Kz81>"));
		PreparedSigDevice device = preparedDevice();
		String signed = coalaSig.makeNorriviaXmlSign(twoBlocks.replace("send-Auth", "send-Sig"), PIN, device);
		String authed = coalaSig.makeNorriviaXmlAuth(coala.makeSendXML(twoBlocks), PIN, device);
		device.freeTokenResources();

		assertEquals("10004002", code(signed), signed);
		assertEquals("<DatenTeil></DatenTeil>", NorriviaXMLWorker.tag2tag(signed, "DatenTeil"));
		assertEquals("0", code(authed), authed);
	}

	@Test
	void authenticationKeepsEveryNutzdatenblockOfTheSignedDatenTeil() throws Exception {
		String block = NorriviaXMLWorker.tag2tag(testfall, "Nutzdatenblock");
		String twoBlocks = testfall.replace(block, block + block.replace("<Kz81>1000</Kz81>", "<Kz81>2000</Kz81>"));
		// Only the side effect is wanted: the call sets up the session used to code the SigUser.
		// The plain twoBlocks is authenticated, and both of its blocks must survive in the
		// DatenTeil.
		coala.makeSendXML(twoBlocks); // the session that codes the SigUser
		PreparedSigDevice device = preparedDevice();
		String authed = coalaSig.makeNorriviaXmlAuth(twoBlocks, PIN, device);
		device.freeTokenResources();

		assertEquals("0", code(authed), authed);
		assertEquals(NorriviaXMLWorker.tag2tag(twoBlocks, "DatenTeil"), NorriviaXMLWorker.tag2tag(authed, "DatenTeil"));
	}

	@Test
	void sigUserCodingErrorIsReportedInTheHeader() throws Exception {
		// a NorriviaCOALA without the session of makeSendXML has no key to code the SigUser with
		NorriviaCOALASig otherSession = new NorriviaCOALASig(new NorriviaCOALA());
		// The fresh NorriviaCOALA shares no session with coala, so coding the SigUser yields
		// 01009001 even though the XML came from coala.makeSendXML.
		PreparedSigDevice device = preparedDevice();
		String authed = otherSession.makeNorriviaXmlAuth(coala.makeSendXML(testfall), PIN, device);
		device.freeTokenResources();

		assertEquals("01009001", code(authed), authed);
		assertEquals("<DatenTeil></DatenTeil>", NorriviaXMLWorker.tag2tag(authed, "DatenTeil"));
	}

	@Test
	void aFailedSignatureAfterASuccessfulOneOnTheSameDeviceGivesItsOwnCode() throws Exception {
		PreparedSigDevice device = preparedDevice();
		String signed = coalaSig.makeNorriviaXmlSign(sendSig(), PIN, device);
		// testfall is still send-Auth, so this second call on the same device returns its own
		// refusal code, 10005001, not the 0 of the call before.
		String refused = coalaSig.makeNorriviaXmlSign(testfall, PIN, device); // send-Auth
		device.freeTokenResources();

		assertEquals("0", code(signed), signed);
		assertEquals("10005001", code(refused), refused);
	}

	@Test
	void sendAuthCodesTheSigUserOverTheSignedDatenTeil() throws Exception {
		String encrypted = coala.makeSendXML(testfall);
		PreparedSigDevice device = preparedDevice();
		// Covers both overloads, without and with the two name strings. Each must give code 0, a
		// non-empty SigUser without markup, and the DatenTeil unchanged.
		String[] authed = {coalaSig.makeNorriviaXmlAuth(encrypted, PIN, device),
				coalaSig.makeNorriviaXmlAuth(encrypted, PIN, device, "Mustermann", "Erika")};
		device.freeTokenResources();

		for (String auth : authed) {
			assertEquals("0", code(auth), auth);
			String sigUser = new Norrivia_THeader(auth).getSigUser();
			assertFalse(sigUser.isEmpty() || sigUser.contains("<"), sigUser);
			assertEquals(NorriviaXMLWorker.tag2tag(encrypted, "DatenTeil"), NorriviaXMLWorker.tag2tag(auth, "DatenTeil"));

			// the session decodes the coded SigUser back to the Sig, which signs the DatenTeil as sent
			String datenTeil = NorriviaXMLWorker.tag2tagBetween(auth, "DatenTeil");
			// Putting the coded SigUser in place of the DatenTeil content lets readTransferXML
			// decode it in the same session. The result must be a Sig element holding a
			// SignatureValue.
			String sig = NorriviaXMLWorker.tag2tagBetween(coala.readTransferXML(auth.replace(datenTeil, sigUser)), "DatenTeil");
			assertTrue(sig.startsWith("<Sig>") && sig.contains("SignatureValue"), sig);
			// Swapping the decoded Sig back in for the coded SigUser must give a document whose
			// signature validates with the signing certificate.
			assertTrue(validates(auth.replace(sigUser, sig), certificate(false)));
		}
	}

	@Test
	void wrongPinGivesThePinErrorCodeInTheHeader() throws Exception {
		PreparedSigDevice device = preparedDevice();
		String signed = coalaSig.makeNorriviaXmlSign(sendSig(), WRONG_PIN, device);
		String authed = coalaSig.makeNorriviaXmlAuth(coala.makeSendXML(testfall), WRONG_PIN, device);
		device.freeTokenResources();

		for (String xml : new String[] {signed, authed}) {
			// A wrong PIN gives the same code and an empty DatenTeil for signing and for
			// authentication.
			assertEquals("10006001", code(xml), xml);
			assertEquals("<DatenTeil></DatenTeil>", NorriviaXMLWorker.tag2tag(xml, "DatenTeil"));
		}
	}

	@Test
	void transportKeyCertificateDecodesNutzdatenEncryptedForIt() throws Exception {
		String transportKey = coalaSig.getTransportKeyFromCert(NorriviaCOALASig.ELSTERSOFTTOKEN_ID, p12, PIN);
		X509Certificate encrCert = certificate(true);
		// The transport key must be the Base64 DER form of the encryption certificate. Whitespace
		// is removed first, so line breaks in the returned key do not matter.
		assertEquals(Base64.getEncoder().encodeToString(encrCert.getEncoded()), transportKey.replaceAll("\\s", ""));

		String sent = NorriviaXMLWorker.tag2tagBetween(testfall, "Nutzdaten");
		// umlauts come back as they were sent (ISO-8859-1)
		String nutzdaten = sent.replace("Testfirma", "Gr\u00fc\u00dfe aus K\u00f6ln");
		// The Nutzdaten are encrypted for the encryption certificate as TransferTest.encodeFor
		// does, then decoded with the PSE's private key and compared with the text sent.
		String crypted = testfall.replace(sent, TransferTest.encodeFor(encrCert, nutzdaten));
		String decoded = coalaSig.decodeWithCertificate(crypted, NorriviaCOALASig.ELSTERSOFTTOKEN_ID, p12, PIN);
		assertEquals(nutzdaten, NorriviaXMLWorker.tag2tagBetween(decoded, "Nutzdaten"), decoded);

		String wrongPin = coalaSig.decodeWithCertificate(crypted, NorriviaCOALASig.ELSTERSOFTTOKEN_ID, p12, WRONG_PIN);
		// With the wrong PIN, decodeWithCertificate returns code 01011001 in the XML instead of
		// throwing.
		assertEquals("01011001", code(wrongPin), wrongPin);
		assertEquals("<DatenTeil></DatenTeil>", NorriviaXMLWorker.tag2tag(wrongPin, "DatenTeil"));
	}

	@Test
	void internSignsThroughAHandleUntilItIsFreed() throws Exception {
		NorriviaCoalaSigIntern intern = new NorriviaCoalaSigIntern(coala);
		// The intern API keeps the device behind an int handle. prepareNorriviaXMLSig returns the
		// handle, needsPin and makeNorriviaXmlSign take it, and freeTokenResources releases it.
		int handle = intern.prepareNorriviaXMLSig(NorriviaCOALASig.ELSTERSOFTTOKEN_ID, p12);
		assertTrue(intern.needsPin(handle) > 0);
		String signed = intern.makeNorriviaXmlSign(sendSig(), PIN, handle);
		assertEquals("0", code(signed), signed);
		intern.freeTokenResources(handle);

		// Once freed, the handle is refused with an InvalidCallException carrying 0001001 instead
		// of a return code in the XML.
		InvalidCallException freed = assertThrows(InvalidCallException.class, () -> intern.makeNorriviaXmlSign(sendSig(), PIN, handle));
		assertEquals("0001001", freed.getFehlerNr());
	}
}
