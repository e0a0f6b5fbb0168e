package de.norrivia.client.shared.exceptions;

/**
 * Exception which is thrown if no proper slot of a security device
 * can be found.
 */
public class NoSlotException extends SecurityDeviceException
{
    /** A long needed for the serialization mechanism. */
    static final private long serialVersionUID = 1L;

    /** A version string for this class. */
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/exceptions/NoSlotException.java#1 $";


    /** Constructs a new exception. */
    public NoSlotException ()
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
    public NoSlotException (String message)
    {
        // TokenUtil.newException never returns this type. It can only come from code that
        // constructs it directly.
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
    public NoSlotException (Throwable cause)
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
    public NoSlotException (String message, Throwable cause)
    {
        // Handlers for SecurityDeviceException also catch this exception, because it has no
        // intermediate superclass.
        super (message, cause);
    }

}
