/*
 * Tests NorriviaXMLWorker. cutDTDSchema removes the namespace and schemaLocation attributes from
 * the root start tag but keeps inner elements' attributes, and it refuses a DOCTYPE with no
 * closing bracket. tag2tag refuses an element written as an empty tag with no end tag.
 */
package de.norrivia.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import de.norrivia.client.util.NorriviaException;

class NorriviaXMLWorkerTest {

	@Test
	void cutDTDSchemaCutsOnlyTheRootStartTag() throws Exception {
		String xml = "<R xmlns:xsi=\"u\" xsi:schemaLocation=\"s\"><A Action=\"a\">x</A></R>";
		assertEquals("<R><A Action=\"a\">x</A></R>", NorriviaXMLWorker.cutDTDSchema(xml));
	}

	@Test
	void cutDTDSchemaRefusesAnUnclosedDoctype() {
		assertThrows(NorriviaException.class, () -> NorriviaXMLWorker.cutDTDSchema("<?xml version=\"1.0\"?><!DOCTYPE R"));
	}

	@Test
	void tag2tagRefusesAnElementWithoutEndTag() {
		assertThrows(NorriviaException.class, () -> NorriviaXMLWorker.tag2tag("<R><DatenTeil/></R>", "DatenTeil"));
	}
}
