// Stand-in for IAIK IXSIL iaik.ixsil.init.IXSILInit: only the members this project calls. init(URI)
// loads the init properties (init/properties/secunet-init.properties ships with the main code), which
// getInitProperty then answers from.
package iaik.ixsil.init;

import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.Properties;

public class IXSILInit {

  private static boolean printDebugLog = false;
  private static URI initPropertiesURI;
  private static Properties initProperties;

  private IXSILInit() {
  }

  public static void setPrintDebugLog(boolean print) {
    printDebugLog = print;
  }

  public static boolean getPrintDebugLog() {
    return printDebugLog;
  }

  /** Where the debug log goes (System.err). */
  public static PrintStream getDebugLogPrintStream() {
    return System.err;
  }

  /**
   * Loads the init properties from initPropertiesURI, a URL (file:, jar:, ...) or a path relative to
   * the working directory. Throws InitException where they can't be read; the properties loaded
   * before stay in force then.
   */
  public static synchronized void init(URI initPropertiesURI) throws InitException {
    if (initPropertiesURI == null) {
      throw new InitException("init properties URI is null");
    }
    java.net.URI location;
    try {
      location = new java.net.URI(initPropertiesURI.toString());
      if (!location.isAbsolute()) {
        location = new File(location.getPath()).getAbsoluteFile().toURI();
      }
    } catch (URISyntaxException e) {
      throw new InitException("invalid init properties URI: " + initPropertiesURI, e);
    }
    Properties props = new Properties();
    try (InputStream in = location.toURL().openStream()) {
      props.load(in);
    } catch (IOException | IllegalArgumentException e) {
      throw new InitException("cannot read init properties from " + location, e);
    }
    try {
      IXSILInit.initPropertiesURI = new URI(location.toString());
    } catch (URIException e) {
      throw new InitException("invalid init properties URI: " + location, e);
    }
    initProperties = props;
  }

  /** The absolute URI the init properties were loaded from, null before init. */
  public static URI getInitPropertiesURI() {
    return initPropertiesURI;
  }

  /** The value of an init property, null where it (or the initialisation) is missing. */
  public static String getInitProperty(String key) {
    Properties props = initProperties;
    return props == null ? null : props.getProperty(key);
  }
}
