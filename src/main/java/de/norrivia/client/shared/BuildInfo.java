/*
 * Reads the version, build number and optional build note from a properties resource on the
 * classpath. Each getter reloads the resource, so edits to the file show up without restarting.
 * getFullVersionInformation combines the three values into one display string and returns a
 * fallback text instead of throwing.
 */
package de.norrivia.client.shared;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Provides info about the "build", which means the current version of the application.
 */
public final class BuildInfo {

  private static final String BUILD_INFO_RESOURCE = "init/properties/build.info";

  private static final String PROP_VERSION = "version";
  private static final String PROP_BUILDNUMBER = "build-number";
  private static final String PROP_BUILDNOTE = "build-note";

  private BuildInfo() {

  }

  /**
   * The path is resolved from the class loader root, so it has no leading slash. A missing
   * resource makes getResourceAsStream return null, which becomes an IOException here.
   * Try-with-resources closes the stream even when load fails.
   */
  private static Properties loadBuildInfoProperties() throws IOException {
    Properties properties = new Properties();

    try (InputStream inputStream = BuildInfo.class.getClassLoader().getResourceAsStream(BUILD_INFO_RESOURCE)) {
      if (null == inputStream) {
        throw new IOException("Resource " + BUILD_INFO_RESOURCE + " not found.");
      } else {
        properties.load(inputStream);
      }
    }

    return properties;
  }

  /**
   * @return the version number
   * @throws IOException
   */
  public static String getVersion() throws IOException {
    return loadBuildInfoProperties().getProperty(PROP_VERSION);
  }

  /**
   * @return the build number
   * @throws IOException
   */
  public static String getBuildNumber() throws IOException {
    return loadBuildInfoProperties().getProperty(PROP_BUILDNUMBER);
  }

  /**
   * @return an optional build note
   * @throws IOException
   */
  public static String getBuildNote() throws IOException {
    return loadBuildInfoProperties().getProperty(PROP_BUILDNOTE);
  }

  /**
   * Only version and build number are required; the note is appended as it is. For example,
   * version 9.0, build number 42 and note beta give "9.0/42 beta". Loading the properties three
   * times means three separate reads of the resource.
   */
  public static String getFullVersionInformation() {
    try {
      String version = getVersion();
      String buildNumber = getBuildNumber();
      String buildNote = getBuildNote();

      if (null != version && null != buildNumber) {
        return version + "/" + buildNumber + " " + buildNote;
      } else {
        return "Version information not available.";
      }
    } catch (IOException e) {
      return "Version information not available from property file: '" + BUILD_INFO_RESOURCE + "' Reason: "
              + e.toString();
    }
  }
}
