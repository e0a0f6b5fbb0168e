/*
 * Tests NorriviaCOALA without a server or a signature. Before each test the example files are
 * copied into a fresh temp folder, PATH is pointed at TestfallNoAuth.xml, and the file is
 * imported. The tests cover an import error, the three makeNorriviaXML overloads,
 * validateNorriviaXML return codes, and makeSendXML output decoded back by readTransferXML in the
 * same session.
 */
package de.norrivia.client;

import static org.junit.jupiter.api.Assertions.*;

import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_ReturnCode;
import de.norrivia.util.xml.Norrivia_THeader;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NorriviaCOALATest {
	@TempDir
	Path dir;
	NorriviaCOALA coala;
	String testfall;

	@BeforeEach
	void importExample() throws Exception {
		ExampleFiles.copyTo(dir);
		ExampleFiles.setConfig(dir, "PATH", dir.resolve("TestfallNoAuth.xml").toString());
		coala = new NorriviaCOALA();
		coala.setHomeDir(dir + "/");
		testfall = coala.importIni();
	}

	/**
	 * Cuts the first element with the given header name from offset 0 and reads its Rueckgabecode
	 * through Norrivia_ReturnCode.
	 */
	static String code(String xml, String header) throws Exception {
		return new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(xml, header, 0)).getRueckgabecode();
	}

	@Test
	void importWithoutPathGives01001004() throws Exception {
		// With PATH emptied, importIni throws 01001004 and also writes that code back into
		// coala.config as Status.
		ExampleFiles.setConfig(dir, "PATH", "");
		NorriviaException e = assertThrows(NorriviaException.class, () -> coala.importIni());
		assertEquals("01001004", e.getFehlerNr());
		assertTrue(ExampleFiles.read(dir.resolve("coala.config")).contains("Status=01001004"));
	}

	@Test
	void makeNorriviaXMLInEachForm() throws Exception {
		String datenTeil = NorriviaXMLWorker.tag2tag(testfall, "DatenTeil");
		String nutzdaten = NorriviaXMLWorker.tag2tag(testfall, "Nutzdaten", 0);
		Norrivia_THeader th = new Norrivia_THeader(testfall);

		// The three overloads are built from the XML plus a parsed TransferHeader, from separate
		// fields (the Testmerker passed with spaces comes out trimmed), and from parsed headers
		// plus the Nutzdaten element. All must give the same document start.
		String[] built = {
			coala.makeNorriviaXML(testfall, th),
			coala.makeNorriviaXML(testfall, "NorriviaAnmeldung", "UStVA", "send-NoSig", " 700000004 ", "74931", "Testfirma", ""),
			coala.makeNorriviaXML(th, new Norrivia_NHeader(testfall), nutzdaten),
		};
		for (String xml : built) {
			assertTrue(xml.startsWith("<Norrivia xmlns=\"http://www.norrivia.de/2002/XMLSchema\"><TransferHeader version=\"7\"><Verfahren>NorriviaAnmeldung</Verfahren>"), xml);
			assertTrue(xml.contains("<Testmerker>700000004</Testmerker>"), xml);
			assertTrue(xml.contains(nutzdaten), xml);
			// Each built document must pass validation with code 0 in its TransferHeader.
			assertEquals("0", code(coala.validateNorriviaXML(xml), "TransferHeader"), xml);
		}

		// Two DatenTeil elements in the input make makeNorriviaXML throw 01006002 rather than
		// return a code.
		NorriviaException twoDatenTeile = assertThrows(NorriviaException.class, () ->
				coala.makeNorriviaXML(datenTeil + datenTeil, "V", "D", "send-NoSig", "", "1", "L", ""));
		assertEquals("01006002", twoDatenTeile.getFehlerNr());
	}

	@Test
	void validationCodesForStructureErrors() throws Exception {
		String datenTeil = NorriviaXMLWorker.tag2tag(testfall, "DatenTeil");
		assertEquals("0", code(coala.validateNorriviaXML(testfall), "TransferHeader"));
		// A missing HerstellerID and a missing NutzdatenTicket both give 01007002. A doubled
		// DatenTeil gives 01007007, and a bare DatenTeil without the enclosing document gives
		// 08001001.
		assertEquals("01007002", code(coala.validateNorriviaXML(testfall.replace("<HerstellerID>74931</HerstellerID>", "")), "TransferHeader"));
		assertEquals("01007002", code(coala.validateNorriviaXML(testfall.replace("<NutzdatenTicket>1</NutzdatenTicket>", "")), "TransferHeader"));
		assertEquals("01007007", code(coala.validateNorriviaXML(testfall.replace(datenTeil, datenTeil + datenTeil)), "TransferHeader"));
		assertEquals("08001001", code(coala.validateNorriviaXML(datenTeil), "TransferHeader"));
	}

	@Test
	void makeSendXMLEncodesWhatTheSessionDecodes() throws Exception {
		String send = coala.makeSendXML(testfall);
		Norrivia_THeader th = new Norrivia_THeader(send);
		assertEquals("GZIP", th.getKompression());
		assertEquals("PKCS#7v1.5", th.getVerschluesselung());
		String encoded = NorriviaXMLWorker.tag2tagBetween(send, "DatenTeil");
		// Datengroesse must equal the character count of the encoded DatenTeil content.
		assertEquals(String.valueOf(encoded.length()), th.getDatengroesse());
		assertFalse(encoded.contains("Nutzdaten"));
		// The Datenlieferant is coded in the send XML, and only readTransferXML restores the plain
		// text.
		assertNotEquals("Testfirma, Teststrasse 1, 12345 Teststadt", th.getDatenlieferant());

		String back = coala.readTransferXML(send);
		assertEquals(NorriviaXMLWorker.tag2tagBetween(testfall, "DatenTeil"), NorriviaXMLWorker.tag2tagBetween(back, "DatenTeil"));
		assertEquals("Testfirma, Teststrasse 1, 12345 Teststadt", new Norrivia_THeader(back).getDatenlieferant());
	}
}
