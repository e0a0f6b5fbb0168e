// Stand-in for IAIK-JCE iaik.security.provider.IAIK: a java.security.Provider named "IAIK" that offers Bouncy Castle's algorithms under that name.
package iaik.security.provider;

import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The provider the code installs and moves to the front by the name "IAIK". It registers the
 * algorithms of Bouncy Castle's provider (ciphers, signatures, key factories, key stores,
 * certificate factories, ...) under its own name. Of the PKCS#12 key store variants only the plain
 * "PKCS12" is taken, so a search for a "KeyStore.PKCS12..." entry finds that one.
 */
public class IAIK extends Provider {

    private static final long serialVersionUID = 1L;

    /** Bouncy Castle's entries, read once (the code makes a new IAIK for every message). */
    private static Map<Object, Object> entries;

    public IAIK() {
        super("IAIK", "1.0", "IAIK stand-in: Bouncy Castle algorithms under the name IAIK");
        putAll(bouncyCastleEntries());
    }

    private static synchronized Map<Object, Object> bouncyCastleEntries() {
        if (entries == null) {
            Map<Object, Object> m = new HashMap<>();
            for (Map.Entry<Object, Object> e : new BouncyCastleProvider().entrySet()) {
                if (e.getKey() instanceof String && e.getValue() instanceof String
                    && !((String) e.getKey()).startsWith("KeyStore.PKCS12-")) {
                    m.put(e.getKey(), e.getValue());
                }
            }
            entries = m;
        }
        return entries;
    }
}
