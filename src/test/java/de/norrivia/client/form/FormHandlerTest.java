/*
 * Starts FormHandler's local web server before each test, then stops it through
 * WebServerShutdown.main and waits until the port can be bound again. A post is sent
 * asynchronously, getXML returns the Norrivia XML built from it, and only then is the HTTP reply
 * checked. Covered cases: dotted form field names turned into elements, a transfer field passed
 * through unchanged, and shutdown making getXML fail.
 */
package de.norrivia.client.form;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.norrivia.client.util.NorriviaException;

class FormHandlerTest {

	/** the sample post of NorriviaXMLConverter.main */
	private static final String FORM = "Satz4.steuernummer=004%2F353%2F34533"
			+ "&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.kontoabfrage-art=I"
			+ "&TransferHeader_aversion=7&TransferHeader.Verfahren=NorriviaKontoabfrage&TransferHeader.DatenArt=Kontoabfrage"
			+ "&TransferHeader.Vorgang=send-Sig&TransferHeader.Testmerker=0&TransferHeader.HerstellerID=00000"
			+ "&TransferHeader.DatenLieferant=NorriviaOnline&TransferHeader.VersionClient="
			+ "&NutzdatenHeader_aversion=9&NutzdatenHeader.NutzdatenTicket=1&NutzdatenHeader.Empfaenger_aid=F"
			+ "&NutzdatenHeader.Empfaenger=2604&NutzdatenHeader.Hersteller.ProduktName=NorriviaOnline-Kontoabfrage"
			+ "&NutzdatenHeader.Hersteller.ProduktVersion=0.0.0&NutzdatenHeader.DatenLieferant=NorriviaOnline%2C+OFD+Muenchen"
			+ "&NutzdatenHeader.SigUser.UserInfo.User_aid=1&NutzdatenHeader.SigUser.UserInfo.User.Name=Signierendem"
			+ "&Nutzdaten.kontoabfrage_aversion=0.2"
			+ "&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.steuernummer=2604035334533"
			+ "&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.steuerart=alle"
			+ "&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.wertstellungsdatum=24121999"
			+ "&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.wertstellungsdatum_aoption=V"
			+ "&Satz4.steuerart=&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.zeitraum=";

	/**
	 * The fixed body the server answers each post with.
	 */
	private static final String REPLY = "Ihre Daten wurden vom NorriviaOnlineManager erhalten. "
			+ "Bitte schliessen Sie dieses Fenster und kehren Sie zum NorriviaOnlineManager zurück.";

	private FormHandler handler;

	@BeforeEach
	void startServer() {
		handler = new FormHandler();
		handler.startWebServer();
		// A port above zero shows the server has bound a socket.
		assertTrue(handler.getLokalPort() > 0);
	}

	@AfterEach
	void stopServer() throws Exception {
		// Shutdown goes through WebServerShutdown.main, not through the handler, and portFree
		// confirms the port was actually released.
		WebServerShutdown.main(new String[0]);
		assertTrue(portFree(handler.getLokalPort()));
	}

	@Test
	void formPostComesBackAsNorriviaXml() throws Exception {
		// sendAsync lets getXML run while the request is in flight. The reply is then awaited with
		// a 10 s limit.
		CompletableFuture<HttpResponse<String>> response = post(FORM);
		String xml = handler.getXML();

		assertTrue(xml.startsWith("<Norrivia "), xml);
		assertTrue(xml.contains("<TransferHeader version=\"7\"><Verfahren>NorriviaKontoabfrage</Verfahren>"), xml);
		assertTrue(xml.contains("<DatenTeil><Nutzdatenblock><NutzdatenHeader version=\"9\">"), xml);
		assertTrue(xml.contains("<DatenLieferant>NorriviaOnline, OFD Muenchen</DatenLieferant>"), xml);
		assertTrue(xml.contains("<Nutzdaten><kontoabfrage version=\"0.2\">"), xml);
		assertTrue(xml.contains("<steuernummer>2604035334533</steuernummer><steuerart>alle</steuerart>"
				+ "<wertstellungsdatum option=\"V\">24121999</wertstellungsdatum>"), xml);
		assertTrue(xml.contains("<kontoabfrage-art>I</kontoabfrage-art>"), xml);

		HttpResponse<String> r = response.get(10, TimeUnit.SECONDS);
		assertEquals(200, r.statusCode());
		assertEquals(REPLY, r.body());
	}

	@Test
	void transferPostComesBackAsItCame() throws Exception {
		String norrivia = "<Norrivia xmlns=\"http://www.norrivia.de/2002/XMLSchema\"><TransferHeader version=\"7\">"
				+ "<Verfahren>NorriviaKontoabfrage</Verfahren></TransferHeader><DatenTeil><Nutzdatenblock>"
				+ "<Nutzdaten>Grüße &amp; 100%</Nutzdaten></Nutzdatenblock></DatenTeil></Norrivia>";
		CompletableFuture<HttpResponse<String>> response =
				post("transfer=" + URLEncoder.encode(norrivia, StandardCharsets.ISO_8859_1));

		assertEquals(norrivia, handler.getXML());
		assertEquals(REPLY, response.get(10, TimeUnit.SECONDS).body());
	}

	@Test
	void shutdownStopsServerAndEndsWaiting() throws Exception {
		// Shutting down before any post makes getXML throw 04002002 instead of waiting for data.
		WebServerShutdown.main(new String[0]);
		assertTrue(portFree(handler.getLokalPort()));

		NorriviaException e = assertThrows(NorriviaException.class, () -> handler.getXML());
		assertEquals("04002002", e.getFehlerNr());
	}

	private CompletableFuture<HttpResponse<String>> post(String body) {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + handler.getLokalPort() + "/"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.ISO_8859_1))
				.build();
		return HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString());
	}

	/** waits up to 5 s until the port can be bound again */
	private static boolean portFree(int port) throws InterruptedException {
		// Each try binds and closes a fresh socket; a bind failure means the port is still held,
		// so the loop sleeps 100 ms and tries again, up to 50 times.
		for (int i = 0; i < 50; i++) {
			try (ServerSocket s = new ServerSocket()) {
				s.bind(new InetSocketAddress("localhost", port));
				return true;
			}
			catch (IOException busy) {
				Thread.sleep(100);
			}
		}
		return false;
	}
}
