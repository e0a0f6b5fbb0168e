package de.norrivia.basis.util.coding;

/**
 * Checked exception for every failure while encoding or decoding data: provider setup,
 * compression, encryption, Base64 and the PKCS#7 structures.
 */
public class CodingException extends Exception {

    public CodingException(String message) {
        super(message);
    }

    /**
     * Keeps cause, so its stack trace survives.
     */
    public CodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
