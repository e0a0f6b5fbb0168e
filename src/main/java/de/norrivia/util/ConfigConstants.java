/*
 * Names of the transfer section and of its proxy IP and port keys.
 */
package de.norrivia.util;

public interface ConfigConstants {


	  public static final String INI_SECTION_TRANSFER = "Transfer";

	  public static final String INI_KEY_PROXY_IP = "ProxyIP";

	  public static final String INI_KEY_PROXY_PORT = "ProxyPort";


}
