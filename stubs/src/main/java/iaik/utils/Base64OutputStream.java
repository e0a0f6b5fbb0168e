// Stand-in for IAIK-JCE iaik.utils.Base64OutputStream: only the members this project calls, handing the work on to java.util.Base64.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes the Base64 text (no line breaks) of the bytes written to it. flush() writes what was
 * written so far, padded, so the text is complete after flush() or close().
 */
public class Base64OutputStream extends FilterOutputStream {

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) {
        pending.write(b);
    }

    public void write(byte[] b, int off, int len) {
        pending.write(b, off, len);
    }

    public void flush() throws IOException {
        if (pending.size() > 0) {
            out.write(Base64.getEncoder().encode(pending.toByteArray()));
            pending.reset();
        }
        out.flush();
    }
}
