// Stand-in for IAIK-JCE iaik.utils.Base64InputStream: only the members this project calls, handing the work on to java.util.Base64.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/** Reads the bytes that the Base64 text of the underlying stream stands for (line breaks are skipped). */
public class Base64InputStream extends FilterInputStream {

    public Base64InputStream(InputStream in) {
        super(Base64.getMimeDecoder().wrap(in));
    }
}
