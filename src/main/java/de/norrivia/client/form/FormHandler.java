package de.norrivia.client.form;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.util.NorriviaException;

public class FormHandler {

	private PostHandler m_ePostHandler;
	private int  m_eLocalWebPort;
	
	/**
	 * @return Gibt den WebPort des lokalen FormWebServers zurück
	 */
	public int getLokalPort() {
		return m_eLocalWebPort;
	}
	
	/**
	 * Startet den lokalen Webserver, an den die Post-Daten geschickt werden.
	 */
	public void startWebServer() {
		m_ePostHandler = new PostHandler();
		NorriviaClientWebServer webserver = new NorriviaClientWebServer();
		m_eLocalWebPort = webserver.startup(null);
		webserver.startRequestHandler(m_ePostHandler);
		boolean m_DEBUG_ON = NorriviaCOALA.m_DEBUG_ON;
	}
	
	/**
	 * Wartet auf die Post-Message und liefert sie als XML String.
	 * Dem Absender wird eine kurze Bestätigung als Antwort zurückgeschickt.
	 * @return den Inhalt des Postings als XML-Fragment
	 * @throws NorriviaException wenn keine Daten erhalten wurden oder die Umwandlung fehlschlägt
	 */
	public String getXML() throws NorriviaException {
		try {
			String rcXML = "";
			// wartet auf Eingang einer POST-Message
			String postmsg = m_ePostHandler.wait4Post();
			if (postmsg == null) {
				m_ePostHandler.sendPostReply("Daten nicht erhalten!");
				throw new NorriviaException("XML Daten aus Formular nicht erhalten", "04002002");
			} else {
				m_ePostHandler.sendPostReply("Ihre Daten wurden vom NorriviaOnlineManager erhalten. " +
						"Bitte schliessen Sie dieses Fenster und kehren Sie zum NorriviaOnlineManager zurück.");
				NorriviaCOALA coala = new NorriviaCOALA();
				String isoString = new String(postmsg.getBytes(),coala.getEncoding());
				rcXML = fnPostmsgToXML(isoString);
			}
		return rcXML;
		}
		catch (NorriviaException e) {
			throw e;
		}
		catch (Exception e) {
			throw new NorriviaException( "alg. Fehler in Methode aufgetreten: " + e.getMessage(), "04002001");
		}
	}
	
	private String fnPostmsgToXML(String postmsg) throws NorriviaException {
		System.out.println("aus Formular\n" + postmsg);
		NorriviaXMLConverter xmlConvert = new NorriviaXMLConverter(postmsg);
		xmlConvert.XMLmake();
		String xmlString = xmlConvert.getNorriviaDatenTeilXML();
		System.out.println("post html in xm\nl " + xmlString);
		return xmlString;
	}
	
}
