/*
 * Sends one HTTP request to the path /shutdown on a web server and reads the reply. main starts
 * from built-in defaults for host and port. It overlays them with WebServer.properties from the
 * working directory when that file exists, then lets parseCommandLine override both, so
 * command-line values win over the file. Any failure while contacting the server is swallowed, and
 * its stack trace is printed only when NorriviaCOALA.m_DEBUG_ON is set.
 */
package de.norrivia.client.form;

import de.norrivia.client.NorriviaCOALA;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class WebServerShutdown {

    private Properties fProperties = new Properties();

    /**
     * The constructor is private so that only main creates an instance; these defaults stay when
     * neither the file nor the arguments set a key.
     */
    private WebServerShutdown() {
        fProperties.put("host", "localhost");
        fProperties.put("port", "29995");
    }

    public static void main(String[] args) {
        WebServerShutdown wss = new WebServerShutdown();

        // Any error while reading the properties file is ignored, so the defaults and anything
        // already loaded stay in effect.
        try {
            // Konfigurationsdatei einlesen
            File f = new File("WebServer.properties");

            if (f.exists()) {
                try (FileInputStream fi = new FileInputStream(f)) {
                    wss.fProperties.load(fi);
                }
            }
        } catch (Throwable e) {}

        // Commandline einlesen
        parseCommandLine(wss, args);

        String host = (String) wss.fProperties.get("host");
        String port = (String) wss.fProperties.get("port");

        // Webserver herunterfahren
        try {
            System.out.println("WebServerShutdown: shutdown of web server " + host + ":" + port);

            URL url = new URL("http://" + host + ":" + port + "/shutdown");
            URLConnection urlc = url.openConnection();

            urlc.setAllowUserInteraction(false);
            urlc.setDoInput(true);
            urlc.setDoOutput(false);
            urlc.setUseCaches(false);

            urlc.connect();

            long length = urlc.getContentLength();
            // getInputStream sends the request and waits for the reply; an HTTP error status makes
            // it throw, which ends in the catch below.
            InputStream is = urlc.getInputStream();
            int bread = -1;
            byte[] b = new byte[512];

            // Reads at most 512 bytes, once; the bytes are not examined.
            bread = is.read(b);
            
            is.close();
        } catch (Throwable e) {
            if (NorriviaCOALA.m_DEBUG_ON) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the arguments left to right; -host and -port each consume the next argument by
     * advancing i inside the loop. Unknown arguments are skipped, and a repeated option overwrites
     * the earlier value. A missing or invalid value ends the JVM with exit status 1.
     */
    private static void parseCommandLine(WebServerShutdown wss, String[] args) {
        int i = 0;

        for (i = 0; i < args.length; i++) {
            if (args[i].equals("-host")) {
                // -host: Name oder Adresse des Webservers
                i++;
                if (i >= args.length) {
                    System.out.println("-host: host name missing");
                    System.exit(1);
                }

                if (args[i] == null || args[i].length() == 0) {
                    System.out.println("-host: host name missing");
                    System.exit(1);
                }

                wss.fProperties.put("host", args[i]);
            } else if (args[i].equals("-port")) {
                int n = 0;

                // -port: Portnummer für den Webserver
                i++;
                if (i >= args.length) {
                    System.out.println("-port: port number missing");
                    System.exit(1);
                }

                // Non-numeric input maps to -1, so it fails the same check as zero, negative
                // numbers and numbers above 65535.
                try {
                    n = Integer.parseInt(args[i]);
                } catch (NumberFormatException enf) {
                    n = -1;
                }

                // For example "8080" is accepted, while "70000" prints the message and exits.
                if (n <= 0 || n > 65535) {
                    System.out.println("-port: port number invalid (" + args[i] + ")");
                    System.exit(1);
                }

                wss.fProperties.put("port", args[i]);
            }
        }
    }
}
