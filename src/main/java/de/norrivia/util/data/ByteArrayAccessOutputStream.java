/*
 * Exposes the internal buffer of a ByteArrayOutputStream without copying; only its first size()
 * bytes hold written data.
 */
package de.norrivia.util.data;

import java.io.ByteArrayOutputStream;

public class ByteArrayAccessOutputStream extends ByteArrayOutputStream {

	public ByteArrayAccessOutputStream() {
		super();
	}
	
	public ByteArrayAccessOutputStream(int size) {
		super(size);
	}
	
	public byte[] getByteArray(){
		return buf;
	}
}
