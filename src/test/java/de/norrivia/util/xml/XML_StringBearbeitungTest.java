/*
 * Tests getTagArray. It returns each element with exactly the given name, in document order and
 * with its attributes. So Nutzdaten does not match NutzdatenHeader, a self-closing NutzdatenHeader
 * still counts, and an absent name gives an empty result.
 */
package de.norrivia.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class XML_StringBearbeitungTest {

	@Test
	void tagArrayGivesEveryExactElementInOrder() throws Exception {
		String xml = "<DatenTeil><Nutzdatenblock><NutzdatenHeader version=\"9\"><A/></NutzdatenHeader>"
				+ "<Nutzdaten><X>1</X></Nutzdaten></Nutzdatenblock>"
				+ "<Nutzdatenblock><NutzdatenHeader/><Nutzdaten id=\"2\"><X>2</X></Nutzdaten></Nutzdatenblock></DatenTeil>";
		Vector nutzdaten = new XML_StringBearbeitung(xml).getTagArray("Nutzdaten", false, false);
		// Vector.equals compares element by element as a List, so the raw Vector can be compared
		// with List.of.
		assertEquals(List.of("<Nutzdaten><X>1</X></Nutzdaten>", "<Nutzdaten id=\"2\"><X>2</X></Nutzdaten>"), nutzdaten);

		// One NutzdatenHeader has content and one is self-closing; both count, giving 2.
		assertEquals(2, new XML_StringBearbeitung(xml).getTagArray("NutzdatenHeader", false, false).size());
		assertTrue(new XML_StringBearbeitung(xml).getTagArray("Sig", false, false).isEmpty());
	}
}
