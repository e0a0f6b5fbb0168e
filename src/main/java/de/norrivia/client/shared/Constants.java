/*
 * Shared cryptographic parameters for the client. It holds cipher transformation strings, block
 * and key sizes in bytes, RSA and SHA-1 settings, and IAIK AlgorithmID objects used when building
 * ASN.1 and X.509 structures.
 */
package de.norrivia.client.shared;

import iaik.asn1.structures.AlgorithmID;

public interface Constants {
  public final static String VERSION = "$Id: //ExampleDepot/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/Constants.java#4 $";

  public final static byte[] NULLIV16 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  public final static byte[] NULLIV8 = {0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * These transformations add no padding, so callers must pass input whose length is a multiple of
   * the block size: 16 bytes for AES and 8 for DES.
   */
  public final static String AES_ALGORITHM = "AES/CBC/NoPadding";
  public final static String DES_ALGORITHM = "DES/CBC/NoPadding";
  public final static String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";

  public final static int MAC_LENGTH = 8;

  public final static int AES_BLOCKSIZE = 16;
  public final static int DES_BLOCKSIZE = 8;
  /**
   * Sizes are in bytes, so 16 gives a 128-bit AES key.
   */
  public final static int AES_KEYSIZE = 16;
  public final static int DES_KEYSIZE = 8;

  public final static String DELIMITER = "-";

  // OID: DES-EDE3-CBC mit PKCS#5 Padding
  public final static AlgorithmID DES_EDE_PKCS5PAD =
          new AlgorithmID("1.2.840.113549.3.7", "DESede", "DESede/CBC/PKCS5Padding");

  /**
   * Modulus length in bits.
   */
  public final static int RSA_KEY_SIZE = 1024;
  public final static AlgorithmID RSA_ENC_ALGORITHM = AlgorithmID.rsaEncryption;

  public final static String HASH_ALGORITHM = "SHA-1";

  public final static AlgorithmID HASH_ALGORITHM_ID = AlgorithmID.sha1;
  // OID: signatureAlgorithm fuer SHA1WithRSA
  public final static AlgorithmID SIG_ALGORITHM_ID = AlgorithmID.sha1WithRSAEncryption;

  // OID: signatureAlgorithm fuer SHA1WithRSA
  public final static String SIG_ALGORITHM_OID = "1.2.840.113549.1.1.5";
}
