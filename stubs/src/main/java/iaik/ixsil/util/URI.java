// Stand-in for IAIK IXSIL iaik.ixsil.util.URI: only the String constructor, absolutizeURI and
// toString this project calls, handing the parsing and resolving on to java.net.URI and java.net.URL.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.URIException;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class URI {

  private final java.net.URI uri;

  /** Parses a URI reference; "" (the same-document reference) is allowed, null is not. */
  public URI(String uri) throws URIException {
    if (uri == null) {
      throw new URIException("URI is null");
    }
    try {
      this.uri = new java.net.URI(uri);
    } catch (URISyntaxException e) {
      throw new URIException("invalid URI: " + uri, e);
    }
  }

  /**
   * Resolves uri against base. An absolute uri (or a null base) is returned as it is. Bases such
   * as "jar:file:/a.jar!/init/x.properties" are resolved the way java.net.URL does it.
   */
  public static URI absolutizeURI(URI base, URI uri) throws URIException {
    if (uri == null) {
      throw new URIException("URI is null");
    }
    if (uri.uri.isAbsolute() || base == null) {
      return uri;
    }
    try {
      return new URI(new URL(new URL(base.toString()), uri.toString()).toExternalForm());
    } catch (MalformedURLException e) {
      try {
        return new URI(base.uri.resolve(uri.uri).toString());
      } catch (IllegalArgumentException e2) {
        throw new URIException("cannot resolve " + uri + " against " + base, e2);
      }
    }
  }

  public String toString() {
    return uri.toString();
  }
}
