/*
 * Checks that toByteArray returns only the bytes not yet read: after a and b are read from abcdef,
 * it gives cdef.
 */
package de.norrivia.util.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class BufferAllInputStreamTest {

	@Test
	void toByteArrayGivesTheUnreadBytes() throws Exception {
		BufferAllInputStream in = new BufferAllInputStream(new ByteArrayInputStream("abcdef".getBytes("ISO-8859-1")));
		assertEquals('a', in.read());
		assertEquals('b', in.read());
		assertEquals("cdef", new String(in.toByteArray(), "ISO-8859-1"));
	}
}
