package de.norrivia.util.data;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BufferAllInputStream: all data will be held in memory on stream creation time.
 * Each Access will be done on internal ByteArrayInputStream.
 *
 */

public class BufferAllInputStream extends FilterInputStream {

	/** Number of buffered bytes; the unread ones are the last available() of them. */
	private int size;

	/**
	 * Reads the whole source into memory at once; the stream passed in is used up and closed
	 * before the constructor returns.
	 */
	public BufferAllInputStream(InputStream in) throws IOException {
		// The superclass needs a stream before the data exists, so it starts with null and is
		// replaced once everything is buffered.
		super(null);
		byte buf[] = new byte[2048];
		ByteArrayAccessOutputStream baos = new ByteArrayAccessOutputStream(2048);
		int len;

		// read blocks until data or end of stream, so this loop stops only at -1.
		try {
			while ((len = in.read(buf)) >  0) {
		    	baos.write(buf, 0, len);
		    }
		} finally {
			in.close();
		}
		//now the real inputStream is closed, also when reading failed.

		//now we have all data in a byteArray in the memory available,
		//which is used by the ByteArrayInputStream pointed by the superclass in-variable.
		this.in = new ByteArrayAccessInputStream(baos.getByteArray(), 0, baos.size());
		size = baos.size();
		return;
	}

    /**
     * Creates newly allocated byte array. Its size is the number of bytes
     * still available in this stream; the bytes are copied from the current
     * read position of the internal buffer.
     *
     * @return  the buffered contents of this stream, as a byte array.
     */
    public synchronized byte toByteArray()[] {
		int count = ((ByteArrayAccessInputStream) in).available();
		byte newbuf[] = new byte[count];
		System.arraycopy(((ByteArrayAccessInputStream) in).getByteArray(), size - count, newbuf, 0, count);
		return newbuf;
    }
    
}
