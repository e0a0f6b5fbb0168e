/*
 * Adds the PKCS#11 RSA PKCS#1 v1.5 mechanisms: one signs its input as given, the other has the
 * token hash it with SHA-1 first.
 */
package de.norrivia.client.shared;

import iaik.pkcs.pkcs11.Mechanism;

public interface ConstantsPkcs11 extends Constants {
  public final static String VERSION = "$Id: //ExampleDepot/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/ConstantsPkcs11.java#3 $";

  public final static Mechanism MECHANISM_RSA_PKCS_NOHASH = Mechanism.RSA_PKCS;
  public final static Mechanism MECHANISM_RSA_PKCS_HASH = Mechanism.SHA1_RSA_PKCS;

}
