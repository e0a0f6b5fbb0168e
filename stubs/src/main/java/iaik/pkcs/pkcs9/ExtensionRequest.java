// Stand-in for IAIK-JCE iaik.pkcs.pkcs9.ExtensionRequest: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.pkcs.pkcs9;

import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/** The value of the PKCS#9 extensionRequest attribute: the extensions asked for. */
public class ExtensionRequest {

    private final List<Extension> extensions = new ArrayList<>();

    public ExtensionRequest() {
    }

    public void addExtension(V3Extension extension) {
        extensions.add(extension.toExtension());
    }

    /** Extensions ::= SEQUENCE OF Extension. */
    public Extensions toExtensions() {
        return new Extensions(extensions.toArray(new Extension[0]));
    }
}
