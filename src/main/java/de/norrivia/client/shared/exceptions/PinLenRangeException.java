package de.norrivia.client.shared.exceptions;

/**
 * Exception which is thrown if the entered PIN code is too short or
 * too long for the used security device. The PIN code should then have
 * a length of a least <tt>min. PIN length</tt> and of at most
 * <tt>max. PIN length</tt> characters.
 */
public class PinLenRangeException extends PinErrorException
{
    /** A long needed for the serialization mechanism. */
    static final private long serialVersionUID = 1L;

    /** A version string for this class. */
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/exceptions/PinLenRangeException.java#1 $";


    /** Constructs a new exception. */
    public PinLenRangeException ()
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
    public PinLenRangeException (String message)
    {
        // TokenUtil.newException creates this only for CKR_PIN_LEN_RANGE.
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
    public PinLenRangeException (Throwable cause)
    {
        // The class holds no length fields. Any minimum or maximum shown to the user has to come
        // from the message or from elsewhere.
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
    public PinLenRangeException (String message, Throwable cause)
    {
        // A subclass of PinErrorException. Catch it before the base type, or the handler for the
        // base type takes it.
        super (message, cause);
    }

}
