// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Token: only the members this project calls, over the JDK's
// sun.security.pkcs11.wrapper.PKCS11 (plus JNA for C_InitToken).
package iaik.pkcs.pkcs11;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import sun.security.pkcs11.wrapper.PKCS11Constants;

/** The token in a slot. */
public class Token {

    private final Slot slot;

    Token(Slot slot) {
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }

    /** C_GetTokenInfo. */
    public TokenInfo getTokenInfo() throws TokenException {
        try {
            return new TokenInfo(slot.cryptoki.jdk.C_GetTokenInfo(slot.getSlotID()));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    /** C_GetMechanismList. */
    public Mechanism[] getMechanismList() throws TokenException {
        long[] codes;
        try {
            codes = slot.cryptoki.jdk.C_GetMechanismList(slot.getSlotID());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
        Mechanism[] list = new Mechanism[codes.length];
        for (int i = 0; i < codes.length; i++) {
            list[i] = new Mechanism(codes[i]);
        }
        return list;
    }

    /** C_GetMechanismInfo. */
    public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
        try {
            return new MechanismInfo(
                slot.cryptoki.jdk.C_GetMechanismInfo(slot.getSlotID(), mechanism.getMechanismCode()));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    /**
     * C_OpenSession; a session is always serial (PKCS#11 requires it), read-write if rwSession.
     * application and notify must be null.
     */
    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
        throws TokenException {
        long flags = PKCS11Constants.CKF_SERIAL_SESSION;
        if (rwSession) {
            flags |= PKCS11Constants.CKF_RW_SESSION;
        }
        try {
            return new Session(this, slot.cryptoki.jdk.C_OpenSession(slot.getSlotID(), flags, null, null));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    /** C_InitToken with the SO PIN and a label (UTF-8, blank-padded to 32 bytes). */
    public void initToken(char[] pin, String label) throws TokenException {
        byte[] pinBytes = Cryptoki.pinBytes(pin);
        byte[] labelBytes = new byte[32];
        Arrays.fill(labelBytes, (byte) ' ');
        if (label != null) {
            byte[] l = label.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(l, 0, labelBytes, 0, Math.min(l.length, 32));
        }
        slot.cryptoki.call("C_InitToken", Cryptoki.ulong(slot.getSlotID()), pinBytes,
            Cryptoki.ulong(pinBytes == null ? 0 : pinBytes.length), labelBytes);
    }

    Cryptoki cryptoki() {
        return slot.cryptoki;
    }
}
