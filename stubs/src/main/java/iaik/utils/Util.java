// Stand-in for IAIK-JCE iaik.utils.Util: only the members this project calls, handing the work on to java.util.Base64.
package iaik.utils;

import java.util.Base64;

/** Base64 helpers. */
public class Util {

    private Util() {
    }

    /** Base64 without line breaks. */
    public static byte[] Base64Encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /** Decodes Base64, skipping line breaks and other characters outside the alphabet. */
    public static byte[] Base64Decode(byte[] base64) throws Base64Exception {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Base64Exception("no valid Base64: " + e.getMessage());
        }
    }
}
