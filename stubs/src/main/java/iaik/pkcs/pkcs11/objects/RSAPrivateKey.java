// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.RSAPrivateKey: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/** An RSA private key (key type CKK_RSA preset). */
public class RSAPrivateKey extends PrivateKey {

    public RSAPrivateKey() {
        getKeyType().setLongValue(CKK_RSA);
    }
}
