package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Common interface of the security devices (tokens) used for signing and encryption.
 */
public interface SecurityDevice {
    // CHECKSTYLE:OFF
    String	clientVersion				= "__ANT_BUILDINFO__";
    boolean	cardWithSigGSignature		= false;
    String	VERSION						= "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/SecurityDevice.java#1 $";

    String  defaultEncoding            = "ISO-8859-1";

    int     iSignatureKey              = 0;
    int     iEncryptionKey             = 1;

    int     iKeyMax                    = 2;

    int     iDlg4None				   = 0;
    int     iDlg4Signature			   = 1; // For using only signature certificates
    int     iDlg4Decryption			   = 2; // For using only en-/decryption certificates
    int	    iDlg4All				   = 3; // For using all certificates

    int     iStatusLocked              = 1;
    int     iStatusPreviousPinError    = 2;
    int     iStatusLockedIfPinError    = 3;

    // CHECKSTYLE:ON
    /**
     * Registers as new norrivia member.
     * This method is used only for initial registration.
     *
     * @param username the username
     * @param password password
     * @param firstname firstname
     * @param lastname lastname
     * @param customerId the customerId as specified outside the application
     * @return the reply-registration as byte
     * @throws SecurityDeviceException
     * @throws IOException
     */
    byte[] registerNorriviaMember(String username, String password, String firstname, String lastname, String customerId)
        throws SecurityDeviceException, IOException;

    /**
     * Registers an norrivia member for a SoftPSE.
     *
     * @param memberName the name of the norrivia-member
     * @param password password
     * @param org Organization
     * @param orgUnit Organization Unit
     * @return the reply-registration as byte
     * @throws SecurityDeviceException the Device could not be connected
     * @throws IOException hint: xml-error
     */

    byte[] registerNorriviaMember(String memberName, String password, String org, String orgUnit)
        throws SecurityDeviceException, IOException;

    /**
     * Imports the Reply-Registration.
     *
     * @param registrationReplay  the registration-reply
     * @param oldPassword   the password of the org-certificate
     * @throws SecurityDeviceException the Device could not be connected
     * @throws IOException hint: xml-reply-error
     */

    void importReply(byte[] registrationReplay, String oldPassword) throws SecurityDeviceException, IOException;

    /**
     * Returns indication, whether a connection to the underlying Token needs a Pin-Dialog or not.
     *
     * @return one of the iDlg4 constants
     */

    int needsPinDialog();

    /**
     * Returns the status of the pin.
     *
     * @return iStatusLocked (1), iStatusLockedIfPinError (3) or iStatusPreviousPinError (2)
     * @throws SecurityDeviceException
     */
    int getPinStatus() throws SecurityDeviceException;

    /**
     * Initializes the Device.
     *
     * @param tokenData
     *            the token parameters.
     * @throws SecurityDeviceException
     *             - the Device could not be found or initialized.
     * @throws IOException
     */
    int init(TokenParamSpec tokenData) throws SecurityDeviceException, IOException;

    /**
     * Releases the Device after the encryption and signature processes.
     *
     * @throws SecurityDeviceException
     */
    void release() throws SecurityDeviceException;

    /**
     * Returns the encryption certificate.
     *
     * @param keyString the alias
     * @return the encryption certificate as bytes
     * @throws SecurityDeviceException
     */
    byte[] getEncrCert(String keyString) throws SecurityDeviceException;

    /**
     * Signs a xml data string.
     *
     * @param message      Binary XML-document
     * @param passwd       Password, is either a Pin, passwort, or something like that. Leave null if not needed.
     * @param optionalName Optional String like ID for the signature
     * @param signerIds    Ids for children to be included
     * @param certs        X509Certificate tuples
     * @throws SecurityDeviceException
     * @return binary XMLDSIG-signed xml document.
     */
    byte[] ofdXmlSign(byte[] message, String passwd, String optionalName,
            String signerIds, X509Certificate[] certs) throws SecurityDeviceException;

    /**
     * Signs an XML document.
     * @param message    XML-document in binary format
     * @param passwd     Password, is either a Pin, passwort, or something like that. Leave null if not needed.
     * @param certs      X509Certificate tuples
     * @return byte[] xml signed document.
     * @throws SecurityDeviceException
     */
    byte[] ofdXmlSign(byte[] message, String passwd,
            X509Certificate[] certs) throws SecurityDeviceException;

    /**
     * Signs the binary data.
     *
     * @param data input
     * @param passwd user password
     * @return Data as pkcs#7 (cms) signature block.
     * @throws SecurityDeviceException
     */
    byte[] pkcs7Sign(byte[] data, String passwd) throws SecurityDeviceException;

    /**
     * Decrypts a Response of hosts, using PKCS#7 (CMS).
     * returns a byte-array with the decrypted Data.
     *
     *
     * @param data  the encrypted data
     * @param password  pin
     * @return the decrypted data as byte[]
     * @throws SecurityDeviceException
     */
    byte[] decrypt(byte[] data, String password) throws SecurityDeviceException;

    /**
     * Changes the password of the org-certificate.
     *
     * @param oldPassword  the old password of the org-certificate
     * @param newPassword   the new password of the org-certificate
     * @throws SecurityDeviceException
     * @throws IOException
     */
    void changePin(String oldPassword, String newPassword) throws SecurityDeviceException, IOException;

    /**
     * Encrypts a byte-array, using PKCS#7 (CMS).
     *
     * @param plain  the data to encrypt
     * @param key  the certificate containing the public key
     * @return the encrypted data
     * @throws GeneralSecurityException
     */
    byte[] encrypt(byte[] plain, X509Certificate key)
        throws GeneralSecurityException;

    // CHECKSTYLE:OFF
    String getDefaultNs();
    void setDefaultNs(String useNr);
    // CHECKSTYLE:ON
}
