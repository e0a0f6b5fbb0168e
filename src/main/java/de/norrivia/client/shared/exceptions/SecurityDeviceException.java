package de.norrivia.client.shared.exceptions;

/**
 * Exception which is thrown on any problem during initializing or
 * accessing the (external) cryptographic device (or another security 
 * device if used).
 */
abstract public class SecurityDeviceException
                             extends java.lang.Exception
{
    /** A version string for this class. */
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/exceptions/SecurityDeviceException.java#1 $";


    /** Constructs a new exception. */
    public SecurityDeviceException ()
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
    public SecurityDeviceException (String message)
    {
        // The class is abstract, so only subclasses are ever thrown. TokenUtil.newException
        // declares this as its return type.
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
    public SecurityDeviceException (Throwable cause)
    {
        // It extends Exception, so every subclass is checked and must be declared or caught.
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
    public SecurityDeviceException (String message, Throwable cause)
    {
        // The two-argument form is the one TokenUtil uses for every subclass it creates.
        super (message, cause);
    }

}
