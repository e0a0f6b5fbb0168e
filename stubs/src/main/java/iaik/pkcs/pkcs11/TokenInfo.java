// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.TokenInfo: only the members this project calls.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/** A snapshot of CK_TOKEN_INFO. Strings keep the module's blank padding. */
public class TokenInfo {

    private final CK_TOKEN_INFO info;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
    }

    private boolean flag(long bit) {
        return (info.flags & bit) != 0;
    }

    public String getLabel() {
        return new String(info.label);
    }

    public String getManufacturerID() {
        return new String(info.manufacturerID);
    }

    public String getModel() {
        return new String(info.model);
    }

    public String getSerialNumber() {
        return new String(info.serialNumber);
    }

    public long getMinPinLen() {
        return info.ulMinPinLen;
    }

    public long getMaxPinLen() {
        return info.ulMaxPinLen;
    }

    public boolean isLoginRequired() {
        return flag(PKCS11Constants.CKF_LOGIN_REQUIRED);
    }

    public boolean isProtectedAuthenticationPath() {
        return flag(PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH);
    }

    public boolean isTokenInitialized() {
        return flag(PKCS11Constants.CKF_TOKEN_INITIALIZED);
    }

    public boolean isUserPinInitialized() {
        return flag(PKCS11Constants.CKF_USER_PIN_INITIALIZED);
    }

    public boolean isUserPinToBeChanged() {
        return flag(PKCS11Constants.CKF_USER_PIN_TO_BE_CHANGED);
    }

    public boolean isUserPinCountLow() {
        return flag(PKCS11Constants.CKF_USER_PIN_COUNT_LOW);
    }

    public boolean isUserPinFinalTry() {
        return flag(PKCS11Constants.CKF_USER_PIN_FINAL_TRY);
    }

    public boolean isUserPinLocked() {
        return flag(PKCS11Constants.CKF_USER_PIN_LOCKED);
    }

    public boolean isSoPinToBeChanged() {
        return flag(PKCS11Constants.CKF_SO_PIN_TO_BE_CHANGED);
    }

    public boolean isSoPinCountLow() {
        return flag(PKCS11Constants.CKF_SO_PIN_COUNT_LOW);
    }

    public boolean isSoPinFinalTry() {
        return flag(PKCS11Constants.CKF_SO_PIN_FINAL_TRY);
    }

    public boolean isSoPinLocked() {
        return flag(PKCS11Constants.CKF_SO_PIN_LOCKED);
    }

    @Override
    public String toString() {
        // The text is whatever the JDK's CK_TOKEN_INFO.toString gives, not the labelled field
        // listing that IAIK's TokenInfo builds itself.
        return info.toString();
    }
}
