package de.norrivia.client.shared.exceptions;

/**
 * Exception which is thrown on any problem during initializing accessing
 * the (external) security (e.g. cryptographic) device.
 */
public class InvalidDeviceException extends SecurityDeviceException
{
    /** A long needed for the serialization mechanism. */
    static final private long serialVersionUID = 1L;

    /** A version string for this class. */
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/exceptions/InvalidDeviceException.java#1 $";


    /** Constructs a new exception. */
    public InvalidDeviceException ()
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
    public InvalidDeviceException (String message)
    {
        // TokenUtil.newException creates this for any TokenException that is not a
        // PKCS11Exception.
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
    public InvalidDeviceException (Throwable cause)
    {
        // When thrown from TokenUtil, no PKCS#11 error code is attached. Callers cannot tell more
        // about the device failure than the cause itself shows.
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
    public InvalidDeviceException (String message, Throwable cause)
    {
        // The form used by TokenUtil, with the caller's message and the non-PKCS#11 token
        // exception as cause.
        super (message, cause);
    }

}
