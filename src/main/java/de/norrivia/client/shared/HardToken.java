/*
 * Implements the token's key, certificate and PIN operations on a hardware token through PKCS#11,
 * wrapped by the IAIK library. `init` must run first. It loads the module, picks a token from the
 * slots that hold one, and records the PIN status and whether the card can hash before signing.
 * The later calls all read the chosen `m_token`, open a short-lived serial session, and log in
 * with the user PIN where they need private objects or writes. Each call logs out and closes the
 * session in a `finally` block, then throws any deferred `SecurityDeviceException`.
 * `generateKeypair` wipes and re-initialises the token and creates two RSA key pairs whose IDs
 * match what `getId` returns, so `sign`, `rsaDecrypt`, `getPublicKey`, `getCertificate` and
 * `setCertificate` can find them later.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.NoSlotException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.pkcs.pkcs7.DigestInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

/**
* On-card implementation of <code>NorriviaToken</code>
* using PKCS#11 functions with signature mechanism RSA_PKCS.
* 
* On card key generation is also supported.
*
* @see de.norrivia.client.shared.NorriviaToken
*/
public class HardToken
    extends NorriviaToken
    implements ConstantsPkcs11
{


   /**
    * Set by `init`, whose `getData()` result is handed to `Module.getInstance` to load the PKCS#11
    * library.
    */
   TokenParamSpec m_pkcs11Dll = null;     // PKCS#11 shared library name
   /**
    * Loaded and initialised in `init`, finalised and nulled in `release`; `getPinStatus` returns 0
    * without querying the card while this is null.
    */
   Module         m_pkcs11Module;

   /**
    * Returned by `init` through `needsPinDialog()`; the constructor and the Norrivia-label branch
    * of `init` both store 3, meaning both bits are set.
    */
   int            mNeedsPinDialog;         // 2 bits: pin needed | pin pad

   /**
    * When true, `sign` computes SHA-1 and the DigestInfo in software and signs with the no-hash
    * mechanism; `init` sets it from the token's mechanism info.
    */
   boolean        mNoSha1RsaPkcs;         /* mechanism CKM_RSA_PKCS_NOHASH needed?,
                                            * i.e. mechanism CKM_RSA_PKCS_HASH implementation for
                                            * signature creation not available for this token */

   TokenInfo      m_tokenInfo;

   /**
    * The token that `init` chooses; every operation except `loadKeystore`, `needsPinDialog`,
    * `getPinStatus` and `release` throws `InitializationErrorException` while it is null.
    */
   Token          m_token;

   public static final String VERSION = "$Id: //ExampleDepot/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/HardToken.java#3 $";

   /* token models with a known SO-PIN (used by debug builds only) */
   protected static final String[][] CardWithSoPin = {
      { "ePass2000",        "12345678" },
      { "eToken CardOS/M4", "12345678" },
      { "3384110107040000", "12345678" },
      { "23840D07030700C0", "12345678" },
      { "19C40300000D00C0", "12345678" } };


   /**
   *  @param create if case this token is only used
   *                in order to create entries for a new user on a new stick
   *                or not.
   */
   protected HardToken(boolean create)
   {
      super();
      mIsObjectChanged = false;
      m_pkcs11Module   = null;
      mNeedsPinDialog  = 3; // Default
      mNoSha1RsaPkcs  = true;
      m_tokenInfo      = null;
      m_token          = null;

      // Read by `init`: when true, the first token found is taken whatever its label, because it
      // is about to be initialised for a new user.
      mCreate = create;
   }


   /**
    *    @param location location of keystore
    *    @param type type of keystore
    */
   @Override
   public boolean loadKeystore(String location, int type)
   {
      // Keys and certificates live on the token, so nothing is loaded here; the method reports
      // success for any location and type.
      return true;
   }


   /**
    * Maps an index or qualifier to the object ID shared by keys and certificates. Only the parity
    * counts, so qualifier 2 selects the signing ID and 3 the encryption ID. A negative odd index
    * gives -1 from `%`, which falls to the default branch.
    */
   protected byte[] getId(int idx)
   {
      byte[] id = null;
      switch (idx % 2) // ignore qualifier
      {
         case 0:
            id = "NORRIVIA_SIGN".getBytes();
            break;
         case 1:
            id = "NORRIVIA_ENCR".getBytes();
            break;
         default:
            id = "NorriviaStick 1.0".getBytes();
      }

      return id;
   }


   /**
    * Changes PIN.
    *
    * @param oldPin The old pin
    * @param newPin The new pin
    *
    */
   public void changePin(String oldPin, String newPin)
       throws SecurityDeviceException
   {
      Session session = null;
      SecurityDeviceException exception = null;
      String info = null;

      log.info("changePin()");
      log.debug("Thread: " + Thread.currentThread());

      // Without a token chosen by `init` there is nothing to open a session on.
      if ( m_token == null ) throw new InitializationErrorException("PIN change failed");

      try
      {
         // Opens a serial read-write session, because changing the PIN modifies token state, which
         // PKCS#11 only allows in a read-write session.
         session = m_token.openSession(
             true,
             true,
             null,
             null );
         // The old PIN doubles as the login credential; a `CKR_USER_ALREADY_LOGGED_IN` error is
         // tolerated by the handler below.
         session.login( true, oldPin.toCharArray() );
      }
      catch (TokenException ex)
      {
         /* Accept 'already logged in' state, ignore it and try to change PIN nevertheless */
         if (((PKCS11Exception)ex).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN)
         {
            // A non-null session means opening succeeded and the login failed, so the session is
            // closed here; otherwise `openSession` itself threw.
            if (session != null)
            {
               try { session.closeSession(); } catch (TokenException ignore) {}
               session = null;
               info = "changePin : login failed: " + ex.getMessage();
            }
            else
               info = "changePin : open session failed: " + ex.getMessage();
            exception = TokenUtil.newException(ex,"changePin failed");
         }
      }

      // `exception` is still null either after a successful login or after an 'already logged in'
      // error, and in both cases `session` is non-null.
      if (exception == null)
      {
         try
         {
            // `setPIN` verifies the old PIN again and stores the new one for the logged-in user.
            session.setPIN(oldPin.toCharArray(), newPin.toCharArray());
         }
         catch (TokenException ex)
         {
            info = "PIN change failed " + ex.getMessage();
            exception = TokenUtil.newException(ex, "PIN change failed");
         }
         finally
         {
            if (session != null)
            {
               try
               {
                  // Logout has its own try so that a logout failure, for example when the login
                  // was tolerated as already done, still lets `closeSession` run.
                  try
                  {
                     session.logout();
                  }
                  catch (TokenException ignore) {}

                  session.closeSession();
               }
               catch (TokenException ignore) {}
            }
         }
      }

      // The error is rethrown only after the session has been released, so a failed change never
      // leaves a session open.
      if (exception != null)
      {
         log.error(info);
         throw exception;
      }
   }


   /**
    * Initialization of token. Must be called before NorriviaToken is used.
    *
    * @param dll Wrapper for DLL
    * @return Pin dialog setting.
    */
   public int init(TokenParamSpec dll)
       throws SecurityDeviceException,
              IOException
   {
      SecurityDeviceException exception = null;
      String info = null;

      Token token = null;

      log.info("init()");
      log.debug("Thread: " + Thread.currentThread());

      int idx;

      m_pkcs11Dll = dll;
      try
      {
          // Loads the PKCS#11 library named by the parameter spec; a loading failure surfaces as a
          // `TokenException` caught below.
          m_pkcs11Module = Module.getInstance(m_pkcs11Dll.getData());
          try
          {
            // `CKR_CRYPTOKI_ALREADY_INITIALIZED` is tolerated so that the module can be shared
            // with other code that initialised it first; any other error is rethrown to the outer
            // handler.
            m_pkcs11Module.initialize(null);
          }
          catch (PKCS11Exception ie)
          {
            // already initialised (0x191): go on with it, as ExternalToken does
            if (ie.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
            {
              throw ie;
            }
          }
          // The argument `true` restricts the list to slots that currently hold a token, so an
          // empty list means no device is inserted.
          Slot[] slotList = m_pkcs11Module.getSlotList( true );

          if ( slotList.length != 0 ) 
          {
             // Slots are inspected in order. A `TokenException` on one slot is logged and the loop
             // moves on to the next slot instead of aborting.
             for ( idx = 0; idx < slotList.length; idx++ )
             {
                try
                {
                   token     = slotList[idx].getToken(); 
                   m_tokenInfo  = token.getTokenInfo();

                   log.info("Token in Slot " + idx);
                   log.info("ManufacturerID     " + m_tokenInfo.getManufacturerID());
                   log.info("Label              " + m_tokenInfo.getLabel());
                   log.info("Model              " + m_tokenInfo.getModel());
                   log.info("SerialNumber       " + m_tokenInfo.getSerialNumber());
                   log.info("SoPinToBeChanged   " + m_tokenInfo.isSoPinToBeChanged());
                   log.info("UserPinToBeChanged " + m_tokenInfo.isUserPinToBeChanged());
                   log.info("TokenInitialized   " + m_tokenInfo.isTokenInitialized());
                   log.info("UserPinInitialized " + m_tokenInfo.isUserPinInitialized());
                   log.info("UserPinLocked      " + m_tokenInfo.isUserPinLocked());
                   log.info("UserPinCountLow    " + m_tokenInfo.isUserPinCountLow());

                   // The mechanism dump runs only when the build-info marker string ends with
                   // "DBG".
                   if( "__ANT_BUILDINFO__".endsWith("DBG") == true )
                   {
                      log.info("----- MECHANISM INFO: -----");
                      Mechanism[] mechanismList = token.getMechanismList();
                      for ( int i = 0; i < mechanismList.length; i++ )
                      {
                         log.info(
                            mechanismList[i].getName()                         +
                            "  Digest = "                                      +
                            mechanismList[i].isDigestMechanism()               +
                            "  FullEncryptDecrypt = "                          +
                            mechanismList[i].isFullEncryptDecryptMechanism()   +
                            "  FullSignVerify = "                              +
                            mechanismList[i].isFullSignVerifyMechanism()       +
                            "  SingleOperationEncryptDecrypt = "               +
                            mechanismList[i].isSingleOperationEncryptDecryptMechanism() +
                            "  SingleOperationSignVerify = "                   +
                            mechanismList[i].isSingleOperationSignVerifyMechanism());
                      }
                   }

                   // Two-bit status for the inspected token: bit 1 for locked, bit 2 for a low
                   // retry count. For example, a locked token with a low count gives 3.
                   mPinStatus = 0;
                   if ( m_tokenInfo.isUserPinLocked() )    mPinStatus |= 1;
                   if ( m_tokenInfo.isUserPinCountLow() )  mPinStatus |= 2;

                   // In create mode the first token with readable info is taken, whatever its
                   // label.
                   if ( mCreate == true )
                   {
                      m_token = token; // new user on new stick!
                      break;
                   }
                   else
                   {
                      // Compares only the first eight characters of the trimmed label,
                      // case-insensitively. "NORRIVIA Stick" trims and cuts to "NORRIVIA", which
                      // matches; a shorter label such as "Norr" is kept whole and never matches.
                      // The label "NorriviaStick 1.0" written by `generateKeypair` matches this
                      // check.
                      int nameLength = "Norrivia".length();
                      String tmpLabel = m_tokenInfo.getLabel().trim();
                      String label    = tmpLabel.length() < nameLength ? tmpLabel : tmpLabel.substring(0,nameLength);

                      /* Do not use the Model string for an identification */
                      if ( label.equalsIgnoreCase("Norrivia") )
                      {
                         // The dialog value is set to 3 only for a login-required token without a
                         // protected authentication path, such as a PIN pad.
                         if( ( m_tokenInfo.isLoginRequired()    == true ) &&
                             ( m_tokenInfo.isProtectedAuthenticationPath() == false ) )
                            mNeedsPinDialog = 3;

                         m_token = token;
                         break;
                      }
                      else if ( !m_tokenInfo.isTokenInitialized() )
                      {
                         /* an uninitialized token is kept as a fallback,
                          * a later Norrivia token still takes precedence
                          */
                         m_token = token;
                      }
                   }
                }
                catch (TokenException ex)
                {
                   log.error(ex.getMessage());
                }
            } // end-for loop

            // If the loop ended without a `break` and the chosen token is an earlier uninitialised
            // fallback, `m_tokenInfo` and `mPinStatus` still describe the last slot inspected and
            // are recomputed here for the fallback.
            if ( ( m_token != null ) && ( m_token != token ) )
            {
               /* the kept fallback: its info and PIN status, not those of the last inspected token */
               m_tokenInfo = m_token.getTokenInfo();
               mPinStatus  = ( m_tokenInfo.isUserPinLocked() ? 1 : 0 ) | ( m_tokenInfo.isUserPinCountLow() ? 2 : 0 );
            }

            // Slots were present, but none carried a matching label and none was uninitialised; in
            // non-create mode this is reported as an invalid device.
            if ( m_token == null )
            {
                info = "no appropriate token found";
                exception = new InvalidDeviceException(info);
            }
          }
          else 
          {
             info = "no slots with token present";
             exception = new NoSlotException(info);
          }
      }
      catch (TokenException ex)
      {
          info = ex.getMessage();
          exception = TokenUtil.newException(ex, "init failed");
      } // end-try

      // Errors are collected and thrown once, after logging; the mechanism check below runs only
      // on success, when `m_token` is non-null.
      if (exception != null)
      {
          log.error(info);
          throw exception;
      }

      /* check for availablitiy of CKM_RSA_PKCS_HASH: */
      MechanismInfo tmi = null;
      try
      {
         // Any failure to read the mechanism info, such as an unsupported mechanism, leaves `tmi`
         // null. That selects software hashing below instead of failing initialisation.
         tmi = m_token.getMechanismInfo( ConstantsPkcs11.MECHANISM_RSA_PKCS_HASH );
      }
      catch (Exception e)
      {
         log.debug("Cannot get MechanismInfo for " +
             ConstantsPkcs11.MECHANISM_RSA_PKCS_HASH.getName() +
             ": " + e.getMessage());
      }

      // The card-side hash mechanism is used only if the token reports it as usable for signing;
      // otherwise `sign` builds the DigestInfo itself.
      if( ( tmi == null ) ||
          ( tmi.isSign()  == false ) )
      {
         log.debug("... optional Mechanism " +
             ConstantsPkcs11.MECHANISM_RSA_PKCS_HASH.getName() +
             " not supported.");
         log.debug("Setting mNoSha1RsaPkcs = true;");
         mNoSha1RsaPkcs = true;
      }
      else
      {
         log.debug("Setting mNoSha1RsaPkcs = false;");
         mNoSha1RsaPkcs = false;
      }

    // Returns the dialog setting as it stands after token selection, which the caller uses to
    // decide how the PIN is collected.
    return( needsPinDialog() );
  } // end-of-init



   /**
    * Returns dialog type.
    *
    * @return Pin dialog setting.
    */
   public int needsPinDialog()
   {
     log.info("needsPinDialog()");
     log.debug("Thread: " + Thread.currentThread());

     return( mNeedsPinDialog );
   }



   /**
    * Gets PIN status of token.
    *
    * @return Current status of PIN.
    */
   public int getPinStatus()
       throws SecurityDeviceException
   {
      SecurityDeviceException exception = null;
      String info = null;

      log.info("getPinStatus()");
      log.debug("Thread: " + Thread.currentThread());

      // Reset first, so that without a module or token the method returns 0, meaning no PIN
      // problem.
      mPinStatus = 0;

      if( ( m_pkcs11Module != null ) &&
          ( m_token        != null ) )
      {
         try
         {
             TokenInfo tokenInfo = m_token.getTokenInfo();

             // The checks run from most to least severe, and only one status is reported. A locked
             // PIN wins over the final-try flag, which wins over the low-count flag. Unlike
             // `init`, this stores the named status constants rather than a bitmask.
             if ( tokenInfo.isUserPinLocked() ) 
                 mPinStatus = iStatusLocked;
             else if ( tokenInfo.isUserPinFinalTry() )
                 mPinStatus = iStatusLockedIfPinError;
             else if ( tokenInfo.isUserPinCountLow() )
                 mPinStatus = iStatusPreviousPinError;
         }
         catch (TokenException ex)
         {
            info = "getPinStatus failed " + ex.getMessage();
            exception = TokenUtil.newException(ex, "getPinStatus failed");
         }

         if (exception != null)
         {
            log.error(info);
            throw exception;
         }
      }
      return mPinStatus;
   }


   /**
    * Release the PKCS11 module.
    */
   public void release()
   {
     log.info("release()");
     log.debug("Thread: " + Thread.currentThread());

     if ( m_pkcs11Module != null )
     {
        try
        {
           // Calls `C_Finalize` on the library; any failure is only logged, because release has no
           // error path for the caller.
           m_pkcs11Module.finalize(null);
        }
        catch(Exception ex)
        {
           log.error(ex.getMessage());
        }
        // Nulling the field makes a second `release` call do nothing and makes `getPinStatus`
        // return 0 afterwards.
        m_pkcs11Module = null;
     }
     return;
   }



   @Override
   protected byte[] rsaDecrypt(byte[] buff,String aPin)
       throws SecurityDeviceException
   {
      byte[] plainData = null;
      SecurityDeviceException exception = null;
      String info = null;
      Session session = null;

      log.info("rsaDecrypt()");
      log.debug("Thread: " + Thread.currentThread());


      // Index 1 gives the `NORRIVIA_ENCR` ID that `setTemplate` assigns to the encryption key
      // pair.
      byte[] decryptID = getId(1);


      if ( m_token == null ) throw new InitializationErrorException("rsaDecrypt failed");

      try
      {
            // A read-only session is enough for decryption. The user login is needed because the
            // private key is a private object.
            session = m_token.openSession(
                true,
                false,
                null,
                null );
            session.login( true, aPin.toCharArray() );
      }
      catch (TokenException ex)
      {
         /* Accept 'already logged in' state, ignore it and continue nevertheless */
         if (((PKCS11Exception)ex).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN)
         {
            if (session != null)
            {
               try { session.closeSession(); } catch (TokenException ignore) {}
               session = null;
               info = "rsaDecrypt : login failed: " + ex.getMessage();
            }
            else
               info = "rsaDecrypt : open session failed: " + ex.getMessage();
            exception = TokenUtil.newException(ex,info);
         }
      }

      if (exception == null)
      {
         try
         {
            // The search template matches private RSA keys with the decrypt flag set and the
            // encryption ID. Only the first match from `findObjects(1)` is used.
            RSAPrivateKey decryptKey = new RSAPrivateKey();
            decryptKey.getDecrypt().setBooleanValue(Boolean.TRUE);
            decryptKey.getId().setByteArrayValue(decryptID);
            session.findObjectsInit(decryptKey);
            iaik.pkcs.pkcs11.objects.Object[] keys = session.findObjects(1);
            // The find operation must be finalised before `decryptInit`, because a session allows
            // only one active operation.
            session.findObjectsFinal();

            if (keys.length > 0)
            {
               PrivateKey privateKey = (PrivateKey) keys[0];
               // Uses the raw RSA PKCS mechanism; the token removes the padding, so `plainData` is
               // the unpadded message.
               session.decryptInit(ConstantsPkcs11.MECHANISM_RSA_PKCS_NOHASH, privateKey);
               plainData =  session.decrypt(buff);
            }
            else
            {
               info = "decryption failed: no decryption key";
               // A missing key is reported as a provider error rather than a token error, since
               // the session itself worked.
               exception = new CryptoProviderException(info);
            }
         }
         catch (TokenException ex)
         {
            info = ex.getMessage();
            exception = TokenUtil.newException(ex, "rsaDecrypt failed");
         }
         finally
         {
            if (session != null)
            {
               try
               {
                  try
                  {
                     session.logout();
                  }
                  catch (TokenException ignore) {}

                  session.closeSession();
               }
               catch (TokenException ignore) {}
            }
         }
      }

      if (exception != null)
      {
         log.error(info);
         throw exception;
      }

      return plainData;
   }



   @Override
   protected long generateKeypair(String aPin)
       throws SecurityDeviceException
   {
      long deviceSerial = 0L;

      SecurityDeviceException exception = null;
      String info = null;
      Session session = null;

      log.info("generateKeypair()");
      log.debug("Thread: " + Thread.currentThread());

      // Fails early when `init` chose no token, before anything destructive happens.
      if ( m_token == null )
         throw new InitializationErrorException("generateKeypair: " +
            "token initialization failed");


      try
      {
         //
         // Init token
         // ---------------------
         //
         TokenInfo   tokenInfo = m_token.getTokenInfo();
         // The trimmed model string is only compared against the debug SO-PIN table below.
         String tokenModel     = tokenInfo.getModel().trim();
         char[] soPin = null;


         // The known-SO-PIN table is consulted only when the build-info marker ends with "KNOWN
         // SO-PIN DBG". A matching model also forces software hashing for signatures.
         if( "__ANT_BUILDINFO__".endsWith("KNOWN SO-PIN DBG") == true )
         {
            for ( int i = 0; i < CardWithSoPin.length; i++ )
            {
               if (tokenModel.compareTo(CardWithSoPin[i][0]) == 0)
               {
                  soPin = CardWithSoPin[i][1].toCharArray();
                  mNoSha1RsaPkcs = true;
               }
            }
         }
         if (soPin == null)
         {
             /* Generate Security Officer PIN */
             byte[] randomBytes = new byte[(int)tokenInfo.getMaxPinLen()];
             SecureRandom r=new SecureRandom();
             r.nextBytes(randomBytes);
             soPin = new String(randomBytes).toCharArray();
         }

         // `C_InitToken` re-initialises the token with the SO-PIN and destroys the objects on it.
         // The label starts with "Norrivia", so a later `init` in normal mode selects this token.
         m_token.initToken(soPin, "NorriviaStick 1.0");


         //
         // Store User PIN
         // --------------
         //
         session = m_token.openSession(
             true,
             true,
             null,
             null );

         // `false` selects the Security Officer user type. The SO must be logged in for `initPIN`
         // to set the user PIN that every later user login relies on.
         session.login(false, soPin);
         session.initPIN(aPin.toCharArray());
         // The SO session is closed before the user session is opened below; the null assignment
         // keeps the `finally` block from touching a closed session.
         session.closeSession();
         session = null;

        //
        // Query mechanism information
        // ---------------------------
        //
         Mechanism[] mechs = m_token.getMechanismList();
         MechanismInfo  minfo = null;

         for (int i = 0; i < mechs.length; i++)
         {
            // Codes at or above `VENDOR_DEFINED` have no name in the library, so a placeholder is
            // logged for them.
            if( mechs[i].getMechanismCode() >= Mechanism.VENDOR_DEFINED.getMechanismCode() )
            {
               // no string available
               log.debug("CKM_VENDOR_DEFINED");
            }
            else log.debug(mechs[i].getName());

            // Only the raw RSA PKCS mechanism is looked up; its info supplies both the key size
            // and the usage flags for the templates.
            if( mechs[i].getMechanismCode() == MECHANISM_RSA_PKCS_NOHASH.getMechanismCode() )
            {
               minfo = m_token.getMechanismInfo(mechs[i]);
            }
         }

         // Without that mechanism no key pair is generated, but the token has already been
         // re-initialised at this point.
         if (minfo == null)
         {
            info = "No mechanism RSA_PKCS";
            exception = new CryptoProviderException(info);
         }

         //
         // Login for RSA key pair generation and key storage and generate RSA key pair
         // ----------------------------------------------------------------------------
         //
         if (exception == null)
         {
            session = m_token.openSession(
                true,
                true,
                null,
                null );

            // The user login lets the generated keys be created as private token objects owned by
            // the user.
            session.login(true, aPin.toCharArray());

           // Pass 0 makes the signing pair and pass 1 the encryption pair. If signing is
           // unsupported, pass 1 is skipped by the `break` and nothing is generated. If only
           // encryption is unsupported, the signing pair already exists when the exception is
           // thrown.
           for (int i = 0; i < 2; i++)
           {
               if (exception != null) break;

               MechanismInfo mi = null;
               switch (i)
               {
                  case 0:
                     if ( (minfo == null) || !minfo.isSign() )
                     {
                        info = "No signing mechanism RSA_PKCS";
                        exception = new CryptoProviderException(info);
                     }
                     else mi = minfo;
                     break;
                  case 1:
                     if ( (minfo == null) || !minfo.isEncrypt() )
                     {
                        info = "No encryption mechanism RSA_PKCS";
                        exception = new CryptoProviderException(info);
                     }
                     else mi = minfo;
                     break;
               }

               if (exception == null)
               {
                  RSAPublicKey    pubKey = new RSAPublicKey();
                  RSAPrivateKey priKey = new RSAPrivateKey();
                  setTemplate(i, mi, priKey, pubKey);
                  // Generates the pair on the card with the templates that `setTemplate` filled
                  // for this pass; the private key never leaves the token.
                  session.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN, pubKey, priKey);
              }
            }
         }
      }
      catch (TokenException ex)
      {
         info = "generateKeypair: " + ex.getMessage();
         exception = TokenUtil.newException(ex, info);
      }
      finally
      {
         if (session != null)
         {
            try
            {
               try
               {
                  session.logout();
               }
               catch (TokenException ignore) {}

               session.closeSession();
            }
            catch (TokenException ignore) {}
         }
      }

      if (exception != null)
      {
         log.error(info);
         throw exception;
      }
      return deviceSerial;
   }


   /**
    * Fills the public and private key templates for a pass of `generateKeypair`. Modes 0 and 1
    * produce the same IDs as `getId(0)` and `getId(1)`, so the lookups in `sign`, `rsaDecrypt`,
    * `getPublicKey` and `setCertificate` find these keys. For example, a mechanism maximum of 4096
    * bits yields 2048-bit keys, and a maximum of 1024 yields 1024-bit keys.
    */
   protected void setTemplate(int mode, MechanismInfo mi, RSAPrivateKey priKey, RSAPublicKey pubKey) 
   {
            byte[] publicExponent = new byte[] {
                (byte) 0x01, (byte) 0x00, (byte) 0x01 };
            byte[] id = null;
            String label = null;

            // key size is 2048 bits if supported by the mechanism, 1024 bits otherwise
            long modBits = (mi.getMaxKeySize() < 2048L) ? 1024L : 2048L;

            // The label equals the ID text, so a mode-0 key pair carries label and ID
            // `NORRIVIA_SIGN`.
            switch (mode)
            {
               case 0:
                  label = "NORRIVIA_SIGN";
                  id = "NORRIVIA_SIGN".getBytes();
                  break;
               case 1:
                  label = "NORRIVIA_ENCR";
                  id = "NORRIVIA_ENCR".getBytes();
                  break;
               default:
                  label = "NorriviaStick 1.0";
                  id = "NorriviaStick 1.0".getBytes();
            }
            log.info(
                  "generateKeypair(): Generating " +
                   modBits + "-Bit key.");

            // A placeholder subject (CN "NorriviaKey 1.0") is stored on both keys.
            // `setCertificate` later overwrites it with the certificate's subject DN for keys with
            // the same ID.
            iaik.asn1.structures.Name subject = new iaik.asn1.structures.Name();
            subject.addRDN(ObjectID.commonName, "NorriviaKey 1.0");

            // set the attributes in the new public key object
            pubKey.getModulusBits().setLongValue(new Long(modBits));
            // The public exponent is fixed; the modulus is left to the token, which fills it
            // during generation.
            pubKey.getPublicExponent().setByteArrayValue(publicExponent);
            pubKey.getToken().setBooleanValue(Boolean.TRUE);
            pubKey.getId().setByteArrayValue(id);
            pubKey.getSubject().setByteArrayValue(subject.getEncoded());
            pubKey.getLabel().setCharArrayValue(label.toCharArray());

            // set the attributes in the new private key object
            priKey.getSensitive().setBooleanValue(Boolean.TRUE);
            // Together with the sensitive flag above, this marks the private key as a user-only
            // token object that is created on the token, not as a session object.
            priKey.getPrivate().setBooleanValue(Boolean.TRUE);
            priKey.getToken().setBooleanValue(Boolean.TRUE);
            priKey.getId().setByteArrayValue(id);
            priKey.getSubject().setByteArrayValue(subject.getEncoded());
            priKey.getLabel().setCharArrayValue(label.toCharArray());

            // Both key pairs get the same usage flags, because `generateKeypair` passes the same
            // mechanism info on both passes.
            if (mi != null)
            {
               pubKey.getVerify().setBooleanValue(new Boolean(mi.isVerify()));
               pubKey.getVerifyRecover().setBooleanValue(new Boolean(mi.isVerifyRecover()));
               pubKey.getEncrypt().setBooleanValue(new Boolean(mi.isEncrypt()));
               pubKey.getDerive().setBooleanValue(new Boolean(mi.isDerive()));
               pubKey.getWrap().setBooleanValue(new Boolean(mi.isWrap()));

               priKey.getSign().setBooleanValue(new Boolean(mi.isSign()));
               priKey.getSignRecover().setBooleanValue(new Boolean(mi.isSignRecover()));
               priKey.getDecrypt().setBooleanValue(new Boolean(mi.isDecrypt()));
               priKey.getDerive().setBooleanValue(new Boolean(mi.isDerive()));
               priKey.getUnwrap().setBooleanValue(new Boolean(mi.isUnwrap()));
            }
            else
            {
               priKey.getSign().setBooleanValue(Boolean.TRUE);
               priKey.getDecrypt().setBooleanValue(Boolean.TRUE); 
               
               pubKey.getVerify().setBooleanValue(Boolean.TRUE);
               pubKey.getEncrypt().setBooleanValue(Boolean.TRUE);
            }

            /* do not update attributes with default values */
            pubKey.getKeyType().setPresent(false);
            // Key type and object class are marked absent, so they are not sent as explicit
            // attributes in the generation templates.
            pubKey.getObjectClass().setPresent(false);
            priKey.getKeyType().setPresent(false);
            priKey.getObjectClass().setPresent(false);
   } // end-of-setTemplate





   /**
    * Executes RSA signature operation with card.
    *
    * @param aPin PIN
    * @param dataToSign Input data to sign
    * @return RSA signature
    */
   @Override
   protected byte[] sign(byte[] dataToSign, String aPin, int qualifier)
      throws SecurityDeviceException
   {

      log.info("+++sign()");
       byte[] signedData = null;
       Session session = null;

       SecurityDeviceException exception = null;
       String info = null;

       log.debug("Thread: " + Thread.currentThread());


      // The qualifier both selects the key by parity via `getId` and, when it equals
      // `iSignatureWithoutHash`, turns off hashing.
      byte[] signID = getId(qualifier);

      if ( m_token == null ) throw new InitializationErrorException("Signature failed");

      try
      {
         // A read-only session is enough for signing; the user login unlocks the private signing
         // key.
         session = m_token.openSession(
             true,
             false,
             null,
             null );
         session.login(true, aPin.toCharArray() );
      }
      catch (TokenException ex)
      {
         /* Accept 'already logged in' state, ignore it and try to sign nevertheless */
         if (((PKCS11Exception)ex).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN)
         {
            if (session != null)
            {
               try { session.closeSession(); } catch (TokenException ignore) {}
               session = null;
               info = "sign : login failed: " + ex.getMessage();
            }
            else
               info = "sign : open session failed: " + ex.getMessage();
            exception = TokenUtil.newException(ex,info);
         }
      }

       // This debug output is written even when the login failed; the signing itself is skipped in
       // that case.
       log.debug("dataToSign:");
       log.debug(Util.toString(dataToSign));

      if (exception == null)
      {
        try
        {

           // Matches RSA private keys that have the sign flag and the chosen ID; only the first
           // match is used.
           RSAPrivateKey signKey = new RSAPrivateKey();
           signKey.getSign().setBooleanValue(Boolean.TRUE);
           signKey.getId().setByteArrayValue(signID);
           PrivateKey privateKey = null;

           session.findObjectsInit(signKey);
           iaik.pkcs.pkcs11.objects.Object[] keys = session.findObjects(1);
           session.findObjectsFinal();

           if ((keys != null) && (keys.length != 0))
           {
              privateKey = (PrivateKey) keys[0];

              byte[] tbsData; // data to be signed

              /* if the card does not support to do SHA-1 by itself */
              if( (mNoSha1RsaPkcs == true) && (qualifier != iSignatureWithoutHash) )
              {
                 // Software path: the input is hashed with SHA-1, and the 20-byte digest is
                 // wrapped in a DigestInfo with the configured algorithm identifier. The card then
                 // only pads and signs. For example, 100 input bytes become a 20-byte digest plus
                 // the DigestInfo header.
                 MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                 byte[] digest      = sha1.digest(dataToSign); 

                 DigestInfo di = new DigestInfo(ConstantsPkcs11.HASH_ALGORITHM_ID, digest);
                 tbsData = di.toByteArray();
                 session.signInit(
                     ConstantsPkcs11.MECHANISM_RSA_PKCS_NOHASH,
                     privateKey );
              }
              else
              {
                 // let the card do the hash operation
                 tbsData = dataToSign;
                 // With the no-hash qualifier the caller's bytes are signed as given, which
                 // assumes the caller passes a complete DigestInfo or other pre-built input.
                 // Otherwise the card hashes the data itself with the hash mechanism.
                 if (qualifier == iSignatureWithoutHash)
                    session.signInit(
                       ConstantsPkcs11.MECHANISM_RSA_PKCS_NOHASH,
                       privateKey );
                 else
                    session.signInit(
                       ConstantsPkcs11.MECHANISM_RSA_PKCS_HASH,
                       privateKey );
              }

              log.debug("tbsData:");
              log.debug(Util.toString(tbsData));
              // The result is the raw RSA signature block, as long as the key's modulus in bytes.
              signedData = session.sign(tbsData);
           }
           else
           {
              /* not initialized? */
              info = "sign : Signature key not found";
              // A missing signing key is treated as an invalid or uninitialised device.
              exception = new InvalidDeviceException(info);
           }
        }
        catch (NoSuchAlgorithmException ex)
        {
           info = "sign : Signature failed: " + ex.getMessage();
           exception = new CryptoProviderException(info, ex);
        }
        catch (TokenException ex)
        {
           info = "sign : Signature failed: " + ex.getMessage();
           log.error(info);
           exception = TokenUtil.newException(ex, info);
        }
        finally
        {
           if (session != null)
           {
              try
              {
                 try
                 {
                    session.logout();
                 }
                 catch (TokenException ignore) {}

                 session.closeSession();
              }
              catch (TokenException ignore) {}
           }
        }
      }

      if (exception != null)
      {
          log.error(info);
          throw exception;
      }

      log.info("---sign()");
      return( signedData );
   }

   @Override
   protected PublicKey getPublicKey(int aIdx /* SIGN or DECRYPT */)
       throws SecurityDeviceException
   {
      log.info("getPublicKey()");
      log.debug("Thread: " + Thread.currentThread());

      PublicKey pubKey = null;
      SecurityDeviceException exception = null;
      String info = null;

      Session session = null;


      if ( m_token == null ) throw new InitializationErrorException("find public key failed");

      try
      {
         // Looks the key up by ID only, so no PIN is needed; public keys are normally readable
         // without a login.
         byte[] id = getId(aIdx);
         RSAPublicKey publicKey = new RSAPublicKey();
         publicKey.getId().setByteArrayValue(id);

         // A read-only session without login. That is why the `finally` block below only closes
         // the session and does not log out.
         session = m_token.openSession(
             true,
             false,
             null,
             null );

         session.findObjectsInit(publicKey);
         iaik.pkcs.pkcs11.objects.Object[] keys = session.findObjects(1);
         session.findObjectsFinal();

         if (keys.length == 0)
         {
            info = "public key not found";
            exception = new InvalidDeviceException(info);
         }
         else
         {
            publicKey = (RSAPublicKey) keys[0];

            // `BigInteger(1, …)` reads the token bytes as an unsigned magnitude, so a modulus
            // whose first byte is 0x80 or higher stays positive.
            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(
                new BigInteger(1, publicKey.getModulus().getByteArrayValue()),
                new BigInteger(1, publicKey.getPublicExponent().getByteArrayValue()));

            // Converts the token object into a standard JCA `PublicKey`, so callers need no
            // PKCS#11 types.
            KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
            pubKey = rsaKeyFactory.generatePublic(pubKeySpec);
         }
      }
      catch (TokenException ex)
      {
         info = ex.getMessage();
         exception = TokenUtil.newException(ex, "find public key failed");
      }
      catch (NoSuchAlgorithmException ex)
      {
         info = ex.getMessage();
         exception = new CryptoProviderException("find public key failed", ex);
      }
      catch (InvalidKeySpecException ex)
      {
         info = ex.getMessage();
         exception = new CryptoProviderException("find public key failed", ex);
      }
      finally
      {
         if (session != null)
         {
            try
            {
               session.closeSession();
            }
            catch (TokenException ignore) {}
         }
      }

      if (exception != null)
      {
         log.error(info);
         throw exception;
      }
      return pubKey;
   }



   @Override
   protected X509Certificate getCertificate(int aIdx /* SIGN or DECRYPT */)
       throws SecurityDeviceException
   {

      log.debug("+++getCertificate()");

      iaik.x509.X509Certificate cert = null;

      SecurityDeviceException exception = null;
      String info = null;
      Session session = null;


      log.info("getCertificate()");
      log.debug("Thread: " + Thread.currentThread());


      // The certificate carries the same ID as its key pair: index 0 gives the signing
      // certificate, index 1 the encryption certificate.
      byte[] certId = getId(aIdx);

      X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
      certTemplate.getId().setByteArrayValue(certId);

      // `m_tokenInfo` can be null, so only a token that is known to be uninitialised is rejected.
      if ( m_token == null ) throw new InitializationErrorException("find certificate failed");
      /* m_tokenInfo may be null; only a known uninitialized token is rejected */
      if ( (m_tokenInfo != null) && (m_tokenInfo.isTokenInitialized() == false) )
         throw new InitializationErrorException("find certificate failed");

      try
      {
         // Certificates are public objects, so a read-only session without login is enough.
         session = m_token.openSession(
             true,
             false,
             null,
             null );

         session.findObjectsInit(certTemplate);
         // Only the first certificate with the ID is returned; `setCertificate` deletes older
         // certificates with that ID before storing a new one, keeping the match unique.
         iaik.pkcs.pkcs11.objects.Object[] certificates = session.findObjects(1);
         session.findObjectsFinal();

         if ( certificates.length == 0 )
         {
            info = "find certificate failed";
            exception = new InvalidDeviceException("find certificate failed");
         }
         else
         {
            certTemplate = (X509PublicKeyCertificate) certificates[0];

            // The stored DER value is parsed by the IAIK certificate class, which extends the
            // standard `X509Certificate` returned to callers.
            cert = new iaik.x509.X509Certificate(
                (certTemplate.getValue()).getByteArrayValue());
         }
      }
      catch (TokenException ex)
      {
         info = ex.getMessage();
         exception = TokenUtil.newException(ex, "find certificate failed");
      }
      catch (CertificateException ex)
      {
         info = ex.getMessage();
         exception = new CryptoProviderException("find certificate failed");
      }
      finally
      {
         if (session != null)
         {
            try
            {
               session.closeSession();
            }
            catch (TokenException ignore) {}
         }
      }

      if (exception != null)
      {
         log.error(info);
         throw exception;
      }

      log.debug("---getCertificate()");

      return cert;
   }

   @Override
   protected void setCertificate(X509Certificate[] cert, int aIdx, String aPin)
       throws SecurityDeviceException
   {
      SecurityDeviceException exception = null;
      Session session = null;
      String info = null;

      log.info("+++setCertificate()");
      log.debug("Thread: " + Thread.currentThread());

      // The certificate chain is written only after `init` has chosen a token.
      if (m_token == null) throw new InitializationErrorException("update of certificate failed");

      try
      {
         // A read-write session and a user login are needed to delete, create and modify token
         // objects.
         session = m_token.openSession(
             true,
             true,
             null,
             null );
         session.login(true, aPin.toCharArray() );
      }
      catch (TokenException ex)
      {
         /* Accept 'already logged in' state, ignore it and try to update certificate nevertheless */
         if (((PKCS11Exception)ex).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN)
         {
            if (session != null)
            {
               try { session.closeSession(); } catch (TokenException ignore) {}
               session = null;
               info = "setCertificate : login failed: " + ex.getMessage();
            }
            else
               info = "setCertificate : open session failed: " + ex.getMessage();
            exception = TokenUtil.newException(ex, info);
          }
       }

      if (exception == null)
      {
         try
         {
            // `cert[0]` is the end-entity certificate tied to the key pair selected by `aIdx`; any
            // further chain entries are stored under IDs derived from their keys.
            for (int j=0; j < cert.length; j++)
            {
                X509PublicKeyCertificate certificate = new X509PublicKeyCertificate();

                byte[] id = null;
                char[] label = null;

                // Adding 100 moves later chain entries out of the 0/1 cases. With `aIdx` 1, entry
                // 2 switches on 101 and takes the default branch. `cert[0]` with an index other
                // than 0 or 1 also lands there.
                switch (j==0?aIdx:aIdx+100)
                {
                   case 0:
                        label = "NORRIVIA_SIGN".toCharArray();
                        id = "NORRIVIA_SIGN".getBytes();
                        break;
                   case 1:
                        label = "NORRIVIA_ENCR".toCharArray();
                        id = "NORRIVIA_ENCR".getBytes();
                        break;
                   default:
                        label = "".toCharArray();

                        /* compute certificate ID as SHA-1 of modulus value of key in certificate */
                        java.security.interfaces.RSAPublicKey certKey = (java.security.interfaces.RSAPublicKey) cert[j].getPublicKey(); 
                        // The ID is the SHA-1 of the modulus in two's-complement form, so a
                        // 2048-bit modulus with its top bit set gives 257 input bytes, including a
                        // leading zero byte, and a 20-byte ID. This requires an RSA public key in
                        // the certificate.
                        byte[] input = certKey.getModulus().toByteArray();

                        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                        id = sha1.digest(input);
                }

                // The serial number is stored in its signed big-endian form, as
                // `BigInteger.toByteArray` returns it.
                byte[] serialNumber = cert[j].getSerialNumber().toByteArray();

                certificate.getToken().setBooleanValue(Boolean.TRUE);
                certificate.getPrivate().setBooleanValue(Boolean.FALSE);
                certificate.getLabel().setCharArrayValue(label);
                certificate.getId().setByteArrayValue(id);
                // Subject and issuer are cast to the IAIK `Name` type to get their DER encoding,
                // so the certificates must use IAIK names for their DNs.
                certificate.getSubject().setByteArrayValue(
                      ((iaik.asn1.structures.Name) cert[j].getSubjectDN()).getEncoded());
                certificate.getIssuer().setByteArrayValue(
                      ((iaik.asn1.structures.Name) cert[j].getIssuerDN()).getEncoded());
                certificate.getSerialNumber().setByteArrayValue(serialNumber); 

                byte[] encoded = cert[j].getEncoded();
                log.debug(
                      "certificate["    + j +
                      "]:"              + new String(label) +
                      " "               + Util.toString(id) +
                      " "               + new String(id));
                log.debug(Util.toString(encoded));


                // The full DER encoding becomes the object's value, which `getCertificate` parses
                // back.
                certificate.getValue().setByteArrayValue(encoded);

                /* delete old certificate with same attributes */
                X509PublicKeyCertificate cert2del = new X509PublicKeyCertificate();
                cert2del.getId().setByteArrayValue(id);

                // Each certificate with the same ID is destroyed before the new one is created.
                // The loop keeps calling `findObjects(1)` in the same search until nothing is
                // left, so duplicates from earlier writes are removed too.
                session.findObjectsInit(cert2del);
                iaik.pkcs.pkcs11.objects.Object[] certificates = session.findObjects(1);

                while (certificates.length > 0)
                {
                   session.destroyObject(certificates[0]);
                   certificates = session.findObjects(1);
                }
                session.findObjectsFinal();

                // Created only after the old search has been finalised, because a session allows
                // just one find operation at a time.
                session.createObject(certificate);

               // use this certificate to store subjectDN in appropriate key
              if (j == 0)
              {
                  // For the end-entity certificate only, the keys with the same ID get the real
                  // subject DN in place of the placeholder that `setTemplate` stored.
                  RSAPublicKey publicKey = new RSAPublicKey();

                  // A template holding only the subject attribute, so `setAttributeValues` changes
                  // nothing else on the keys.
                  GenericTemplate subjectTemplate = new GenericTemplate();
                  ByteArrayAttribute subjectAttribute = 
                      new ByteArrayAttribute(Attribute.SUBJECT);
                  subjectAttribute.setByteArrayValue(
                      ((iaik.asn1.structures.Name)
                           cert[j].getSubjectDN()).getEncoded());
                  subjectTemplate.addAttribute(subjectAttribute);

                  publicKey.getId().setByteArrayValue(id);
                  session.findObjectsInit(publicKey);
                  iaik.pkcs.pkcs11.objects.Object[] pubkeys =
                      session.findObjects(1);

                  // Every public key with this ID is updated, one object per `findObjects(1)`
                  // call, until the search is exhausted.
                  while (pubkeys.length > 0)
                  {
                     session.setAttributeValues(
                         (RSAPublicKey)pubkeys[0], subjectTemplate);
                         pubkeys = session.findObjects(1);
                  }
                  session.findObjectsFinal();

                  // The same subject update is applied to the private keys with this ID, which
                  // requires the user login made at the start.
                  RSAPrivateKey privateKey = new RSAPrivateKey();
                  privateKey.getId().setByteArrayValue(id);
                  session.findObjectsInit(privateKey);
                  iaik.pkcs.pkcs11.objects.Object[] prvkeys =
                      session.findObjects(1);

                 while (prvkeys.length > 0)
                 {
                    session.setAttributeValues(
                        (RSAPrivateKey) prvkeys[0], subjectTemplate);
                        prvkeys = session.findObjects(1);
                 }
                 session.findObjectsFinal();
              } // end-of-if 
            } // end-of-for
          }
          catch (TokenException ex)
          {
            info = ex.getMessage();
            exception = TokenUtil.newException(ex, "update of certificate failed");
          }
          catch (CertificateEncodingException ex)
          {
            info = ex.getMessage();
            exception = new CryptoProviderException("certificate decoding failed");
          }
          catch (NoSuchAlgorithmException ex)
          {
            info = ex.getMessage();
            exception = new CryptoProviderException("certificate ID generation failed");
          }
          finally
          {
            if (session != null)
            {
              try
              {
                // The logout and the close share one try block, and their errors are ignored, so
                // only an error recorded earlier reaches the caller.
                session.logout();
                session.closeSession();
              }
              catch (TokenException ignore) {}
            } // end-if
          } // end-finally
      }

      // Errors are rethrown after the session is released; on success every chain entry has been
      // written in order.
      if (exception != null)
      {
        log.error(info);
        throw exception;
      }

    log.info("---setCertificate()");
  } // end-of-setCertificate
} // end-of-class
