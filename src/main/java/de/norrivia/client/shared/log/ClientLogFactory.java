/*
 * Hands out one ClientLog per reporting class, and all of them share a single static Config. That
 * Config gets its level flags from a classpath properties file. getLog caches instances in a map
 * keyed by Class. reloadConfig re-reads the file into the same Config object, so logs created
 * earlier see the new settings. If the file cannot be read at startup, the field defaults stay in
 * place: debug off, info and error on, output to System.out.
 */
package de.norrivia.client.shared.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ClientLogFactory {
	public static final String VERSION = "$Revision: 1.2 $";

	private static Map logs = new HashMap();
	private static Config config = new Config();

	private ClientLogFactory() {
		super();
	}

	/**
	 * Being synchronized makes the lookup and insert atomic, so two threads asking for the same
	 * class receive the same instance.
	 */
	public static synchronized ClientLog getLog(Class reportingClass) {
            if(reportingClass == null) throw new IllegalArgumentException("argument reportingClass may not be null");
            ClientLog log = (ClientLog) logs.get(reportingClass);
            if (log == null) {
                log = new ClientLog(config, reportingClass);
                logs.put(reportingClass, log);
            }
            return log;
	}

	/**
	 * An IOException leaves the current settings untouched, because the flags are assigned only
	 * after the whole file has been parsed.
	 */
	public static void reloadConfig() throws IOException {
		config.loadConfig();
	}

	protected static class Config {
		protected boolean debugEnabled = false;
		protected boolean infoEnabled = true;
		protected boolean errorEnabled = true;
		protected PrintStream out = System.out;

		/**
		 * A load failure here is reported on stderr instead of thrown, so initializing the factory
		 * still succeeds with the defaults.
		 */
		private Config() {
			try {
				loadConfig();
			} catch (IOException e) {
				System.err.println("error while initializing client logging system, using system defaults");
                e.printStackTrace();
			}
		}

		protected void loadConfig() throws IOException {
			// The file is found through Config's own class loader.
			InputStream is = Config.class.getClassLoader().getResourceAsStream("de/norrivia/client/shared/log/clientlog.properties");
			if (is == null) throw new IOException("de/norrivia/client/shared/log/clientlog.properties not found");
			Properties props = new Properties();
			try {
				props.load(is);
			} finally {
				is.close();
			}
			loadConfig(props);
		}

		/**
		 * A flag is enabled only when its value is "true", in any letter case. A missing key or
		 * any other value turns that level off, so a file without infoEnabled disables info even
		 * though the field default is true.
		 */
		protected void loadConfig(Properties props) {
			out = System.out;
			debugEnabled = "true".equalsIgnoreCase(props.getProperty("debugEnabled"));
			infoEnabled = "true".equalsIgnoreCase(props.getProperty("infoEnabled"));
			errorEnabled = "true".equalsIgnoreCase(props.getProperty("errorEnabled"));
		}
	}

 }
