/*
 * Implements a software security token whose key material lives in a PKCS12 file. The constructor
 * picks a JCE provider that offers a PKCS12 keystore, and init records the file path. In create
 * mode init also prepares an empty in-memory store; otherwise it only checks that the file is
 * readable. Every key-using operation first calls loadKeystore when the store field is still null;
 * that call opens the file with the PIN and fills two key slots: slot 0 for signing and slot 1 for
 * encryption. Registration, certificate setting and PIN change write those slots back under the
 * aliases "SignatureKey" and "EncryptionKey" and save the whole store to the file.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PSECorruptExeption;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinInvalidException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.UserInvalidException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * This class is an implementation of NorriviaToken.
 * It provides all methods needed by the NORRIVIAClient.
 */
public class SoftToken extends NorriviaToken
{
    // keystore fields
	private PublicKey mKey1_pub = null;
	/**
	 * Slot 0 private key, filled by loadKeystore from the file or by generateKeypair; setKeyEntry
	 * writes it under "SignatureKey".
	 */
	private PrivateKey mKey1_priv = null;
	/**
	 * Slot 0 certificate chain; element 0 is taken as the key's own certificate and supplies
	 * mKey1_pub.
	 */
	private Certificate mCertChain1[] = null;
	private PublicKey mKey2_pub = null;
	private PrivateKey mKey2_priv = null;
	private Certificate mCertChain2[] = null;
	/**
	 * Null means "not loaded": loadKeystore returns at once when this is non-null, and it resets
	 * the field to null on every failure so that the next call reads the file again.
	 */
	private KeyStore store = null;
	/**
	 * Provider and keystore type found by the constructor; both are passed to KeyStore.getInstance
	 * in init and loadKeystore.
	 */
	private Provider mProvider = null;
	private String mPKCS12 = null;
	/**
	 * Pause in milliseconds placed between the two setKeyEntry calls in registration, PIN change
	 * and setCertificate.
	 */
	private static int SleepOneTick = 60;
	/**
	 * Default path; init replaces it with the value from the TokenParamSpec before any file
	 * access.
	 */
	private String keyStoreFilename = "softtoken.p12";
    

	/**
	 * Aliases chosen by loadKeystore: index 0 for the signature entry and index 1 for the
	 * encryption entry.
	 */
	private String mKeynames[] = null;

    /**
     * The version
     */
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/SoftToken.java#3 $";

    
    /**
     * Creates the SoftToken instance.
     *
     * Activates JCE tokens (keystore Objects) which are able to support pkcs12 key files.
     *
     * @param toCreate via the constructor it is specified if the SoftTokens should be reinitialized or not
     */
    protected SoftToken(boolean toCreate) {
		// Stored in the inherited mCreate flag, which init reads to choose between creating a new
		// keystore and only checking that the existing file is readable.
		mCreate = toCreate;
		// Both alias slots start as null, so the "not yet chosen" tests in loadKeystore's alias
		// selection begin from empty.
		mKeynames = new String[2];
		mKeynames[0] = null;
		mKeynames[1] = null;
		
		// Look up a PKCS12 keystore provider, printing all providers in debug builds
		Provider providers[];
		// Security.getProviders returns the installed providers in preference order.
		providers = Security.getProviders();
		String vPath = "";
		
		// The scan does not stop at the first hit, so the last provider in the list that has a
		// PKCS12 keystore entry wins. If no provider matches, mProvider and mPKCS12 stay null.
		for (int i=0; i < providers.length; i++) {
	    	if("__ANT_BUILDINFO__".endsWith("SOFTTOKEN DBG" ))
	        {
				System.out.println(i);
				System.out.println(providers[i].getName());
				System.out.println(providers[i].getInfo());
				System.out.println("-----------------------------------");
	        }
		    // Provider is a Properties table; its keys are service descriptions such as
		    // "KeyStore.PKCS12".
		    for (Iterator<Object> j = providers[i].keySet().iterator(); j.hasNext(); ) {
		        Object o = j.next();
		        if("__ANT_BUILDINFO__".endsWith("SOFTTOKEN DBG" ))
		        {
	            	System.out.println(o.toString() + vPath + "\t|||\t" + providers[i].get(o).toString());
		        }
		        String akey = o.toString();
		        if (akey.matches("KeyStore\\.PKCS12.*")) {
		            mProvider = providers[i];
		            // The type name is the text after the first dot. For example,
		            // "KeyStore.PKCS12" yields "PKCS12", which later becomes the type for
		            // KeyStore.getInstance.
		            mPKCS12 = akey.substring(akey.indexOf('.')+1);
		            log.info(akey+" provider is " + mProvider.getName());
		        }
		    }
		}
	}

