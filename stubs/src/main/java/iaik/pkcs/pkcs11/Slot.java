// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Slot: only the members this project calls.
package iaik.pkcs.pkcs11;

/** A slot of a module. */
public class Slot {

    final Cryptoki cryptoki;
    private final long slotID;

    Slot(Cryptoki cryptoki, long slotID) {
        this.cryptoki = cryptoki;
        this.slotID = slotID;
    }

    public long getSlotID() {
        return slotID;
    }

    /** The token in this slot. */
    public Token getToken() throws TokenException {
        return new Token(this);
    }
}
