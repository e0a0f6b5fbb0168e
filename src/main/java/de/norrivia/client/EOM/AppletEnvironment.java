package de.norrivia.client.EOM;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;



/**
 * Frame that hosts an applet started as a program instead of inside a browser. It gives the applet
 * its stub and context, calls init and start, shows itself and ends the program when its window is
 * closed.
 */
public class AppletEnvironment extends Frame {

    Applet m_applet;

    /**
     * Parameters from the program arguments, each given as name=value. Names are kept in lower case
     * because applet parameter names do not depend on case.
     */
    Map<String, String> m_params = new HashMap<>();

    /**
     * Streams stored through the applet context, by key.
     */
    Map<String, InputStream> m_streams = new HashMap<>();

    /**
     * Shows the texts the applet passes to showStatus, as the status bar of a browser would.
     */
    Label m_statusLabel = new Label(" ");

    URL m_baseURL;


    public AppletEnvironment(Applet applet, String[] args) {
        m_applet = applet;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                int pos = args[i].indexOf('=');
                if (pos > 0) {
                    m_params.put(args[i].substring(0, pos).trim().toLowerCase(), args[i].substring(pos + 1));
                }
            }
        }
        // The working directory stands in for the page and the code base.
        try {
            m_baseURL = new File(System.getProperty("user.dir")).getAbsoluteFile().toURI().toURL();
        }
        catch (MalformedURLException ex) {
            m_baseURL = null;
        }

        String title = applet.getAppletInfo();
        setTitle(title != null ? title : applet.getClass().getName());
        setLayout(new BorderLayout());
        add(applet, BorderLayout.CENTER);
        add(m_statusLabel, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                m_applet.stop();
                m_applet.destroy();
                dispose();
                System.exit(0);
            }
        });

        applet.setStub(new EnvironmentStub());
        applet.init();
        applet.start();

        // The size the applet set for itself is kept as its preferred size, so pack gives it that
        // room.
        Dimension size = applet.getSize();
        if (size.width > 0 && size.height > 0) {
            applet.setPreferredSize(size);
        }
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }


    /**
     * Stub that joins the applet to this frame.
     */
    class EnvironmentStub implements AppletStub {
        EnvironmentContext m_context = new EnvironmentContext();

        public boolean isActive() {
            return true;
        }

        public URL getDocumentBase() {
            return m_baseURL;
        }

        public URL getCodeBase() {
            return m_baseURL;
        }

        public String getParameter(String name) {
            return name == null ? null : m_params.get(name.toLowerCase());
        }

        public AppletContext getAppletContext() {
            return m_context;
        }

        public void appletResize(int width, int height) {
            m_applet.setPreferredSize(new Dimension(width, height));
            pack();
        }
    }


    /**
     * Context of the one applet in this frame. Documents go to the desktop browser where there is
     * one, otherwise their address is printed.
     */
    class EnvironmentContext implements AppletContext {

        public AudioClip getAudioClip(URL url) {
            return Applet.newAudioClip(url);
        }

        public Image getImage(URL url) {
            return Toolkit.getDefaultToolkit().getImage(url);
        }

        public Applet getApplet(String name) {
            return name != null && name.equals(m_applet.getName()) ? m_applet : null;
        }

        public Enumeration<Applet> getApplets() {
            return Collections.enumeration(Collections.singletonList(m_applet));
        }

        public void showDocument(URL url) {
            showDocument(url, "_self");
        }

        public void showDocument(URL url, String target) {
            try {
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(url.toURI());
                    return;
                }
            }
            catch (Exception ex) {
                // No working browser: the address is printed below.
            }
            System.out.println("showDocument (" + target + "): " + url);
        }

        public void showStatus(String status) {
            m_statusLabel.setText(status == null ? " " : status);
        }

        public void setStream(String key, InputStream stream) {
            if (stream == null) {
                m_streams.remove(key);
            } else {
                m_streams.put(key, stream);
            }
        }

        public InputStream getStream(String key) {
            return m_streams.get(key);
        }

        public Iterator<String> getStreamKeys() {
            return m_streams.keySet().iterator();
        }
    }
}
