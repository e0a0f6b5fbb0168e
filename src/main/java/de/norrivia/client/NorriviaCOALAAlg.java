/*
 * Exposes a fixed version string constant through a static getter.
 */
package de.norrivia.client;

public class NorriviaCOALAAlg
{
  private static final String m_COALAVERSION = "COALA Version 3.4.2a - 15.12.2005";

  public static String getM_COALAVERSION() {
    return m_COALAVERSION;
  }
  
}
