package de.norrivia.util.data;

import java.io.ByteArrayInputStream;

/**
 * ByteArrayAccessInputStream provides direct access to the
 * internal used byte array.
 *
 * 
 */

class ByteArrayAccessInputStream extends ByteArrayInputStream {

	public ByteArrayAccessInputStream(byte[] buf) {
		super(buf);

	}
	
	public ByteArrayAccessInputStream(byte[] buf, int offset, int length){
		super(buf, offset, length);
	}
	
	/**
	 * Returns the internal array itself, including bytes outside the offset and length window.
	 */
	byte[] getByteArray(){
		return buf;
	}

}
