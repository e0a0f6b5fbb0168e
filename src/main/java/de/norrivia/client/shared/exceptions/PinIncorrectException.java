package de.norrivia.client.shared.exceptions;

/**
 * Exception which is thrown if the entered PIN code of the security
 * device is not correct. Too many wrong entries lead to a locked
 * security device (see: <code>PinLockedException</code>).
 */
public class PinIncorrectException extends PinErrorException
{
    /** A long needed for the serialization mechanism. */
    static final private long serialVersionUID = 1L;

    /** A version string for this class. */
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/exceptions/PinIncorrectException.java#1 $";


    /** Constructs a new exception. */
    public PinIncorrectException ()
    {
    }

    /**
     * Constructs a new exception with the specified detail mesage.
     * The cause is not initialized, and may subsequently be
     * initialized by a call to {@link Throwable#initCause}.
     *
     * @message The detail message.
     * The detail message is saved for later retrieval by the
     * {@link Throwable#getMessage()} method.
     */
    public PinIncorrectException (String message)
    {
        // TokenUtil.newException creates this only for CKR_PIN_INCORRECT.
        super (message);
    }

    /**
     * Constructs a new exception with the specified cause and a detail
     * message of <tt>(cause==null ? null : cause.toString())</tt> (which
     * typically contains the class and detail message of <tt>cause</tt>).
     * This constructor is useful for exceptions that are little more than
     * wrappers for other throwables (for example, {@link
     * java.security.PrivilegedActionException}).
     *
     * @cause The cause.
     * The cause is saved for later retrieval by the
     * {@link Throwable#getCause()} method.
     * A null value is permitted, and indicates that the
     * cause is nonexistent or unknown.
     */
    public PinIncorrectException (Throwable cause)
    {
        // The detail message becomes cause.toString() when a cause is given. It stays null when
        // cause is null.
        super (cause);
    }

    /**
     * Constructs a new exception with the specified detail message and
     * cause.
     * <p> Note that the detail message associated with <tt>cause</tt> is
     * <i>not</i> automatically incorporated in this exception's detail
     * message.
     *
     * @message The detail message.
     * The detail message is saved for later retrieval by the
     * {@link Throwable#getMessage()} method.
     *
     * @cause The cause.
     * The cause is saved for later retrieval by the
     * {@link Throwable#getCause()} method.
     * A null value is permitted, and indicates that the
     * cause is nonexistent or unknown.
     */
    public PinIncorrectException (String message, Throwable cause)
    {
        // A subclass of PinErrorException. A catch for this type must come before any catch for
        // PinErrorException.
        super (message, cause);
    }

}
