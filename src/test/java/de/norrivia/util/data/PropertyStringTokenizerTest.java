/*
 * Tests that PropertyStringTokenizer, unlike java.util.StringTokenizer, returns an empty token
 * between adjacent delimiters and before a leading delimiter, and that countTokens includes these
 * tokens. For example, aaa;;bbb;ccc;;ddd has five delimiters and so six tokens.
 */
package de.norrivia.util.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PropertyStringTokenizerTest {

	@Test
	void emptyFieldsBetweenDelimitersAreTokens() {
		PropertyStringTokenizer t = new PropertyStringTokenizer("aaa;;bbb;ccc;;ddd", ";");
		assertEquals(6, t.countTokens());
		List<String> tokens = new ArrayList<>();
		while (t.hasMoreTokens()) {
			tokens.add(t.nextToken());
		}
		assertEquals(List.of("aaa", "", "bbb", "ccc", "", "ddd"), tokens);
	}

	@Test
	void leadingDelimiterGivesALeadingEmptyToken() {
		PropertyStringTokenizer t = new PropertyStringTokenizer(";a;b", ";");
		assertEquals(3, t.countTokens());
		assertEquals("", t.nextToken());
		assertEquals("a", t.nextToken());
		assertEquals("b", t.nextToken());
		assertFalse(t.hasMoreTokens());
	}
}
