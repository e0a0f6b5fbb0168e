package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.NoSuchSecurityDeviceException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

/**
 * This factory returns the requested SecurityDevice.
 *
 */

public class SecurityDeviceFactory {
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/SecurityDeviceFactory.java#1 $";

    // CHECKSTYLE:OFF
    public static final int ELSTERSOFTTOKEN = 0; // Soft-PSE
    public static final int ELSTERHARDTOKEN = 1; // NORRIVIA-Stick
    public static final int EXTERNHARDTOKEN = 2; // external Hard-Token
    public static final int EXTERNMOBILTOKEN = 3; // external Mobil-Token

    public static final String[] messageString = {
        "NORRIVIA SoftPSE",
        "NORRIVIA Stick",
        "Externe Signaturkarte",
        "Mobile Signatur"
        };
    //  CHECKSTYLE:ON

    /**
     * Opens a connection to the requested Token.
     *
     * @param tokenType the requested type (Cf. the constants)
     * @return a SecurityDevice object to the requested Token
     * @throws SecurityDeviceException
     */
    public static SecurityDevice openSecurityDevice(int tokenType) throws SecurityDeviceException {
        SecurityDevice newSecurityDevice = null;
        if (tokenType == ELSTERHARDTOKEN) {
            newSecurityDevice = new HardToken(false);
        } else if (tokenType == ELSTERSOFTTOKEN) {
            newSecurityDevice = new SoftToken(false);
        } else if (tokenType == EXTERNHARDTOKEN) {
            newSecurityDevice = new ExternalToken();
        } else if (tokenType == EXTERNMOBILTOKEN) {
            throw new NoSuchSecurityDeviceException("Mobile Signatur noch nicht unterst\u00fctzt.");
        } else {
            throw new NoSuchSecurityDeviceException("Invalid parameter");
        }
        return newSecurityDevice;
    }

    /**
     * Creates a new Token of the specified type.
     *
     * @param tokenType the requested type (Cf. the constants)
     * @return a SecurityDevice object to the requested Token
     * @throws SecurityDeviceException
     */
    public static SecurityDevice createSecurityDevice(int tokenType) throws SecurityDeviceException {
        SecurityDevice newSecurityDevice = null;
        if (tokenType == ELSTERHARDTOKEN) {
            newSecurityDevice = new HardToken(true);
        } else if (tokenType == ELSTERSOFTTOKEN) {
            newSecurityDevice = new SoftToken(true);
        } else if (tokenType == EXTERNHARDTOKEN) {
            newSecurityDevice = new ExternalToken();
        } else if (tokenType == EXTERNMOBILTOKEN) {
            throw new NoSuchSecurityDeviceException("Mobile Signatur noch nicht unterst\u00fctzt.");
        } else {
            throw new NoSuchSecurityDeviceException("Invalid parameter");
        }
        return newSecurityDevice;
    }
}
