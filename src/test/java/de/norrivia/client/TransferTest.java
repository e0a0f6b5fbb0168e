/*
 * Sends against a ClearingServer started once for the class on a system-chosen local port. Before
 * each test the example is copied into a temp folder, with PATH at TestfallNoAuth.xml and CONNECT
 * at that server. makeSendXML, transferSendXML and readTransferXML therefore share one
 * NorriviaCOALA session. Further tests cover the window's send path, tampered answer headers,
 * transfer errors, the Env server list, and decoding data that encodeFor encrypted.
 */
package de.norrivia.client;

import static org.junit.jupiter.api.Assertions.*;

import clearing.ClearingServer;
import de.norrivia.basis.util.coding.CodingEnv;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.clientlib.NorriviaFactory;
import de.norrivia.util.intern.Norrivia_XMLStruktur;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_THeader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sending against the clearing-server stand-in on localhost. */
public class TransferTest {
	static ClearingServer server;
	static String url;

	@TempDir
	Path dir;
	NorriviaCOALA coala;
	String testfall;

	@BeforeAll
	static void startServer() throws Exception {
		server = new ClearingServer();
		// start(0) lets the system pick the port, and the returned port plus ClearingServer.PATH
		// form the URL every test sends to.
		url = "http://localhost:" + server.start(0) + ClearingServer.PATH;
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@BeforeEach
	void importExample() throws Exception {
		ExampleFiles.copyTo(dir);
		ExampleFiles.setConfig(dir, "PATH", dir.resolve("TestfallNoAuth.xml").toString());
		ExampleFiles.setConfig(dir, "CONNECT", url);
		coala = new NorriviaCOALA();
		coala.setHomeDir(dir + "/");
		testfall = coala.importIni();
	}

	static String code(String xml) throws Exception {
		return NorriviaXMLWorker.tag2tagBetween(NorriviaXMLWorker.tag2tag(xml, "Rueckgabe"), "Code");
	}

	@Test
	void appletSendsAndShowsTheTransferTicket() throws Exception {
		// The window reads coala.config from the working directory, so the files go there with
		// CONNECT set. Validation runs first because it enables the send button.
		Path cwd = ExampleFiles.copyTo(Path.of("").toAbsolutePath());
		ExampleFiles.setConfig(cwd, "CONNECT", url);
		NorriviaFormApplet applet = new NorriviaFormApplet();
		applet.m_validateBtn.doClick();
		applet.m_SendenBtn.doClick();
		String text = applet.m_eAblaufTextArea.getText();
		// Only the text after the decode marker is searched, so THRcCode and the ticket come from
		// the answer rather than from the validation output.
		String answer = text.substring(text.indexOf("---entschlüsseln ----"));
		assertTrue(answer.contains("THRcCode:0") && answer.contains("| Transferticket: TT"), text);
	}

	@Test
	void appletSendsNothingForAVorgangThatNeedsASignature() throws Exception {
		Path cwd = ExampleFiles.copyTo(Path.of("").toAbsolutePath());
		ExampleFiles.setConfig(cwd, "PATH", "Testfall.xml");
		// CONNECT is pointed away from the running server, and the text must show no "senden:"
		// line, so no send is expected for this case.
		ExampleFiles.setConfig(cwd, "CONNECT", "http://localhost:1/Norrivia2/EMS");
		NorriviaFormApplet applet = new NorriviaFormApplet();
		applet.m_validateBtn.doClick();
		applet.m_SendenBtn.doClick();
		String text = applet.m_eAblaufTextArea.getText();
		assertTrue(text.contains("PATH=TestfallNoAuth.xml") && !text.contains("senden:"), text);
	}

	@Test
	void transferAndAnswerThroughTheSession() throws Exception {
		String answer = coala.transferSendXML(coala.makeSendXML(testfall), "", "");
		// The answer must carry code 0 and a Transferticket. Reading it back must return the sent
		// DatenTeil and the plain Datenlieferant.
		assertEquals("0", code(answer), answer);
		assertFalse(new Norrivia_THeader(answer).getTransferticket().isEmpty());

		String read = coala.readTransferXML(answer);
		assertEquals(NorriviaXMLWorker.tag2tagBetween(testfall, "DatenTeil"), NorriviaXMLWorker.tag2tagBetween(read, "DatenTeil"));
		assertEquals("Testfirma, Teststrasse 1, 12345 Teststadt", new Norrivia_THeader(read).getDatenlieferant());
	}

	@Test
	void answerWithoutDatenlieferantStillDecodesTheTransportschluessel() throws Exception {
		String answer = coala.transferSendXML(coala.makeSendXML(testfall), "", "");
		Norrivia_THeader th = new Norrivia_THeader(answer);
		// Moves the coded Datenlieferant into Transportschluessel and empties Datenlieferant.
		// readTransferXML must still decode the Transportschluessel to the plain text.
		th.setTransportschluessel(th.getDatenlieferant());
		th.setDatenlieferant("");
		String read = coala.readTransferXML(Norrivia_XMLStruktur.builtNorriviaXML(th, NorriviaXMLWorker.tag2tag(answer, "DatenTeil")));
		assertEquals("Testfirma, Teststrasse 1, 12345 Teststadt", new Norrivia_THeader(read).getTransportschluessel());
	}

	@Test
	void transportschluesselThatDoesNotDecodeGivesAnErrorCode() throws Exception {
		String answer = coala.transferSendXML(coala.makeSendXML(testfall), "", "");
		Norrivia_THeader th = new Norrivia_THeader(answer);
		// A Transportschluessel that does not decode gives 01010006 in the returned XML rather
		// than an exception.
		th.setTransportschluessel("kein Schluessel");
		String read = coala.readTransferXML(Norrivia_XMLStruktur.builtNorriviaXML(th, NorriviaXMLWorker.tag2tag(answer, "DatenTeil")));
		assertEquals("01010006", code(read), read);
	}

	@Test
	void transferErrors() throws Exception {
		String send = coala.makeSendXML(testfall);
		Norrivia_THeader th = new Norrivia_THeader(send);
		th.setTransferticket("TT1");
		String withTicket = Norrivia_XMLStruktur.builtNorriviaXML(th, NorriviaXMLWorker.tag2tag(send, "DatenTeil"));
		// A send document that already holds a Transferticket is refused by throwing 01005003.
		NorriviaException e = assertThrows(NorriviaException.class, () -> coala.transferSendXML(withTicket));
		assertEquals("01005003", e.getFehlerNr());

		// With a connect URL that cannot be reached, the failure comes back as code 01005001 in
		// the returned XML.
		coala.setConnect("http://localhost:1/Norrivia2/EMS");
		assertEquals("01005001", code(coala.transferSendXML(send)));

		// A new NorriviaCOALA has no session for this document, so reading it gives 01010001.
		assertEquals("01010001", code(new NorriviaCOALA().readTransferXML(send)));
	}

	@Test
	void clientlibServiceUsesTheServerListFromEnv() throws Exception {
		// Only the second URL in the list is the running server, so the code 0 answer must come
		// from it.
		Env.getInstance().setUrl(new String[] {"http://localhost:1/Norrivia2/EMS", url});
		// The request is the prefix from getM_XMLENCODE followed by the Norrivia element cut out
		// of the send XML.
		String request = coala.getM_XMLENCODE() + NorriviaXMLWorker.tag2tag(coala.makeSendXML(testfall), "Norrivia");
		String answer = (String) NorriviaFactory.getNorriviaComImpl().norriviaService(request);
		assertEquals("0", code(answer), answer);
	}

	@Test
	void transportKeyDecodesNutzdatenEncodedForItsCertificate() throws Exception {
		// makeTransportKey yields a CodingEnv whose certificate encodes the data, and whose Base64
		// certificate and key are handed to decodeNorriviaXML_ND.
		CodingEnv env = coala.makeTransportKey("Test", "test@example.org", "74931", "1.0", "Teststadt", "DE");
		String sent = NorriviaXMLWorker.tag2tagBetween(testfall, "Nutzdaten");
		// umlauts come back as they were sent (ISO-8859-1)
		String nutzdaten = sent.replace("Testfirma", "B\u00e4ckerei M\u00fcller, K\u00f6ln");
		String encoded = encodeFor(env.getCertificate(), nutzdaten);
		String crypted = testfall.replace(sent, encoded);

		String decoded = coala.decodeNorriviaXML_ND(crypted, env.getCertB64(), env.getKeyB64());
		assertEquals(nutzdaten, NorriviaXMLWorker.tag2tagBetween(decoded, "Nutzdaten"));

		String block = NorriviaXMLWorker.tag2tag(crypted, "Nutzdatenblock");
		// Doubling the encrypted Nutzdatenblock makes decoding return 01011003.
		assertEquals("01011003", code(coala.decodeNorriviaXML_ND(crypted.replace(block, block + block), env.getCertB64(), env.getKeyB64())));
	}

	/** what the server does for the return data: gzip, PKCS#7 EnvelopedData for the certificate, Base64 */
	public static String encodeFor(X509Certificate cert, String text) throws Exception {
		// The text is gzipped as ISO-8859-1 bytes, enveloped with triple DES for the certificate's
		// key-transport recipient, and Base64-encoded without line breaks.
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write(text.getBytes(StandardCharsets.ISO_8859_1));
		}
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
		byte[] der = gen.generate(new CMSProcessableByteArray(zipped.toByteArray()),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).build()).getEncoded();
		return Base64.getEncoder().encodeToString(der);
	}
}
