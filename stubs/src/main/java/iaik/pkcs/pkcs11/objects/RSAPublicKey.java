// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.RSAPublicKey: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/** An RSA public key (key type CKK_RSA preset): CKA_MODULUS, CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT. */
public class RSAPublicKey extends PublicKey {

    private final ByteArrayAttribute modulus = add(new ByteArrayAttribute(CKA_MODULUS));
    private final LongAttribute modulusBits = add(new LongAttribute(CKA_MODULUS_BITS));
    private final ByteArrayAttribute publicExponent = add(new ByteArrayAttribute(CKA_PUBLIC_EXPONENT));

    public RSAPublicKey() {
        getKeyType().setLongValue(CKK_RSA);
    }

    public ByteArrayAttribute getModulus() {
        return modulus;
    }

    public LongAttribute getModulusBits() {
        return modulusBits;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent;
    }
}
