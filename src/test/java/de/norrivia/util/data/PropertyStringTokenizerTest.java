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
}