	/**
	 * Checks the password characters and makes sure a store is present. It then lets the
	 * superclass build the registration request and stores both slots' private keys with their
	 * chains, each protected by the password. Finally it rewrites the keystore file and returns
	 * the superclass's request bytes unchanged.
	 */
	@Override
	public byte[] registerNorriviaMember2 (String macKey, String password, String namePart1, String namePart2, String nameCN)
		throws SecurityDeviceException 
	{
		if (!checkPin(password)){
			throw new PinInvalidException("registerNorriviaMember failed");
		}

		// In create mode init has already set store to an empty keystore, so the file is read only
		// when no store exists yet.
		if ((store == null) && !loadKeystore(password, 0)) {
			throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
		}

		// The setKeyEntry calls below use the key and chain fields as they stand after this call.
		// KeyStore rejects a private key entry that has no certificate chain.
		byte[] reg_request = super.registerNorriviaMember2(macKey, password, namePart1, namePart2, nameCN);
		
		try 
		{
			log.debug("   store.setKeyEntry(SignatureKey)");
			store.setKeyEntry("SignatureKey", mKey1_priv, password.toCharArray(), mCertChain1);
			try {
				Thread.sleep(SleepOneTick);
			}
			catch (InterruptedException e){
				log.debug(e.getMessage());
			}
			log.debug("   store.setKeyEntry(EncryptionKey)");
		    store.setKeyEntry("EncryptionKey", mKey2_priv, password.toCharArray(), mCertChain2);
		} 
		catch (Exception e) 
		{	
			log.error("SoftToken-Exception (Saving key data in keystore) leaving with = " + e.toString());
			throw new CryptoProviderException ("SoftToken-Exception (Saving key data in keystore) leaving with = " + e.toString());
		}

		// Opening the FileOutputStream truncates the existing file before store writes it.
		// changePin instead writes to a temporary file and moves it into place.
		try (FileOutputStream fos = new FileOutputStream(keyStoreFilename)) {
			log.debug("   store.store(" + keyStoreFilename + ")");
		    store.store(fos, password.toCharArray());
		} catch (Exception e) {
			log.error("SoftToken-Exception (Saving keystore) leaving with = " + e.toString());
			throw new CryptoProviderException ("SoftToken-Exception (Saving keystore) leaving with = " + e.toString());
		}

		return reg_request;
	}

