// Stand-in for the clearing server (http://.../Norrivia2/EMS), which can't be had: a small HTTP
// server on this machine that takes a posted Norrivia XML, checks that its DatenTeil decrypts with
// the server key and answers with the TransferHeader completed and the DatenTeil as received.
package clearing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.norrivia.basis.util.coding.CodingDef;
import de.norrivia.util.intern.Norrivia_XMLStruktur;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_ReturnCode;
import de.norrivia.util.xml.Norrivia_THeader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ClearingServer {
	public static final String PATH = "/Norrivia2/EMS";
	private static final String KEY = "/server/clearing-server-key.pem";

	private final PrivateKey key;
	private final AtomicLong tickets = new AtomicLong(System.currentTimeMillis() % 1000000);
	private HttpServer server;

	public ClearingServer() throws Exception {
		try (InputStream in = ClearingServer.class.getResourceAsStream(KEY)) {
			key = CodingDef.readPrivateKey(CodingDef.decodeB64(new String(in.readAllBytes(), StandardCharsets.US_ASCII)));
		}
	}

	/** Starts listening on localhost at the given port (0: any free port) and returns the port. */
	public int start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).trim();
		byte[] answer;
		try {
			answer = answer(request).getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, answer.length);
		} catch (Exception e) {
			answer = ("Error: " + e).getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(400, answer.length);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	String answer(String request) throws Exception {
		Norrivia_THeader th = new Norrivia_THeader(request);
		String datenTeil = request.indexOf("<DatenTeil>") < 0 ? "" : NorriviaXMLWorker.tag2tagBetween(request, "DatenTeil");
		Norrivia_ReturnCode rc = new Norrivia_ReturnCode();
		if (datenTeil.trim().isEmpty()) {
			rc.setRueckgabecode("610101200");
			rc.setRueckgabetext("Kein DatenTeil erhalten.");
		} else {
			try {
				decrypt(datenTeil);
				th.setTransferticket("TT" + tickets.incrementAndGet());
				th.setEingangsdatum(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
				rc.setRueckgabecode("0");
				rc.setRueckgabetext("Daten wurden erfolgreich angenommen.");
			} catch (Exception e) {
				rc.setRueckgabecode("610101210");
				rc.setRueckgabetext("DatenTeil konnte nicht entschluesselt werden: " + e);
			}
		}
		rc.setStackcode(rc.getRueckgabecode());
		rc.setStacktext(rc.getRueckgabetext());
		th.setRc(rc);
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
				+ Norrivia_XMLStruktur.builtNorriviaXML(th, "<DatenTeil>" + datenTeil + "</DatenTeil>");
	}

	/** Base64, PKCS#7 EnvelopedData for the server key, gzip: the way the client encodes. */
	byte[] decrypt(String datenTeil) throws Exception {
		CMSEnvelopedData envelope = new CMSEnvelopedData(Base64.getMimeDecoder().decode(datenTeil.trim()));
		RecipientInformation recipient = envelope.getRecipientInfos().getRecipients().iterator().next();
		return CodingDef.gunzip(recipient.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider(new BouncyCastleProvider())));
	}

	/** java clearing.ClearingServer [port]: default port 8085. */
	public static void main(String[] args) throws Exception {
		int port = new ClearingServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
		System.out.println("clearing-server stand-in listening on http://localhost:" + port + PATH);
	}
}
