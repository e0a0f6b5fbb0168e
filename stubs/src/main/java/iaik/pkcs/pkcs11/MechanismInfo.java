// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.MechanismInfo: only the members this project calls.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/** A snapshot of CK_MECHANISM_INFO. */
public class MechanismInfo {

    /**
     * The JDK structure is kept as given. Unlike the IAIK class, this stub offers no minimum key
     * size and no hardware flag.
     */
    private final CK_MECHANISM_INFO info;

    MechanismInfo(CK_MECHANISM_INFO info) {
        this.info = info;
    }

    private boolean flag(long bit) {
        return (info.flags & bit) != 0;
    }

    public long getMaxKeySize() {
        return info.ulMaxKeySize;
    }

    public boolean isEncrypt() {
        return flag(PKCS11Constants.CKF_ENCRYPT);
    }

    public boolean isDecrypt() {
        return flag(PKCS11Constants.CKF_DECRYPT);
    }

    public boolean isSign() {
        return flag(PKCS11Constants.CKF_SIGN);
    }

    public boolean isSignRecover() {
        return flag(PKCS11Constants.CKF_SIGN_RECOVER);
    }

    public boolean isVerify() {
        return flag(PKCS11Constants.CKF_VERIFY);
    }

    public boolean isVerifyRecover() {
        return flag(PKCS11Constants.CKF_VERIFY_RECOVER);
    }

    public boolean isWrap() {
        return flag(PKCS11Constants.CKF_WRAP);
    }

    public boolean isUnwrap() {
        return flag(PKCS11Constants.CKF_UNWRAP);
    }

    public boolean isDerive() {
        return flag(PKCS11Constants.CKF_DERIVE);
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
