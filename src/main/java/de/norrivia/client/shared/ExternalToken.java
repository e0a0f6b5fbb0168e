package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.NoSlotException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.pkcs.pkcs7.DigestInfo;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class ExternalToken extends SupportedToken
       implements ConstantsPkcs11
{
  public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/ExternalToken.java#4 $";

  protected Module m_pkcs11Module = null;
  protected TokenInfo m_tokenInfo = null;
  protected int m_NeedsPinDialog;
  protected byte[][] m_Id; // signature:0 encrypt:1
  protected boolean[] mNoSha1RsaPkcs;
  protected Token m_aToken[]; // signature:0 encrypt:1
  protected String m_serialNumber = null;

  /**
   * constructor
   */
  protected ExternalToken()
  {
    // bit 0x01: sign PIN needed, bit 0x02: encryption PIN needed
    m_NeedsPinDialog = iDlg4All;
    m_aToken = new Token[2];
    m_Id     = new byte[2][];
    mNoSha1RsaPkcs = new boolean[2];
    for (int i = 0; i < m_Id.length; i++)
    {
      m_aToken[i] = null;
      m_Id[i] = null;
      mNoSha1RsaPkcs[i] = false;
    }
  }

  @Override
  public boolean loadKeystore(String keyStorePassword, int signatureIndex)
                              throws SecurityDeviceException
  {
    // this is not needed for PKCS#11 devices !!!
    return true;
  }

  protected byte[] getId(int index)
  {
    return m_Id[index % 2];
  }

  @Override
  public byte[] registerNorriviaMember2(String macKey,
                                      String keyStorePassword,
                                      String namePart1,
                                      String namePart2,
                                      String nameCN)
                                      throws SecurityDeviceException
  {
    ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
    if (loadKeystore(keyStorePassword, 0))
    {
      try
      {
        X509Certificate cert = getCertificate(1);
        byte[] certBytes = cert.getEncoded();
        // PKCS#7 Data Container with signature and certificate
        byte[] buf = pkcs7Sign(certBytes, keyStorePassword);
        dataOutputStream.write(buf, 0, buf.length);
        byte[] mac = GenericSecurityDevice.generateMac(dataOutputStream.toByteArray(), macKey);
        dataOutputStream.write(mac, 0, mac.length);
      }
      catch (CertificateEncodingException cee)
      {
        log.error(cee.getMessage());
        throw new CryptoProviderException("registerNorriviaMember failed", cee);
      }
    }
    return dataOutputStream.toByteArray();
  }

  public int init(TokenParamSpec spec)
         throws SecurityDeviceException, IOException
  {
    int readResult = 0;
    int done = 0;
    Slot[] cardSlots;
    Token token;
    Mechanism[] mechanisms;
    try
    {
      log.info("initializing PKCS#11 library '"+spec.getData()+"' ...");
      log.debug("Thread: "+Thread.currentThread());
      m_pkcs11Module = Module.getInstance(spec.getData());
      try
      {
        m_pkcs11Module.initialize(null);
      }
      catch (PKCS11Exception ie)
      {
        if (ie.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
        {
          throw ie;
        }
      }
      // loop over slots
      cardSlots = m_pkcs11Module.getSlotList(true);
      for (int i = 0; i < cardSlots.length; i++)
      {
        try
        {
          token = cardSlots[i].getToken();
          m_tokenInfo = token.getTokenInfo();
          log.info("Token in Slot "+i+" ("+token.getSlot().getSlotID()+")");
          log.info("ManufacturerID     "+m_tokenInfo.getManufacturerID().replace('\u0000',' '));
          log.info("Label              "+m_tokenInfo.getLabel().replace('\u0000',' '));
          log.info("Model              "+m_tokenInfo.getModel().replace('\u0000',' '));
          log.info("SerialNumber       "+m_tokenInfo.getSerialNumber().replace('\u0000',' '));
          log.info("LoginRequired      "+m_tokenInfo.isLoginRequired());
          log.info("MinPinLen          "+m_tokenInfo.getMinPinLen());
          log.info("MaxPinLen          "+m_tokenInfo.getMaxPinLen());
          log.info("ProtectedAuthPath  "+m_tokenInfo.isProtectedAuthenticationPath());
          log.info("TokenInitialized   "+m_tokenInfo.isTokenInitialized());
          log.info("UserPinInitialized "+m_tokenInfo.isUserPinInitialized());
          log.info("UserPinToBeChanged "+m_tokenInfo.isUserPinToBeChanged());
          log.info("UserPinCountLow    "+m_tokenInfo.isUserPinCountLow());
          log.info("UserPinFinalTry    "+m_tokenInfo.isUserPinFinalTry());
          log.info("UserPinLocked      "+m_tokenInfo.isUserPinLocked());
          log.info("SoPinToBeChanged   "+m_tokenInfo.isSoPinToBeChanged());
          log.info("SoPinCountLow      "+m_tokenInfo.isSoPinCountLow());
          log.info("SoPinFinalTry      "+m_tokenInfo.isSoPinFinalTry());
          log.info("SoPinLocked        "+m_tokenInfo.isSoPinLocked());
          if ("__ANT_BUILDINFO__".endsWith("EXTERNHARDTOKEN DBG"))
          {
            // dump mechanism info if we are built in debug mode
            log.info("----- MECHANISM INFO: -----");
            mechanisms = token.getMechanismList();
            for (int m = 0; m < mechanisms.length; m++)
            {
              log.info(
                      mechanisms[m].getName()
                      + "  Digest = " + mechanisms[m].isDigestMechanism()
                      + "  FullEncryptDecrypt = " + mechanisms[m].isFullEncryptDecryptMechanism()
                      + "  FullSignVerify = " + mechanisms[m].isFullSignVerifyMechanism()
                      + "  SingleOperationEncryptDecrypt = " + mechanisms[m].isSingleOperationEncryptDecryptMechanism()
                      + "  SingleOperationSignVerify = " + mechanisms[m].isSingleOperationSignVerifyMechanism()
                      );
            }
          }
          String sn = m_tokenInfo.getSerialNumber().trim();
          if ((m_serialNumber != null) && (m_serialNumber.compareTo(sn) != 0))
          {
            // different CardSerialNumbers (two cards in one device)
            if ((m_Id[0] != null) && (m_Id[1] != null))
            {
              // both Ids found
              break;
            }
            else
            {
              // not both Ids found
              m_Id[0] = null;
              m_Id[1] = null;
              m_serialNumber = null;
              done = 0;
            }
          }
          if (m_tokenInfo.isTokenInitialized() ||
              m_tokenInfo.isUserPinInitialized())
          {
            m_serialNumber = sn;
            readResult = readSlot(token, done, false);
            if (readResult != 0)
            {
              boolean needsPin = m_tokenInfo.isLoginRequired() &&
                                 !m_tokenInfo.isProtectedAuthenticationPath();
              if ((readResult & 0x02) != 0)
              {
                if (needsPin)
                {
                  m_NeedsPinDialog |= iDlg4Decryption;
                }
                else
                {
                  m_NeedsPinDialog &= ~iDlg4Decryption;
                }
              }
              if ((readResult & 0x01) != 0)
              {
                if (needsPin)
                {
                  m_NeedsPinDialog |= iDlg4Signature;
                }
                else
                {
                  m_NeedsPinDialog &= ~iDlg4Signature;
                }
              }
              done |= readResult;
              for (int t = 0; t < 2; t++)
              {
                if ((readResult & 1 << t) != 0)
                {
                  m_aToken[t] = token;
                }
              }
            }
          }
        }
        catch (Exception sse)
        {
          log.debug(sse.getMessage());
          if ((m_Id[0] != null) && (m_Id[1] != null))
          {
            // both Ids found
            break;
          }
          else
          {
            // not both Ids found
            m_Id[0] = null;
            m_Id[1] = null;
            m_serialNumber = null;
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new InvalidDeviceException("Initialization failed", e);
    }
    if ((m_Id[0] != null) && (m_Id[1] != null))
    {
      readResult = needsPinDialog();
    }
    else
    {
      if (m_Id[0] == null)
      {
        log.info("signature key is missing");
      }
      if (m_Id[1] == null)
      {
        log.info("encryption key is missing");
      }
      throw new NoSlotException();
    }
    return readResult;
  }

  public int needsPinDialog()
  {
    log.info("needsPinDialog()");
    log.debug("Thread: "+Thread.currentThread());
    return m_NeedsPinDialog;
  }

  public int getPinStatus()
         throws SecurityDeviceException
  {
    SecurityDeviceException ret = null;
    String errorMessage = null;
    log.info("getPinStatus()");
    log.debug("Thread: "+Thread.currentThread());
    mPinStatus = 0;
    if (m_pkcs11Module != null)
    {
      try
      {
        TokenInfo tokenInfo;
        for (int i = 0; i < 2; i++)
        {
          if (m_aToken[i] != null)
          {
            tokenInfo = m_aToken[i].getTokenInfo();
            if (tokenInfo.isUserPinLocked())
            {
              mPinStatus = iStatusLocked;
            }
            else if (tokenInfo.isUserPinFinalTry() && mPinStatus != iStatusLocked)
            {
              mPinStatus = iStatusLockedIfPinError;
            }
            else if (tokenInfo.isUserPinCountLow() && mPinStatus == 0)
            {
              mPinStatus = iStatusPreviousPinError;
            }
          }
        }
      }
      catch (TokenException se)
      {
        errorMessage = se.getMessage();
        ret = TokenUtil.newException(se, "error getting PinStatus");
      }
      if (ret != null)
      {
        log.error(errorMessage);
        throw ret;
      }
    }
    return mPinStatus;
  }

  public void release()
         throws SecurityDeviceException
  {
    SecurityDeviceException ret = null;
    String errorMessage = null;
    log.info("release()");
    log.debug("Thread: "+Thread.currentThread());

    if (m_pkcs11Module != null)
    {
      try
      {
        m_pkcs11Module.finalize(null);
      }
      catch (TokenException se)
      {
        errorMessage = se.getMessage();
        ret = TokenUtil.newException(se, "error finalizing module");
      }
      if (ret != null)
      {
        log.error(errorMessage);
        throw ret;
      }
      m_pkcs11Module = null;
    }
  }

  @Override
  public byte[] rsaDecrypt(byte[] toBeDecrypted, String keyStorePassword)
         throws SecurityDeviceException
  {
    byte[] decrypted = null;
    SecurityDeviceException ret = null;
    String errorMessage = null;
    Session session = null;
    log.info("rsaDecrypt()");
    log.debug("Thread: "+Thread.currentThread());

    byte[] id = getId(1); // encryption (2)
    log.debug("decrypt with "+Util.toString(id));

    if (m_aToken[1] != null)
    {
      try
      {
        session = m_aToken[1].openSession(true, false, null, null);
        session.login(
                  true,
                  (m_NeedsPinDialog & iDlg4Decryption) != 0 ?
                         keyStorePassword.toCharArray() : null);
      }
      catch (TokenException te)
      {
        // 0x100 is USER_ALREADY_LOGGED_IN - which is OK
        if (((PKCS11Exception)te).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN)
        {
          if (session != null)
          {
            try
            {
              session.closeSession();
            }
            catch (TokenException te2) {}
            session = null;
            errorMessage = "rsaDecrypt : login failed: "+te.getMessage();
          }
          else
          {
            errorMessage = "rsaDecrypt : open session failed: "+te.getMessage();
          }
          ret = TokenUtil.newException(te, "rsaDecrypt failed");
        }
      }
    }
    else
    {
      throw new InitializationErrorException("rsaDecrypt failed");
    }
    if (ret == null)
    {
      try
      {
        RSAPrivateKey decryptionKeyTemplate = new RSAPrivateKey();
        decryptionKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
        decryptionKeyTemplate.getId().setByteArrayValue(id);
        session.findObjectsInit(decryptionKeyTemplate);
        iaik.pkcs.pkcs11.objects.Object[] decryptionKey = session.findObjects(1);
        session.findObjectsFinal();

        if (decryptionKey.length == 0)
        {
          errorMessage = "decryption failed: no decryption key";
          ret = new InvalidDeviceException(errorMessage);
        }
        else
        {
          PrivateKey decryptionKey2use = (PrivateKey)decryptionKey[0];
          try
          {
            Name subject = new Name(decryptionKey2use.getSubject().getByteArrayValue());
            log.debug("Subject : " + subject.toString());
          }
          catch (Exception e) {}
          session.decryptInit(MECHANISM_RSA_PKCS_NOHASH, decryptionKey2use);
          decrypted =session.decrypt(toBeDecrypted);
        }
      }
      catch (TokenException se)
      {
        errorMessage = "decryption failed "+se.getMessage();
        ret = TokenUtil.newException(se, "decryption failed");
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
            catch (TokenException se2) {}
            session.closeSession();
          }
          catch (TokenException se1) {}
        }
      }
    }
    if (ret != null)
    {
      log.error(errorMessage);
      throw ret;
    }
    return decrypted;
  }

  public void changePin(String oldPassword, String newPassword) throws SecurityDeviceException
  {
    throw new InternalErrorException("Function not implemented");
  }

  public void importReply(byte[] reply, String keystorePassword) throws InternalErrorException
  {
    throw new InternalErrorException("Function not implemented");
  }

  @Override
  protected X509Certificate getCertificate(int keyUsageForCertificate)
            throws SecurityDeviceException
  {
    iaik.x509.X509Certificate retCert = null;
    SecurityDeviceException ret = null;
    String errorMessage = null;
    log.info("getCertificate()");
    log.debug("Thread: "+Thread.currentThread());
    log.debug("GetCertificate("+keyUsageForCertificate+") ...");
    byte[] id = getId(keyUsageForCertificate);
    log.debug("ID["+keyUsageForCertificate+"] : "+Util.toString(id));
    X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
    certTemplate.getId().setByteArrayValue(id);
    // find certificate with ID
    if (m_aToken[keyUsageForCertificate] != null)
    {
      log.debug("SlotID : "+m_aToken[keyUsageForCertificate].getSlot().getSlotID());
      Session session = null;
      try
      {
        session = m_aToken[keyUsageForCertificate].openSession(true, false, null, null);
        session.findObjectsInit(certTemplate);
        iaik.pkcs.pkcs11.objects.Object[] sigCert = session.findObjects(1);
        session.findObjectsFinal();
        if (sigCert.length > 0)
        {
          log.debug(Util.toString(
                        ((X509PublicKeyCertificate)sigCert[0]).
                                getValue().getByteArrayValue()));
          retCert = new iaik.x509.X509Certificate(
                        ((X509PublicKeyCertificate)sigCert[0]).
                        getValue().getByteArrayValue());
        }
      }
      catch (TokenException se)
      {
        errorMessage = se.getMessage();
        ret = TokenUtil.newException(se, "find certificate failed");
      }
      catch (CertificateException ce)
      {
        errorMessage = ce.getMessage();
        ret = new CryptoProviderException("decoding certificate failed");
      }
      finally
      {
        if (session != null)
        {
          try
          {
            session.closeSession();
          }
          catch (TokenException se1) {}
        }
      }
      if (ret != null)
      {
        log.error(errorMessage);
        throw ret;
      }
    }
    else
    {
      throw new InitializationErrorException("getCertificate failed");
    }
    return retCert;
  }

  @Override
  protected byte[] sign(byte[] dataToSign, String keyStorePassword, int keyUsage)
            throws SecurityDeviceException
  {
    log.info("+++sign()");
    byte[] signature = null;
    SecurityDeviceException ret = null;
    String errorMessage = null;
    Session session = null;
    log.debug("Thread: "+Thread.currentThread());
    byte[] id = getId(keyUsage);
    log.debug("sign with "+Util.toString(id));

    if (m_aToken[keyUsage % 2] != null)
    {
      try
      {
        session = m_aToken[keyUsage % 2].openSession(true, false, null, null);
        session.login(
                true,
                (m_NeedsPinDialog & iDlg4Signature) != 0 ?
                       keyStorePassword.toCharArray() : null);
      }
      catch (TokenException te)
      {
        // 0x100 is USER_ALREADY_LOGGED_IN - which is OK
        if (((PKCS11Exception)te).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN)
        {
          if (session != null)
          {
            try
            {
              session.closeSession();
            }
            catch (TokenException te2) {}
            session = null;
            errorMessage = "sign : login failed: "+te.getMessage();
          }
          else
          {
            errorMessage = "sign : open session failed: "+te.getMessage();
          }
          ret = TokenUtil.newException(te, errorMessage);
        }
      }
    }
    else
    {
      throw new InitializationErrorException("sign failed");
    }
    log.debug("dataToSign:");
    log.debug(Util.toString(dataToSign));
    if (ret == null)
    {
      try
      {
        RSAPrivateKey signatureKeyTemplate = new RSAPrivateKey();
        signatureKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
        signatureKeyTemplate.getId().setByteArrayValue(id);
        session.findObjectsInit(signatureKeyTemplate);
        iaik.pkcs.pkcs11.objects.Object[] signatureKey = session.findObjects(1);
        session.findObjectsFinal();
        if (signatureKey.length > 0)
        {
          PrivateKey signKey2use = (PrivateKey)signatureKey[0];
          // for subject DEBUG
          try
          {
            Name subject = new Name(signKey2use.getSubject().getByteArrayValue());
            log.debug("Subject : " + subject.toString());
          }
          catch (Exception e) {}
          byte[] tbsdata = null;
          if (mNoSha1RsaPkcs[keyUsage%2] && (keyUsage != iSignatureWithoutHash))
          {
            byte[] hashed = MessageDigest.
                 getInstance("SHA-1").
                 digest(dataToSign);
            DigestInfo digestInfo;
            digestInfo = new DigestInfo(HASH_ALGORITHM_ID, hashed);
            tbsdata = digestInfo.toByteArray();
            session.signInit(MECHANISM_RSA_PKCS_NOHASH, signKey2use);
          }
          else
          {
            // hashing mechanism or plain RSA_PKCS
            tbsdata = dataToSign;
            if (keyUsage == iSignatureWithoutHash)
            {
              session.signInit(MECHANISM_RSA_PKCS_NOHASH, signKey2use);
            }
            else
            {
              session.signInit(MECHANISM_RSA_PKCS_HASH, signKey2use);
            }
          }
          log.debug("tbsData:");
          log.debug(Util.toString(tbsdata));
          signature = session.sign(tbsdata);
        }
        else
        {
          errorMessage = " sign : Signature key not found";
          ret = new InvalidDeviceException(errorMessage);
        }
      }
      catch (NoSuchAlgorithmException nsae)
      {
        errorMessage = " sign : "+nsae.getMessage();
        ret = new CryptoProviderException(errorMessage, nsae);
      }
      catch (TokenException se)
      {
        errorMessage = " sign : "+se.getMessage();
        ret = TokenUtil.newException(se, errorMessage);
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
            catch (TokenException se2) {}
            session.closeSession();
          }
          catch (TokenException se1) {}
        }
      }
    }

    if (ret != null)
    {
      log.error(errorMessage);
      throw ret;
    }
    log.info("---sign()");
    return signature;
  }

  /**
   * @param token      slot to read from
   * @param doneBefore flags for sign/crypt/sub cert; used to find out
   *                   if this slot is doublecarrier
   */
  protected int readSlot(Token token, int doneBefore, boolean isOneSlotkey)
            throws SecurityDeviceException
  {
    int ret = 0;
    SecurityDeviceException ex = null;
    String errorMessage = null;
    Session session = null;
    try
    {
      session = token.openSession(true, false, null, null);

      Mechanism[] mechanisms = null;

      MechanismInfo signMI = null;
      MechanismInfo hashSignMI = null;

      try
      {
        mechanisms = token.getMechanismList();
        if (Arrays.asList(mechanisms).contains(MECHANISM_RSA_PKCS_NOHASH))
        {
          signMI  = token.getMechanismInfo(MECHANISM_RSA_PKCS_NOHASH);
        }
        if (Arrays.asList(mechanisms).contains(MECHANISM_RSA_PKCS_HASH))
        {
          hashSignMI = token.getMechanismInfo(MECHANISM_RSA_PKCS_HASH);
        }
      }
      catch (TokenException te)
      {
        // 0x70 is MECHANISM_INVALID - which is OK
        if (((PKCS11Exception)te).getErrorCode() != PKCS11Constants.CKR_MECHANISM_INVALID)
        {
          errorMessage = "initialization failed : "+te.getMessage();
          ex = TokenUtil.newException(te, "initialization failed");
        }
      }

      log.info("searching certificates ...");
      Certificate certTemplate = new Certificate();
      session.findObjectsInit(certTemplate);
      iaik.pkcs.pkcs11.objects.Object[] certs = session.findObjects(1);
      while (certs.length > 0)
      {
        if (certs[0] instanceof X509PublicKeyCertificate)
        {
          try
          {
            X509PublicKeyCertificate x509pkCert =
                     (X509PublicKeyCertificate)certs[0];
            // ID from object
            byte[] id = x509pkCert.getId().getByteArrayValue();
            // Information from Certificate
            ByteArrayInputStream bais =
                     new ByteArrayInputStream(x509pkCert.
                            getValue().getByteArrayValue());
            CertificateFactory cf =
                     CertificateFactory.getInstance("X.509", "SUN");
            X509Certificate cert = (X509Certificate)
                        cf.generateCertificate(bais);
            int basicConstraints = cert.getBasicConstraints();
            bais.reset();
            byte[] certBytes = new byte[bais.available()];
            bais.read(certBytes, 0, certBytes.length);
            log.info("Certificate with ID : "+Util.toString(id)+
                     " (("+cf.getProvider()+")basicConstraints="+
                     basicConstraints+"):");
            try
            {
              Name subject = new Name(x509pkCert.getSubject().getByteArrayValue());
              log.debug("Subject : " + subject.toString());
            }
            catch (Exception e) {}
            log.info(Util.toString(certBytes));
            if (basicConstraints == -1)
            {
              boolean[] keyUsage = cert.getKeyUsage();
              if (keyUsage != null)
              {
                // do not use these certificates (QC statements extension)
                if ((cert.getExtensionValue("1.3.6.1.5.5.7.1.3")
                     != null) &&
                    keyUsage[1])// ... non repudiation
                {
                  if (m_qcCertificate == null)
                  {
                    // save qc certificate
                    m_qcCertificate = cert;
                  }
                  else
                  {
                    log.error("oops more then one qualified certificate !!!");
                  }
                  log.info("... is qualified certificate (not used, only CN is stored to XML)");
                }
                else if (keyUsage[0] || keyUsage[1] || keyUsage[2])
                {
                  if (keyUsage[2])
                  {
                    if ( // speedup
                         (m_Id[1] == null) ||
                         // replace a previous one only if no pure encryption
                         // certificate was found and this one is pure encryption
                         (((doneBefore & 0x08) == 0) &&
                          !keyUsage[0] &&
                          !keyUsage[1])
                       )
                    {
                      log.info("... is encryption certificate"+
                               (m_Id[1] == null ? "" :
                                  " (discarding previous)"));
                      m_Id[1] = id;
                      doneBefore |= 0x02;
                      ret |= 0x02;
                      if (!(keyUsage[0]||keyUsage[1]))
                      {
                        // encryption not non repudiation
                        doneBefore |= 0x08;
                        ret |= 0x08;
                      }
                    }
                    else
                    {
                      log.info("... is another encryption certificate (not used)");
                    }
                  }
                  if ( keyUsage[0] || keyUsage[1] ) // sign or non repudiation
                  {
                    if ( m_Id[0] != null &&   // speedup
                         ( ((doneBefore & 0x04) != 0) ||
                           keyUsage[2]
                         )
                       )
                     {
                       // prefer different card for different certificates
                       log.info("... is another signature certificate (not used)");
                     }
                     else
                     {
                       if(signMI != null && signMI.isSign())
                       {
                         if(hashSignMI == null || !hashSignMI.isSign())
                         {
                           log.debug("... optional Mechanism SHA1_RSA_PKCS not supported");
                           mNoSha1RsaPkcs[0] = true;
                         }

                        // signature or non-repudiation
                        log.info("... is signature certificate"+
                                 (m_Id[0] == null ? "" :
                                   " (discarding previous)"));
                        m_Id[0] = id;
                        doneBefore |= 0x01;
                        ret |= 0x01;
                        if (!keyUsage[2])
                        {
                          // signature or repudiation not encryption
                          doneBefore |= 0x04;
                          ret |= 0x04;
                        }
                       }
                       else
                       {
                         log.info("... required Mechanism RSA_PKCS not supported (not used)");
                       }
                     }
                  } // end sign or non repudiation
                } // end one or more useful keyusages
                else
                {
                  log.info("... is neither signature/non repudiation nor encrytion certificate !!!");
                }
              } // end if keyusage != null
              else
              {
                log.info("... has no keyusage !!! (not used)");
              }
            } // end if basicconstraints == -1
            else
            {
              log.info("... is not an enduser certificate !!! (basicConstraints="+basicConstraints+")");
            }
          }
          catch (CertificateException ce)
          {
            log.error("certificate check failed"+ce.getMessage());
          }
          catch (NoSuchProviderException nspe)
          {
            log.error("certificate check failed"+nspe.getMessage());
          }
        }
        // get next certificate
        certs = session.findObjects(1);
      }
      session.findObjectsFinal();
    }
    catch (TokenException ie)
    {
      errorMessage = ie.getMessage();
      ex = TokenUtil.newException(ie, "reading slot failed");
    }
    finally
    {
      if (session != null)
      {
        try
        {
          session.closeSession();
        }
        catch (Exception ee) {}
      }
    }
    if (ex != null)
    {
      log.error(errorMessage);
      throw ex;
    }
    return ret;
  }

}// Class ExternalToken
