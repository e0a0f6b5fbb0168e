package de.norrivia.client.form;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import com.sun.net.httpserver.HttpExchange;

/**
 * Nimmt die POST-Anfragen des lokalen FormWebServers entgegen und reicht ihren Inhalt an
 * FormHandler weiter.
 * <p>
 * Der Webserver stellt jede POST-Anfrage mit ihrem Inhalt hier ab; die Anfrage bleibt offen, bis
 * {@link #sendPostReply(String)} sie beantwortet. {@link #wait4Post()} holt die nächste Anfrage ab
 * und macht sie zur offenen Anfrage, die sendPostReply beantwortet.
 */
public class PostHandler {

	/** So lange wartet wait4Post höchstens auf eine POST-Anfrage (10 Minuten). */
	private static final long WAIT_TIMEOUT_MS = 10L * 60L * 1000L;

	/** Antwort für Anfragen, die beim Herunterfahren noch offen sind. */
	private static final String CLOSE_REPLY = "Der lokale Webserver wurde beendet.";

	/** eingegangene, noch nicht abgeholte Anfragen (je Inhalt und Exchange) */
	private final LinkedList m_Queue = new LinkedList();

	/** die von wait4Post zuletzt abgeholte, noch nicht beantwortete Anfrage */
	private HttpExchange m_PendingExchange;

	/** true, sobald der Webserver beendet ist oder nicht gestartet werden konnte */
	private boolean m_Closed = false;

	public PostHandler() {
	}

	/**
	 * Wartet, bis eine POST-Anfrage eingeht, und liefert ihren Inhalt.
	 * Die Bytes werden mit dem Standard-Zeichensatz der Plattform zum String, so dass
	 * getBytes() beim Aufrufer wieder die empfangenen Bytes liefert.
	 *
	 * @return den Inhalt der POST-Anfrage, oder null, wenn innerhalb der Wartezeit keine kam,
	 *         der Webserver beendet wurde oder die Anfrage keinen Inhalt hatte
	 */
	public String wait4Post() {
		Object[] post;
		synchronized (this) {
			long end = System.currentTimeMillis() + WAIT_TIMEOUT_MS;
			while (m_Queue.isEmpty() && !m_Closed) {
				long rest = end - System.currentTimeMillis();
				if (rest <= 0) {
					return null;
				}
				try {
					wait(rest);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			if (m_Queue.isEmpty()) {
				return null;
			}
			post = (Object[]) m_Queue.removeFirst();
			// eine frühere, unbeantwortete Anfrage nicht hängen lassen
			if (m_PendingExchange != null) {
				reply(m_PendingExchange, CLOSE_REPLY);
			}
			m_PendingExchange = (HttpExchange) post[1];
		}
		byte[] body = (byte[]) post[0];
		if (body.length == 0) {
			return null;
		}
		return new String(body, Charset.defaultCharset());
	}

	/**
	 * Beantwortet die mit wait4Post abgeholte Anfrage; der Browser erhält den Text.
	 * Ist keine Anfrage offen, geschieht nichts.
	 *
	 * @param reply der Antworttext
	 */
	public void sendPostReply(String reply) {
		HttpExchange exchange;
		synchronized (this) {
			exchange = m_PendingExchange;
			m_PendingExchange = null;
		}
		if (exchange != null) {
			reply(exchange, reply);
		}
	}

	/**
	 * Vom Webserver: eine POST-Anfrage ist eingegangen. Sie bleibt offen, bis sie beantwortet
	 * wird.
	 */
	synchronized void addPost(byte[] body, HttpExchange exchange) {
		if (m_Closed) {
			reply(exchange, CLOSE_REPLY);
			return;
		}
		m_Queue.addLast(new Object[] { body, exchange });
		notifyAll();
	}

	/**
	 * Vom Webserver: er ist beendet (oder nicht gestartet). Wartende wait4Post-Aufrufe liefern
	 * null, noch nicht abgeholte Anfragen werden beantwortet.
	 */
	synchronized void close() {
		m_Closed = true;
		while (!m_Queue.isEmpty()) {
			Object[] post = (Object[]) m_Queue.removeFirst();
			reply((HttpExchange) post[1], CLOSE_REPLY);
		}
		notifyAll();
	}

	/** Schickt den Text als Antwort (200, text/plain, UTF-8) und schliesst die Anfrage. */
	static void reply(HttpExchange exchange, String text) {
		try {
			byte[] b = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			OutputStream os = exchange.getResponseBody();
			os.write(b);
			os.close();
		}
		catch (IOException e) {
			// Browser hat die Verbindung schon geschlossen
		}
		finally {
			exchange.close();
		}
	}
}
