package de.norrivia.client.form;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Lokaler FormWebServer: nimmt die POST-Daten der Formulare entgegen und gibt sie an einen
 * PostHandler weiter. Ein GET /shutdown (WebServerShutdown) beendet ihn.
 * <p>
 * Host und Port stehen in WebServer.properties im Arbeitsverzeichnis (Schlüssel host, port);
 * fehlen Datei oder Schlüssel, gelten dieselben Vorgaben wie bei WebServerShutdown.
 */
public class NorriviaClientWebServer {

	private static final String DEFAULT_HOST = "localhost";
	private static final String DEFAULT_PORT = "29995";

	private HttpServer m_Server;
	private ExecutorService m_Executor;
	private PostHandler m_PostHandler;
	private boolean m_Stopped = false;

	public NorriviaClientWebServer() {
	}

	/**
	 * Startet den Webserver.
	 *
	 * @param conf wird nicht ausgewertet (Aufrufer uebergeben null); es gilt WebServer.properties
	 * @return den Port, an dem der Webserver lauscht, oder -1, wenn er nicht starten konnte
	 */
	public int startup(Object conf) {
		Properties props = new Properties();
		props.put("host", DEFAULT_HOST);
		props.put("port", DEFAULT_PORT);
		// Konfigurationsdatei einlesen; Fehler lassen die Vorgaben stehen
		try {
			File f = new File("WebServer.properties");
			if (f.exists()) {
				FileInputStream fi = new FileInputStream(f);
				props.load(fi);
				fi.close();
			}
		}
		catch (Throwable e) {}
		String host = props.getProperty("host", DEFAULT_HOST).trim();
		int port;
		try {
			port = Integer.parseInt(props.getProperty("port", DEFAULT_PORT).trim());
		}
		catch (NumberFormatException e) {
			port = Integer.parseInt(DEFAULT_PORT);
		}

		try {
			m_Server = HttpServer.create(new InetSocketAddress(host, port), 0);
			m_Executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "NorriviaClientWebServer");
				t.setDaemon(true);
				return t;
			});
			m_Server.setExecutor(m_Executor);
			m_Server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					handleRequest(exchange);
				}
			});
			m_Server.start();
			return m_Server.getAddress().getPort();
		}
		catch (Exception e) {
			System.out.println("NorriviaClientWebServer: Start an " + host + ":" + port
					+ " fehlgeschlagen: " + e);
			m_Server = null;
			if (m_Executor != null) {
				m_Executor.shutdown();
			}
			return -1;
		}
	}

	/**
	 * Jede POST-Anfrage geht ab jetzt an diesen PostHandler. Läuft der Webserver nicht, liefert
	 * dessen wait4Post sofort null.
	 */
	public void startRequestHandler(PostHandler handler) {
		synchronized (this) {
			m_PostHandler = handler;
			if (m_Server != null && !m_Stopped) {
				return;
			}
		}
		handler.close();
	}

	private void handleRequest(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if ("POST".equalsIgnoreCase(method)) {
			InputStream in = exchange.getRequestBody();
			byte[] body = in.readAllBytes();
			in.close();
			PostHandler handler;
			synchronized (this) {
				handler = m_PostHandler;
			}
			if (handler == null) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
			}
			else {
				// bleibt offen, bis der PostHandler antwortet
				handler.addPost(body, exchange);
			}
		}
		else if ("GET".equalsIgnoreCase(method) && "/shutdown".equals(path)) {
			PostHandler.reply(exchange, "NorriviaClientWebServer: shutdown");
			shutdown();
		}
		else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	/** Beendet den Webserver (in eigenem Thread, da aus einer Anfrage heraus aufgerufen). */
	private void shutdown() {
		PostHandler handler;
		synchronized (this) {
			if (m_Stopped) {
				return;
			}
			m_Stopped = true;
			handler = m_PostHandler;
		}
		if (handler != null) {
			handler.close();
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				m_Server.stop(0);
				m_Executor.shutdown();
			}
		}, "NorriviaClientWebServer-shutdown");
		t.start();
	}
}
