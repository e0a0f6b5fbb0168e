/*
 * Checks that handleException on an ordinary exception stores the given code and text in the
 * handler's NorriviaReturnCode, with a null argument accepted.
 */
package de.norrivia.util.intern;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CoalaExceptionHandlerTest {

	@Test
	void handledOrdinaryExceptionSetsTheReturnCode() {
		CoalaExceptionHandler handler = new CoalaExceptionHandler();
		handler.handleException(new IllegalStateException("kaputt"), "Cls, f: ", "10007001", null, "Text");
		assertEquals("10007001", handler.getNorriviaReturnCode().getRueckgabecode());
		assertEquals("Text", handler.getNorriviaReturnCode().getRueckgabetext());
	}
}
