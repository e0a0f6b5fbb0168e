// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Mechanism: only the members this project calls.
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import sun.security.pkcs11.wrapper.Functions;

/** A PKCS#11 mechanism (CKM_* code) without parameters; equal when the codes are equal. */
public class Mechanism {

    public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(CKM_RSA_PKCS_KEY_PAIR_GEN);
    public static final Mechanism RSA_PKCS = new Mechanism(CKM_RSA_PKCS);
    public static final Mechanism SHA1_RSA_PKCS = new Mechanism(CKM_SHA1_RSA_PKCS);
    public static final Mechanism VENDOR_DEFINED = new Mechanism(CKM_VENDOR_DEFINED);

    private static final long[] DIGEST = {
        CKM_MD2, CKM_MD5, CKM_SHA_1, CKM_SHA224, CKM_SHA256, CKM_SHA384, CKM_SHA512, CKM_RIPEMD128, CKM_RIPEMD160 };

    private static final long[] FULL_SIGN_VERIFY = {
        CKM_MD2_RSA_PKCS, CKM_MD5_RSA_PKCS, CKM_SHA1_RSA_PKCS, CKM_SHA224_RSA_PKCS, CKM_SHA256_RSA_PKCS,
        CKM_SHA384_RSA_PKCS, CKM_SHA512_RSA_PKCS, CKM_RIPEMD128_RSA_PKCS, CKM_RIPEMD160_RSA_PKCS,
        CKM_SHA1_RSA_PKCS_PSS, CKM_SHA224_RSA_PKCS_PSS, CKM_SHA256_RSA_PKCS_PSS, CKM_SHA384_RSA_PKCS_PSS,
        CKM_SHA512_RSA_PKCS_PSS, CKM_DSA_SHA1, CKM_ECDSA_SHA1, CKM_MD5_HMAC, CKM_SHA_1_HMAC, CKM_SHA224_HMAC,
        CKM_SHA256_HMAC, CKM_SHA384_HMAC, CKM_SHA512_HMAC, CKM_DES3_MAC, CKM_AES_MAC };

    private static final long[] SINGLE_SIGN_VERIFY = {
        CKM_RSA_PKCS, CKM_RSA_X_509, CKM_RSA_PKCS_PSS, CKM_DSA, CKM_ECDSA };

    private static final long[] FULL_ENCRYPT_DECRYPT = {
        CKM_DES_ECB, CKM_DES_CBC, CKM_DES_CBC_PAD, CKM_DES3_ECB, CKM_DES3_CBC, CKM_DES3_CBC_PAD,
        CKM_AES_ECB, CKM_AES_CBC, CKM_AES_CBC_PAD, CKM_AES_CTR, CKM_AES_GCM, CKM_RC4, CKM_BLOWFISH_CBC };

    private static final long[] SINGLE_ENCRYPT_DECRYPT = {
        CKM_RSA_PKCS, CKM_RSA_X_509, CKM_RSA_PKCS_OAEP };

    /**
     * Only the code is kept. The IAIK class also carries mechanism parameters, which this stub
     * cannot hold, so equals and hashCode look at the code alone.
     */
    private final long code;

    /**
     * Package-private, so code outside this package only has the four constants above, whereas the
     * IAIK wrapper lets callers get a Mechanism for any code.
     */
    Mechanism(long code) {
        this.code = code;
    }

    public long getMechanismCode() {
        return code;
    }

    /** The CKM_ name, or the code in hex for codes without a standard name. */
    public String getName() {
        try {
            String name = Functions.getMechanismName(code);
            if (name != null) {
                return name;
            }
        } catch (RuntimeException unknown) {
            // no name for this code
        }
        return "0x" + Long.toHexString(code);
    }

    private boolean in(long[] codes) {
        for (long c : codes) {
            if (c == code) {
                return true;
            }
        }
        return false;
    }

    public boolean isDigestMechanism() {
        return in(DIGEST);
    }

    public boolean isFullSignVerifyMechanism() {
        return in(FULL_SIGN_VERIFY);
    }

    public boolean isSingleOperationSignVerifyMechanism() {
        return in(SINGLE_SIGN_VERIFY);
    }

    public boolean isFullEncryptDecryptMechanism() {
        return in(FULL_ENCRYPT_DECRYPT);
    }

    public boolean isSingleOperationEncryptDecryptMechanism() {
        return in(SINGLE_ENCRYPT_DECRYPT);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof Mechanism) && ((Mechanism) other).code == code;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(code);
    }

    @Override
    public String toString() {
        return getName();
    }
}