    public void changePin(String old_password, String new_password )throws SecurityDeviceException
    {
        if(!checkPin(new_password))
        {
            throw new PinInvalidException("changePin failed");
        }
        FileOutputStream newKeyStore = null;
        // For example, "softtoken.p12" becomes "softtoken.p12.tmp", in the same directory as the
        // keystore.
        File tmp_keystore = new File( this.keyStoreFilename + ".tmp");
        if((null == store) && !loadKeystore(old_password, -1)) 
        {
            throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
        }
    
        try 
        {
            log.debug("opening SoftToken : " + tmp_keystore.getAbsolutePath());
            newKeyStore = new FileOutputStream(tmp_keystore.getAbsolutePath());

            store.setKeyEntry("SignatureKey", mKey1_priv, new_password.toCharArray(), mCertChain1);
            try {
                Thread.sleep(SleepOneTick);
            }
            catch (InterruptedException e){
                log.debug(e.getMessage());
            }
            store.setKeyEntry("EncryptionKey", mKey2_priv, new_password.toCharArray(), mCertChain2);
            store.store(newKeyStore, new_password.toCharArray());
            // The stream is closed before the move so that the moved file holds the complete
            // store.
            newKeyStore.close();
            
            File old_keystore = new File( this.keyStoreFilename );
            Files.move(tmp_keystore.toPath(), old_keystore.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e)
        {
            log.error("SoftToken-Exception (Saving keystore) leaving with = " + e.toString());
            if(null != newKeyStore)
            {
                try
                {
                    newKeyStore.close();
                }
                catch (IOException e1) {}
            }
            // On any failure the partial temporary file is removed and the original keystore file
            // is left as it was.
            tmp_keystore.delete();
            throw new CryptoProviderException ("SoftToken-Exception (Saving keystore) leaving with = " + e.toString());
    
        }
    }

	/**
	 * Takes the keystore path from tokenData. In create mode the file must be writable or
	 * creatable, and an empty store is built only in memory; nothing is saved until a later store
	 * call. Otherwise only read access is checked, and loading waits for the first loadKeystore.
	 * Returns needsPinDialog().
	 */
	public int init( TokenParamSpec tokenData )	throws SecurityDeviceException, IOException {
		keyStoreFilename = tokenData.getData();
		
		File the_keystore = new File(keyStoreFilename);
		if (mCreate)
		{	
			try {
				// canWrite is false for a file that does not exist, so createNewFile then makes an
				// empty file. An existing read-only file makes createNewFile return false, which
				// leads to InvalidDeviceException.
				if (the_keystore.canWrite() || the_keystore.createNewFile()) {
				} else {
					throw new InvalidDeviceException("Pathname " + keyStoreFilename + " no create/write access!");			
				}	
			} catch (IOException e){
				log.error("Pathname " + keyStoreFilename + " no write access!" + e.toString());
				throw new InvalidDeviceException("Pathname " + keyStoreFilename + " no access!", e);
			}

			try {
				store = KeyStore.getInstance(mPKCS12, mProvider);
				// Loading with null input initializes an empty keystore; a KeyStore must be loaded
				// before setKeyEntry or store can be used.
				store.load(null, null);
			} catch (GeneralSecurityException e) {
				log.error("SoftToken-Exception (Creating keystore) leaving with = " + e.toString());
				throw new CryptoProviderException("SoftToken-Exception (Creating keystore) leaving with = " + e.toString());
			}
		}
		else
		{
			if (!the_keystore.canRead()){
				throw new InvalidDeviceException("Pathname " + keyStoreFilename + " no read access!");
			}
		}
		return needsPinDialog();
	}

	/**
	 * Returns true at once if a store is already loaded, and false if the file is missing. Load
	 * errors are mapped to specific exceptions. The method then picks the signature and encryption
	 * aliases by certificate key usage and reads both private keys with the same PIN. It returns
	 * false on a security error while reading keys, and true once both slots are filled.
	 */
	@Override
	public boolean loadKeystore(String pin, int useenc) throws SecurityDeviceException {
		FileInputStream fis = null;
		Enumeration<String> allofthealiases = null;
		if (store!=null) {
			// already loaded
			return true;
		}
		
		File the_keystore = new File(keyStoreFilename);
		if(!the_keystore.exists()) {
			log.info("KeyStore does not exist ! KeyStore=" + the_keystore.getAbsolutePath());
			return false;
		}
		try {
			fis = new FileInputStream(the_keystore);
			store = KeyStore.getInstance(mPKCS12, mProvider);
			try {
				// A null PIN is passed to the keystore as an empty password.
				store.load(fis, pin == null ? new char[0] : pin.toCharArray());
			} catch (IOException e1) {
				// map the provider's failure message to a specific exception
				fis.close();
				fis = null;
				store = null;
				// The exception type is chosen by searching the provider message, and the order of
				// the tests matters. A message with "integrity" or "Sequence tag error" gives
				// PSECorruptExeption, even if it also mentions "password". Otherwise "failed to
				// decrypt" or "password" gives PinInvalidException when it contains "/ by zero" or
				// "not ASCII", and PinIncorrectException if not. For example, "keystore password
				// was incorrect" gives PinIncorrectException.
				String ex_message=null;
				ex_message = e1.getMessage();
				if(ex_message == null) {
					throw new InvalidDeviceException("Login failed", e1);
				} else if( (ex_message.indexOf("integrity") != -1) || (ex_message.indexOf("Sequence tag error") != -1) ) {
					throw new PSECorruptExeption("PSE is corrupt", e1);
				} else if(ex_message.indexOf("failed to decrypt") != -1 || ex_message.indexOf("password") != -1) {
					if ((ex_message.indexOf("/ by zero") != -1) || (ex_message.indexOf("not ASCII") != -1)){
						throw new PinInvalidException("Login failed", e1);
					} else if (ex_message.indexOf("adding") != -1 ) {
						throw new PinIncorrectException("Login failed", e1);//wrong PIN
					} else {
						throw new PinIncorrectException("Login failed", e1);//wrong PIN
					}
				} else {
					throw new InvalidDeviceException("Login failed", e1);
				}
			} catch (NoSuchAlgorithmException e2) {
				fis.close();
				fis = null;
				store = null;
				throw new CryptoProviderException("Login failed", e2);				
			} catch (CertificateException e3) {
				fis.close();
				fis = null;
				store = null;
				throw new CryptoProviderException("Login failed", e3);				
			}
			// Closed on the success path; each catch above already closes the stream before
			// throwing.
			fis.close();
		} catch (IOException e) {
			log.error("SoftToken-Exception (Loading keystore) leaving with = " + e.getMessage());
			throw new InvalidDeviceException("SoftToken-Exception (Loading keystore) leaving with = " + e.getMessage());
		} catch (GeneralSecurityException e) {
			log.error("SoftToken-Exception (Loading keystore) leaving with = " + e.getMessage());
			throw new InvalidDeviceException("SoftToken-Exception (Loading keystore) leaving with = " + e.getMessage());
		}
		
		try {
			// Every alias is checked. An encryption candidate needs keyEncipherment and a
			// signature candidate needs digitalSignature or nonRepudiation. A later match replaces
			// an earlier one only if it lacks the other role's bit. Example: alias A has
			// digitalSignature and keyEncipherment, and alias B has keyEncipherment only. A first
			// fills both slots, then B replaces A in slot 1, giving signature=A and encryption=B.
			for (allofthealiases = store.aliases(); allofthealiases.hasMoreElements(); ) {
				String an_alias = allofthealiases.nextElement();
				// Each certificate is re-parsed through the SUN X.509 factory to get an
				// X509Certificate. Certificates without a key usage extension are never chosen.
				CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
		        byte[] encodedCert = store.getCertificate(an_alias).getEncoded();
	            X509Certificate cert = null;
	            cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(encodedCert));
		        if (cert instanceof X509Certificate) {
		            if (cert.getBasicConstraints() != -1) {
		                // skip CA certs
		                continue;
		            }
		            // key usage bits: 0 digitalSignature, 1 nonRepudiation, 2 keyEncipherment
		            boolean KeyUsage[] = cert.getKeyUsage();
		            if (KeyUsage != null) {
		                if (KeyUsage[2] && ((mKeynames[1] == null)||(!KeyUsage[0])) ) {
		                    mKeynames[1] = an_alias;
		                }
		                if ((KeyUsage[0] || KeyUsage[1]) && ((mKeynames[0] == null)||!KeyUsage[2])) {
		                    mKeynames[0] = an_alias;
		                }
		            }
		        }
			}
			// Both roles must be found; the signature slot is checked first, so a store lacking
			// both keys reports the signature key.
			if (mKeynames[0] == null) {
				throw new InvalidDeviceException("Private signature key was not found in keystore");
			} else if (mKeynames[1] == null) {
				throw new InvalidDeviceException("Private encryption key was not found in keystore");
			}
			// Each key entry is opened with the same PIN that unlocked the store.
			if (null == (mKey1_priv = (PrivateKey)store.getKey(mKeynames[0], pin.toCharArray()))) {
				throw new InvalidDeviceException("Private signature key was not found in keystore");
			}
			if (null==(mCertChain1 = store.getCertificateChain(mKeynames[0]))) {
				throw new InvalidDeviceException("Signature certificate was not found in keystore");
			}
			// The public key comes from the first certificate of the chain, the entry's own
			// certificate.
			mKey1_pub = mCertChain1[0].getPublicKey();
			
			if (null == (mKey2_priv = (PrivateKey) store.getKey(mKeynames[1], pin.toCharArray()))) {
				throw new InvalidDeviceException("Private encryption key was not found in keystore");
			}
			if (null==(mCertChain2 = store.getCertificateChain(mKeynames[1]))) {
				throw new InvalidDeviceException("Encryption certificate was not found in keystore");
			}
			mKey2_pub = mCertChain2[0].getPublicKey();
		} catch (InvalidDeviceException e) {
			store = null;
			throw e;
		} catch (GeneralSecurityException e) {
			store = null;
			log.error("SoftToken-Exception (Loading keys) leaving with = " + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * The software token holds no handle or session that would need releasing.
	 */
	public void release() {
		return;
	}

	/**
	 * Decrypts with the slot 1 (encryption) private key using RSA with PKCS#1 v1.5 padding,
	 * loading the store first if needed. Bad padding or a wrong input size becomes
	 * UserInvalidException; any other error becomes CryptoProviderException.
	 */
	@Override
	public byte[] rsaDecrypt(byte[] cipherbytes, String pin) throws SecurityDeviceException {
		Cipher localRSA = null;
		byte[] opres;
		
		if ((store == null) && !loadKeystore(pin, 1)) {
			throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
		}
		try
		{
		    localRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		    localRSA.init(Cipher.DECRYPT_MODE, mKey2_priv);
	
		    opres = localRSA.doFinal(cipherbytes);
		}
		catch (BadPaddingException e)
		{
			log.error("Decryption of session key failed " + e.toString());
			throw new UserInvalidException("Decryption of session key failed");
		}
		catch (IllegalBlockSizeException e)
		{
			log.error("Decryption of session key failed " + e.toString());
			throw new UserInvalidException("Decryption of session key failed");
		}
		catch (java.lang.Exception e)
		{
			log.error("SoftToken-Exception leaving with = " + e.toString());
			throw new CryptoProviderException("SoftToken-Exception leaving with = " + e.toString());
		}

		return opres;		
	}

	/**
	 * Needs a store, either from the file or an empty one from create mode. Generates two 2048-bit
	 * RSA pairs from one generator: the first goes into slot 0 (signature), the second into slot 1
	 * (encryption). Only the fields change here; the keystore file is written later by the
	 * setKeyEntry calls in registration, setCertificate or changePin. The certificate chain fields
	 * are not touched.
	 */
	@Override
	protected long generateKeypair(String pin) throws SecurityDeviceException {
		long the_object = 0;
		KeyPairGenerator kpg = null;
		
		log.debug("+++generateKeypair()");
		if ((store == null) && !loadKeystore(pin, 0)) {
			throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
		}
		
		try 
		{
			kpg = KeyPairGenerator.getInstance("RSA");
		}
		catch (java.lang.Exception e)
		{
			log.error("SoftToken-Exception leaving with = " + e.toString());
			throw new CryptoProviderException("SoftToken-Exception leaving with = " + e.toString());
		}
		
		try 
		{
			log.debug("initialize random ...");
			// left to seed itself from system entropy
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			kpg.initialize(2048, sr);
			log.debug("initialization finished");
		}
		catch (java.lang.Exception e)
		{
			log.error("SoftToken-Exception leaving with = " + e.toString());
			throw new CryptoProviderException("SoftToken-Exception leaving with = " + e.toString());
		}

		for (int kty = 0; kty < 2; ++kty) {
			KeyPair kp = null;
			
			log.debug("generate key " + kty + " ...");
			kp = kpg.genKeyPair();
			if (kp == null) {
				log.info("SoftToken-Exception: Couldn't generate key.");
				throw new CryptoProviderException("SoftToken-Exception: Couldn't generate key.");
			}
			if (0 == kty) 
			{
				mKey1_priv = kp.getPrivate();
				mKey1_pub = kp.getPublic();
			}
			else if (1 == kty) 
			{
				mKey2_priv = kp.getPrivate();
				mKey2_pub = kp.getPublic();
			}			
			else 
			{	//Unknown key ID
				log.info("SoftToken-Exception: Unknown key ID !");
				throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
			}
		}

		log.debug("---generateKeypair()");
		
		// Always returns 0.
		return the_object;
	}

	/**
	 * Returns the inherited iDlg4All value for every call.
	 */
	public int needsPinDialog() {
		return iDlg4All;
	}

    /**
     * Always reports 0 and also resets the inherited mPinStatus to 0.
     */
    public int getPinStatus() throws SecurityDeviceException {
        mPinStatus = 0;
        return mPinStatus; 
    }

	/**
	 * Does not load the keystore itself, so loadKeystore or setCertificate must have filled the
	 * chain first. A null chain becomes CryptoProviderException. Any useenc other than 0 or 1 is
	 * rejected as an unknown key ID.
	 */
	@Override
	@SuppressWarnings("cast")
	protected X509Certificate getCertificate(int useenc) throws SecurityDeviceException  {
		X509Certificate the_cert = null;

		if (useenc == 0) {
			try
			{	
				the_cert = (X509Certificate) mCertChain1[0];
			}
			catch(NullPointerException e){
				throw new CryptoProviderException("SoftToken-Exception: missing certificate");
			}
		}
		else if (useenc == 1) {
			try 
			{
				the_cert = (X509Certificate) mCertChain2[0];
			}
			catch(NullPointerException e){
				throw new CryptoProviderException("SoftToken-Exception: missing certificate");
			}
		}
		else {
			log.info("SoftToken-Exception: Unknown key ID !");
			throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
		}
		return the_cert;
	}

	/**
	 * The slot is chosen by the parity of useenc: even values use the signature key and odd values
	 * the encryption key. For example, 2 selects slot 0 and 3 selects slot 1, while -1 gives a
	 * remainder of -1 and is rejected. When useenc equals the inherited iSignatureWithoutHash, the
	 * given bytes get a raw RSA private-key operation with PKCS#1 padding and no hashing.
	 * Otherwise the Signature algorithm named by Constants.SIG_ALGORITHM_OID hashes and signs
	 * them.
	 */
	@Override
	protected byte[] sign(byte[] datatobesigned, String pin, int useenc) throws SecurityDeviceException {
		byte[] signed_bytes;
		PrivateKey the_priv_key = null;
		Signature the_signature = null;

		log.info("+++sign()");
		if ((store == null) && !loadKeystore(pin, 0)) {
			throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
		}
		if (useenc % 2 == 0) {
			the_priv_key = mKey1_priv;
		}
		else if (useenc % 2 == 1) {
			the_priv_key = mKey2_priv;
		}
		else {
			log.info("SoftToken-Exception: Unknown key ID !");
			throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
		}
		
		// Getting sig
		if (useenc==iSignatureWithoutHash) {
			Cipher localRSA = null;
			byte[] opres;
			try {
			    localRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			    localRSA.init(Cipher.ENCRYPT_MODE, the_priv_key);
			    opres = localRSA.doFinal(datatobesigned);
			} catch (java.lang.Exception e) {
				log.error("SoftToken-Exception: Provider does not support RSA Signing ! Exception=" + e.toString());
				throw new CryptoProviderException("SoftToken-Exception: Provider does not support RSA Signing! Exception=" + e.toString());
			}
			signed_bytes = opres;
		} else {
			try {
			    the_signature = Signature.getInstance(Constants.SIG_ALGORITHM_OID);
			} catch (java.lang.Exception e) {
				log.error("SoftToken-Exception: Provider does not support SHA-1/RSA Signing ! Exception=" + e.toString());
				throw new CryptoProviderException("SoftToken-Exception: Provider does not support SHA-1/RSA Signing! Exception=" + e.toString());
			}
			try {
			    the_signature.initSign(the_priv_key);
			    the_signature.update(datatobesigned);
			    signed_bytes = the_signature.sign();			    
			} catch (java.lang.Exception e) {
				log.error("SoftToken-Exception: Unsufficient support of JCE-Provider. Provider does not support SHA-1/RSA Signing ! Exception=" + e.toString());
				throw new CryptoProviderException("SoftToken-Exception: Unsufficient support of JCE-Provider. Provider does not support SHA-1/RSA Signing! Exception=" + e.toString());
			}
		}
		log.info("---sign()");

		return signed_bytes;
	}

	/**
	 * Returns the slot's public key field without loading the keystore; it is null until
	 * loadKeystore, generateKeypair or setCertificate has set it.
	 */
	@Override
	protected PublicKey getPublicKey(int useenc) throws SecurityDeviceException {
		PublicKey pub_key = null;
		
		if(useenc == 0) {
			pub_key = mKey1_pub;
		}
		else if(useenc == 1) {
			pub_key = mKey2_pub;
		}
		else{
			log.info("SoftToken-Exception: Unknown key ID !");
			throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
		}
		
		return pub_key;
	}

	/**
	 * Checks if the public key belong to one of the certificates
	 * 
	 * @param certs array of certificates.
	 * @param useenc 0 for the signature key or 1 for the encryption key.
	 * @return TRUE if the public key belong to one of the certificates.
	 */
	private boolean isPubKey_in_Cert(X509Certificate certs[], int useenc){
		// Compares against the slot's current public key, so setCertificate must call this before
		// it replaces that key from the new chain.
		X509Certificate cert = null;
		PublicKey pub_key = null;
		
		if(useenc == 0) {
			pub_key = mKey1_pub;
		}
		else if(useenc == 1) {
			pub_key = mKey2_pub;
		}
		else{
			log.info("SoftToken-Exception: Unknown key ID !");
			return false;
		}
		
		// A match anywhere in the array is enough, not only at index 0; null array elements are
		// skipped.
		for (int idx = 0; idx < certs.length; idx++)
		{
			cert = certs[idx];
			if (cert != null) {
				PublicKey localpub = cert.getPublicKey();
				// Keys are compared by their encoded bytes, so two key objects with the same key
				// material match even when they are different instances.
				if (Arrays.equals(pub_key.getEncoded(), localpub.getEncoded())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks the password characters, loads the store if needed and rejects a chain that does not
	 * contain the slot's current public key. It then replaces that slot's chain and public key and
	 * rewrites only that slot's keystore entry. Finally it saves the whole store to the file.
	 */
	@Override
	protected void setCertificate( X509Certificate certs[], int keytype, String password ) throws SecurityDeviceException {
		log.debug("+++setCertificate()");
		if (!checkPin(password)){
			throw new PinInvalidException("setCertificate failed");
		}
		
		if ((store == null) && !loadKeystore(password, -1)) {
			throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
		}

		if (!isPubKey_in_Cert(certs, keytype)){
			log.info("SoftToken-Exception: Wrong certificates !");
			throw new CryptoProviderException("SoftToken-Exception: Wrong certificates.");
		}

		if(keytype == 0) {
			mCertChain1 = certs;
			mKey1_pub = mCertChain1[0].getPublicKey();
		}
		else if(keytype == 1){
			mCertChain2 = certs;
			mKey2_pub = mCertChain2[0].getPublicKey();
		}
		else {
			log.info("SoftToken-Exception: Unknown key ID !");
			throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
		}
		if (certs.length > 0) 
		{
			try 
			{
				Thread.sleep(SleepOneTick);
			}
			catch (InterruptedException e){
				log.debug(e.getMessage());
			}
			// Only the entry for the given keytype is rewritten; the other alias keeps the key,
			// password and chain it already had in the store.
			try 
			{
			    if(keytype == 0)
			    {
			    	log.debug("   store.setKeyEntry(SignatureKey)");
			        store.setKeyEntry("SignatureKey", mKey1_priv, password.toCharArray(), mCertChain1);
			    } 
			    else if(keytype == 1)
			    {
			    	log.debug("   store.setKeyEntry(EncryptionKey)");
			        store.setKeyEntry("EncryptionKey", mKey2_priv, password.toCharArray(), mCertChain2);
			    }
			} catch (Exception e) {
				log.error("SoftToken-Exception (Saving key data in keystore) leaving with = " + e.toString());
				throw new CryptoProviderException ("SoftToken-Exception (Saving key data in keystore) leaving with = " + e.toString());
			}

			// Like registration, this truncates and rewrites the keystore file in place, using the
			// password passed to this call.
			try (FileOutputStream fos = new FileOutputStream(keyStoreFilename))
			{
				log.debug("   store.store(" + keyStoreFilename + ")");
			    store.store(fos, password.toCharArray());
			} catch (Exception e) {
				log.error("SoftToken-Exception (Saving keystore) leaving with = " + e.toString());
				throw new CryptoProviderException ("SoftToken-Exception (Saving keystore) leaving with = " + e.toString());
			}
		}
		log.debug("---setCertificate()");
	}
	
	
	/**
	 * Checks if the pin consists only of printable ASCII characters.
	 * 
	 * Here only symbols have to match, no remote PIN status check!
	 * 
	 * @param pin the pin to check.
	 * 
	 * @return TRUE if pin matches or FALSE otherwise.
	 * 
	 * @throws SecurityDeviceException
	 */
	protected boolean checkPin(String pin) throws SecurityDeviceException {
		// The class runs from space to tilde, so the empty string passes, "abc 12" passes and "pä"
		// fails. A null pin throws NullPointerException from String.matches.
		return (pin.matches("[ -~]*"));
	}

}
