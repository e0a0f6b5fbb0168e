// Stand-in for IAIK IXSIL iaik.ixsil.keyinfo.KeyManagerImpl: collects the key providers whose
// X509Data make up the signature's KeyInfo (built with javax.xml.crypto.dsig.keyinfo).
package iaik.ixsil.keyinfo;

import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import org.w3c.dom.Document;

public class KeyManagerImpl {

  private final List<KeyProviderImplX509Data> providers = new ArrayList<KeyProviderImplX509Data>();

  public KeyManagerImpl(Document doc) {
  }

  public void addKeyProvider(KeyProviderImplX509Data provider) {
    if (provider == null) {
      throw new IllegalArgumentException("key provider is null");
    }
    providers.add(provider);
  }

  /** A KeyInfo with one X509Data (its certificates) per X509Data of the providers; null if none. */
  public KeyInfo newKeyInfo(KeyInfoFactory factory) {
    List<XMLStructure> content = new ArrayList<XMLStructure>();
    for (KeyProviderImplX509Data provider : providers) {
      for (X509Data data : provider.getX509Data()) {
        if (!data.getCertificates().isEmpty()) {
          content.add(factory.newX509Data(data.getCertificates()));
        }
      }
    }
    return content.isEmpty() ? null : factory.newKeyInfo(content);
  }
}
