package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.log.ClientLog;
import de.norrivia.client.shared.log.ClientLogFactory;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper for computing the activation-code MAC.
 */
public class GenericSecurityDevice {
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/GenericSecurityDevice.java#2 $";

    private GenericSecurityDevice() {  // can't instantiate this class
    }

    /**
     * Only for use at creation of new activation-token!<br>
     * Creates the mac.
     * @param data  the data to be maced
     * @param activationCode The ActivationCode.
     * @return       the 8-byte mac
     * @throws CryptoProviderException  when vital things go wrong
     */
    public static byte[] generateMac(byte[] data, String activationCode) throws CryptoProviderException {
        ClientLog log = ClientLogFactory.getLog(GenericSecurityDevice.class);
        // Pad the data
        byte[] paddedData = Util.doZeroPadding(data, Constants.DES_BLOCKSIZE);

        Key key = null;
        key = generateKeyFromActivationCode(activationCode);

        Cipher cipher = null;
        IvParameterSpec iVParameterSpec = new IvParameterSpec(Constants.NULLIV8);
        try {
            cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iVParameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoProviderException(e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoProviderException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoProviderException(e);
        } catch (InvalidKeyException e) {
            throw new CryptoProviderException(e);
        }
        log.debug("IV: " + Util.toString(cipher.getIV()));
        log.debug("Data to mac: " + Util.toString(paddedData));

        byte[] mac = null;
        try {
            mac = cipher.doFinal(paddedData);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoProviderException(e);
        } catch (BadPaddingException e) {
            throw new CryptoProviderException(e);
        }
        // the mac is the last cipher block
        byte[] maccedData = new byte[Constants.MAC_LENGTH];
        System.arraycopy(mac, mac.length - Constants.MAC_LENGTH, maccedData, 0, Constants.MAC_LENGTH);

        log.debug("Mac: " + Util.toString(maccedData));
        return maccedData;
    }

    /**
     * Generates the Key out of the activation-Code.
     *
     * @param activationCode  the ActivationCode
     * @return the Key as Key
     */
    private static Key generateKeyFromActivationCode(String activationCode) throws InvalidParameterException {
        // delete the '-'
        String key = activationCode.replaceAll("-", "").toUpperCase();
        // check length
        if (key.length() != 12) {
            throw new InvalidParameterException("Invalid length of activation code");
        }
        // are there '0' or 'O'
        if (key.indexOf("0") != -1 || key.indexOf("O") != -1) {
            throw new InvalidParameterException("Invalid character in activation code");
        }
        key = key.replace('Y', '0').replace('Z', 'O');
        // translate the String as a base-34-number
        byte[] orgKey = new BigInteger(key, 34).toByteArray();
        byte[] resultKey = new byte[7];
        // copy bytes of the number
        if (orgKey.length < 8) {
            System.arraycopy(orgKey, 0, resultKey, 7 - orgKey.length, orgKey.length);
        } else {
            // drop the leading byte
            System.arraycopy(orgKey, orgKey.length - 8 + 1, resultKey, 0, orgKey.length - 1);
        }
        return  new SecretKeySpec(Util.addParity(resultKey), "DES");
    }
}
