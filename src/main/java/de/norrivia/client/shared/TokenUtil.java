/*
 * Converts a failed PKCS#11 token call into one of the client's SecurityDeviceException
 * subclasses, which callers can then throw or inspect. The only method, newException, reads the
 * numeric return code of a PKCS11Exception and picks the exception class for it. The message and
 * the original exception are passed on unchanged as the detail message and cause. Some codes count
 * as success and yield null, so every caller must check the result before throwing it.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinInvalidException;
import de.norrivia.client.shared.exceptions.PinLenRangeException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.PinNotInitializedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.TokenAccessException;
import de.norrivia.client.shared.exceptions.UserErrorException;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * Maps PKCS#11 token errors to security device exceptions.
 */
public class TokenUtil
{
    /** A version string for this class. */
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/TokenUtil.java#1 $";


    /**
     * The constructor is protected, so outside the package this class can be used through its
     * static method or a subclass, but not instantiated directly.
     */
    protected TokenUtil ()
    {
    }

    /**
     * Picks the exception class by error code and always passes on the same message and cause.
     * Returns null for the codes that are not errors, so a caller must test the result before
     * throwing it.
     */
    protected static SecurityDeviceException newException (TokenException ex,
                                                           String message)
    {
        // Stays null when none of the branches assigns it, which happens only for the success-like
        // codes.
        SecurityDeviceException sd_ex = null;

        // A TokenException that is not a PKCS11Exception carries no return code and goes to the
        // else branch. A null ex also fails instanceof and ends there too.
        if (ex instanceof PKCS11Exception) {
            // The PKCS#11 return value of the failed call is read as a long.
            long error_code = ((PKCS11Exception) ex).getErrorCode ();

            // Java cannot switch on a long, so the code and every case constant are narrowed with
            // the same int cast before they are compared.
            switch ((int) error_code) {
            // This long group gets the same result as default. Listing a code here only documents
            // it as a provider-side failure; removing one from the list does not change the
            // mapping.
            case (int) PKCS11Constants.CKR_VENDOR_DEFINED:
            case (int) PKCS11Constants.CKR_CANCEL:
            case (int) PKCS11Constants.CKR_HOST_MEMORY:
            case (int) PKCS11Constants.CKR_SLOT_ID_INVALID:
            case (int) PKCS11Constants.CKR_GENERAL_ERROR:
            case (int) PKCS11Constants.CKR_FUNCTION_FAILED:
            case (int) PKCS11Constants.CKR_ARGUMENTS_BAD:
            case (int) PKCS11Constants.CKR_NO_EVENT:
            case (int) PKCS11Constants.CKR_NEED_TO_CREATE_THREADS:
            case (int) PKCS11Constants.CKR_CANT_LOCK:
            case (int) PKCS11Constants.CKR_ATTRIBUTE_READ_ONLY:
            case (int) PKCS11Constants.CKR_ATTRIBUTE_SENSITIVE:
            case (int) PKCS11Constants.CKR_ATTRIBUTE_TYPE_INVALID:
            case (int) PKCS11Constants.CKR_ATTRIBUTE_VALUE_INVALID:
            case (int) PKCS11Constants.CKR_DATA_INVALID:
            case (int) PKCS11Constants.CKR_DATA_LEN_RANGE:
            case (int) PKCS11Constants.CKR_DEVICE_MEMORY:
            case (int) PKCS11Constants.CKR_ENCRYPTED_DATA_INVALID:
            case (int) PKCS11Constants.CKR_ENCRYPTED_DATA_LEN_RANGE:
            case (int) PKCS11Constants.CKR_FUNCTION_CANCELED:
            case (int) PKCS11Constants.CKR_FUNCTION_NOT_PARALLEL:
            case (int) PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED:
            case (int) PKCS11Constants.CKR_KEY_HANDLE_INVALID:
            case (int) PKCS11Constants.CKR_KEY_SIZE_RANGE:
            case (int) PKCS11Constants.CKR_KEY_TYPE_INCONSISTENT:
            case (int) PKCS11Constants.CKR_KEY_NOT_NEEDED:
            case (int) PKCS11Constants.CKR_KEY_CHANGED:
            case (int) PKCS11Constants.CKR_KEY_NEEDED:
            case (int) PKCS11Constants.CKR_KEY_INDIGESTIBLE:
            case (int) PKCS11Constants.CKR_KEY_FUNCTION_NOT_PERMITTED:
            case (int) PKCS11Constants.CKR_KEY_NOT_WRAPPABLE:
            case (int) PKCS11Constants.CKR_KEY_UNEXTRACTABLE:
            case (int) PKCS11Constants.CKR_MECHANISM_INVALID:
            case (int) PKCS11Constants.CKR_MECHANISM_PARAM_INVALID:
            case (int) PKCS11Constants.CKR_OBJECT_HANDLE_INVALID:
            case (int) PKCS11Constants.CKR_OPERATION_ACTIVE:
            case (int) PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED:
            case (int) PKCS11Constants.CKR_SESSION_CLOSED:
            case (int) PKCS11Constants.CKR_SESSION_COUNT:
            case (int) PKCS11Constants.CKR_SESSION_PARALLEL_NOT_SUPPORTED:
            case (int) PKCS11Constants.CKR_SESSION_READ_ONLY:
            case (int) PKCS11Constants.CKR_SESSION_EXISTS:
            case (int) PKCS11Constants.CKR_SESSION_READ_ONLY_EXISTS:
            case (int) PKCS11Constants.CKR_SESSION_READ_WRITE_SO_EXISTS:
            case (int) PKCS11Constants.CKR_SIGNATURE_INVALID:
            case (int) PKCS11Constants.CKR_SIGNATURE_LEN_RANGE:
            case (int) PKCS11Constants.CKR_TEMPLATE_INCOMPLETE:
            case (int) PKCS11Constants.CKR_TEMPLATE_INCONSISTENT:
            case (int) PKCS11Constants.CKR_UNWRAPPING_KEY_HANDLE_INVALID:
            case (int) PKCS11Constants.CKR_UNWRAPPING_KEY_SIZE_RANGE:
            case (int) PKCS11Constants.CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT:
            case (int) PKCS11Constants.CKR_USER_TYPE_INVALID:
            case (int) PKCS11Constants.CKR_USER_TOO_MANY_TYPES:
            case (int) PKCS11Constants.CKR_WRAPPED_KEY_INVALID:
            case (int) PKCS11Constants.CKR_WRAPPED_KEY_LEN_RANGE:
            case (int) PKCS11Constants.CKR_WRAPPING_KEY_HANDLE_INVALID:
            case (int) PKCS11Constants.CKR_WRAPPING_KEY_SIZE_RANGE:
            case (int) PKCS11Constants.CKR_WRAPPING_KEY_TYPE_INCONSISTENT:
            case (int) PKCS11Constants.CKR_RANDOM_SEED_NOT_SUPPORTED:
            case (int) PKCS11Constants.CKR_RANDOM_NO_RNG:
            case (int) PKCS11Constants.CKR_DOMAIN_PARAMS_INVALID:
            case (int) PKCS11Constants.CKR_BUFFER_TOO_SMALL:
            case (int) PKCS11Constants.CKR_SAVED_STATE_INVALID:
            case (int) PKCS11Constants.CKR_INFORMATION_SENSITIVE:
            case (int) PKCS11Constants.CKR_STATE_UNSAVEABLE:
            case (int) PKCS11Constants.CKR_MUTEX_BAD:
            case (int) PKCS11Constants.CKR_MUTEX_NOT_LOCKED:
                // Provider, mechanism, key, session and argument failures all end here with no
                // finer exception type.
                sd_ex = new CryptoProviderException (message, ex);
                break;

            // These codes mean the reader, token or session could not be reached, so the caller
            // may be able to retry after the device is reattached.
            case (int) PKCS11Constants.CKR_DEVICE_ERROR:
            case (int) PKCS11Constants.CKR_DEVICE_REMOVED:
            case (int) PKCS11Constants.CKR_SESSION_HANDLE_INVALID:
            case (int) PKCS11Constants.CKR_TOKEN_NOT_PRESENT:
            case (int) PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED:
            case (int) PKCS11Constants.CKR_TOKEN_WRITE_PROTECTED:
                // Access to the token device did not work or was not allowed.
                sd_ex = new TokenAccessException (message, ex);
                break;

            // No exception is built for these codes, so newException returns null for them and the
            // caller can carry on.
            case (int) PKCS11Constants.CKR_OK:
            case (int) PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN:
            case (int) PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED:
                // These codes are not treated as errors.
                break;

            // The PIN codes each map to their own PinErrorException subclass, so one catch of
            // PinErrorException handles all of them.
            case (int) PKCS11Constants.CKR_PIN_INCORRECT:
                sd_ex = new PinIncorrectException (message, ex);
                break;

            case (int) PKCS11Constants.CKR_PIN_INVALID:
                sd_ex = new PinInvalidException (message, ex);
                break;

            case (int) PKCS11Constants.CKR_PIN_LEN_RANGE:
                sd_ex = new PinLenRangeException (message, ex);
                break;

            case (int) PKCS11Constants.CKR_PIN_LOCKED:
                sd_ex = new PinLockedException (message, ex);
                break;

            // There is no dedicated class for an expired PIN, so the shared base PinErrorException
            // is used.
            case (int) PKCS11Constants.CKR_PIN_EXPIRED:
                // The PIN of this security device has expired.
                sd_ex = new PinErrorException (message, ex);
                break;

            // Both login-state conflicts map to UserErrorException.
            case (int) PKCS11Constants.CKR_USER_NOT_LOGGED_IN:
            case (int) PKCS11Constants.CKR_USER_ANOTHER_ALREADY_LOGGED_IN:
                sd_ex = new UserErrorException (message, ex);
                break;

            case (int) PKCS11Constants.CKR_USER_PIN_NOT_INITIALIZED:
                sd_ex = new PinNotInitializedException (message, ex);
                break;

            // Calling the library before it has been initialized is reported apart from other
            // provider errors.
            case (int) PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED:
                sd_ex = new InitializationErrorException (message, ex);
                break;

            // Codes not listed above, such as new or vendor-specific ones, are treated as provider
            // errors.
            default:
                sd_ex = new CryptoProviderException (message, ex);
            }

        } else {
            // Non-PKCS11 token failures, and a null ex, are reported as an invalid device.
            sd_ex = new InvalidDeviceException (message, ex);
        }

        // May be null, as described at the success-like codes.
        return sd_ex;
    }
}
