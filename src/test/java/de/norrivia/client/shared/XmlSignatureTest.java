/*
 * Tests ofdXmlSign on a soft token that is opened once for the whole class. Each test builds
 * ISO-8859-1 Norrivia XML from the example Testfall.xml, with an empty Sig element placed where
 * the signature belongs. It signs that XML, parses the result with the default namespace removed,
 * and checks which element the ds:Signature landed under. It also checks that the signature
 * validates against the certificate the token put into certs, and that changing Kz81 after signing
 * makes validation fail. XML with no Sig place must be refused with XMLDecodingException.
 */
package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.*;

import de.norrivia.client.ExampleFiles;
import de.norrivia.client.shared.exceptions.XMLDecodingException;
import de.norrivia.util.intern.Norrivia_XMLStruktur;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_THeader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** ofdXmlSign on the soft token, with XML built the way NorriviaSig builds it from example/Testfall.xml. */
class XmlSignatureTest {

	/**
	 * Declares ISO-8859-1, the charset every getBytes and new String in this class uses, so the
	 * parser decodes the bytes as they were encoded.
	 */
	static final String DECL = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";

	@TempDir
	static Path dir;

	/**
	 * Set once in pse() and shared by all three tests.
	 */
	static SecurityDevice token;
	static String testfall;

	@BeforeAll
	static void pse() throws Exception {
		// SoftTokenTest creates the PSE in dir and opens the token from it; later calls
		// authenticate with SoftTokenTest.PIN.
		token = SoftTokenTest.open(SoftTokenTest.pse(dir));
		testfall = ExampleFiles.read(ExampleFiles.EXAMPLE.resolve("Testfall.xml"));
	}

	/** send-Sig: the Nutzdatenblock with an empty Sig in the NutzdatenHeader's SigUser */
	static String nutzdatenblock(boolean withSig) throws Exception {
		Norrivia_NHeader nHeader = new Norrivia_NHeader(testfall);
		// With withSig false the header gets no Sig element, which is the input
		// xmlWithoutSigPlaceIsRefused needs.
		if (withSig) {
			nHeader.setSigUser("<Sig/>");
		}
		String xml = Norrivia_XMLStruktur.builtNorriviaXML(new Norrivia_THeader(testfall),
				Norrivia_XMLStruktur.builtNorriviaDatenTeil(nHeader, testfall));
		// Only the Nutzdatenblock element is kept, with the declaration put in front of it.
		return DECL + NorriviaXMLWorker.tag2tag(xml, "Nutzdatenblock");
	}

	/** parses signed XML as a verifier does: the default namespace stripped as the signer did */
	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		// Without this step the parsed elements would carry a namespace the signer's document
		// lacked, so the digest would not match.
		Util_v5.docRemoveDefaultNs(doc);
		return doc;
	}

	static Element signature(Document doc) {
		// item(0) is the first ds:Signature in document order, or null if there is none.
		return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
	}

	static boolean validates(Document doc, PublicKey key) throws Exception {
		// singletonKeySelector ignores any KeyInfo in the signature and always supplies the given
		// key, so the check is against the token's own certificate.
		DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(key), signature(doc));
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // rsa-sha1
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	static String changeKz81(byte[] signed) {
		String xml = new String(signed, StandardCharsets.ISO_8859_1);
		// Guards that the value to change is really there, so that the later assertFalse proves
		// tampering is detected.
		assertTrue(xml.contains("<Kz81>1000</Kz81>"));
		return xml.replace("<Kz81>1000</Kz81>", "<Kz81>1001</Kz81>");
	}

	@Test
	void nutzdatenSignatureValidatesWithTheTokensCertificate() throws Exception {
		X509Certificate[] certs = new X509Certificate[1];
		// certs is an out-parameter: its first slot holds the signing certificate afterwards.
		byte[] signed = token.ofdXmlSign(nutzdatenblock(true).getBytes(StandardCharsets.ISO_8859_1), SoftTokenTest.PIN, certs);

		Document doc = parse(signed);
		// The chain upward is Signature, Sig, SigUser, NutzdatenHeader, so the signature sits in
		// the Sig that was put into SigUser.
		Element sig = (Element) signature(doc).getParentNode();
		assertEquals("Sig", sig.getTagName());
		assertEquals("NutzdatenHeader", sig.getParentNode().getParentNode().getNodeName());
		assertEquals("CN=Example Issuer", certs[0].getIssuerX500Principal().getName());
		assertTrue(validates(doc, certs[0].getPublicKey()));
		// Kz81 lies inside the signed Nutzdatenblock, so turning 1000 into 1001 must break the
		// digest.
		assertFalse(validates(parse(changeKz81(signed).getBytes(StandardCharsets.ISO_8859_1)), certs[0].getPublicKey()));
	}

	@Test
	void datenTeilSignatureGoesIntoTheTransferHeader() throws Exception {
		// send-Auth: the TransferHeader's SigUser holds the Sig, the DatenTeil as in the input
		Norrivia_THeader tHeader = new Norrivia_THeader(testfall);
		tHeader.setSigUser("<Sig/>");
		String xml = DECL + Norrivia_XMLStruktur.builtNorriviaXML(tHeader, NorriviaXMLWorker.tag2tag(testfall, "DatenTeil"));
		X509Certificate[] certs = new X509Certificate[1];
		// This overload also takes the element name to sign into and an XPath. Here the XPath
		// selects the DatenTeil as the signed content, while the signature goes into the
		// TransferHeader.
		byte[] signed = token.ofdXmlSign(xml.getBytes(StandardCharsets.ISO_8859_1), SoftTokenTest.PIN,
				"Sig", "ancestor-or-self::DatenTeil", certs);

		// The namespace is removed for signing, but the returned bytes must carry it again on the
		// Norrivia root.
		assertTrue(new String(signed, StandardCharsets.ISO_8859_1).contains("<Norrivia xmlns=\"" + SupportedToken.mDefaultNs + "\">"),
				"default namespace put back");
		Document doc = parse(signed);
		// Three steps up from Signature: Sig, SigUser, TransferHeader.
		assertEquals("TransferHeader", signature(doc).getParentNode().getParentNode().getParentNode().getNodeName());
		assertTrue(validates(doc, certs[0].getPublicKey()));
		// Kz81 lies in the DatenTeil the XPath selected, so changing it must fail validation.
		assertFalse(validates(parse(changeKz81(signed).getBytes(StandardCharsets.ISO_8859_1)), certs[0].getPublicKey()));
	}

	@Test
	void xmlWithoutSigPlaceIsRefused() {
		// nutzdatenblock(false) gives a header with no Sig element, leaving the signer nowhere to
		// put the signature.
		assertThrows(XMLDecodingException.class, () -> token.ofdXmlSign(
				nutzdatenblock(false).getBytes(StandardCharsets.ISO_8859_1), SoftTokenTest.PIN, new X509Certificate[1]));
	}
}
