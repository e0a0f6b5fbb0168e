/*
 * Converts a URL-encoded form POST body into one XML string. XMLmake decodes the body and keeps it
 * unchanged when it already carries XML after a "transfer=" prefix. Otherwise fnMakeHashTable
 * sorts the fields into three tables by name prefix. fnMakeXML_TH and fnMakeXML_NH then fill the
 * two header objects by calling setters found through reflection. fnMakeXML_ND loads an empty XML
 * template from the class path and fills it by walking each dotted field name down the DOM. The
 * tables, the Verfahren values and the template document are instance state that XMLmake builds in
 * that order, so the private steps only work after fnMakeHashTable has run.
 */
package de.norrivia.client.form;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.data.PropertyStringTokenizer;
import de.norrivia.util.intern.DocumentBuilderFactoryIntern;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_THeader;
import de.norrivia.util.xml.Norrivia_User;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NorriviaXMLConverter {

	/**
	 * Resource name of the template; fnMakeXML_ND overwrites it on every build from the chosen
	 * template name.
	 */
	private String m_xmlTemplate = "staduev_leer.xml";
	/**
	 * Set from the field TransferHeader.Verfahren; it stays null when the form has no such field,
	 * and XMLmake then refuses to build.
	 */
	private String m_Verfahren;
	/**
	 * Set from TransferHeader.DatenArt and used as the template name only when Verfahren is
	 * NorriviaKontoabfrage.
	 */
	private String m_DatenArt;
	private String m_SourceString;
	private String m_Norrivia_Datenteil_XML;
	private String m_NorriviaHTML;
	/**
	 * Each table is keyed by the full form field name. Hashtable enumeration does not follow the
	 * form order, so none of the builders may depend on the field order.
	 */
	private Hashtable m_FieldHashTH;
	private Hashtable m_FieldHashNH;
	private Hashtable m_FieldHashND;
	/**
	 * Parsed from the template in fnMakeXML_ND and then filled in place; getXMLDoc returns null
	 * before that.
	 */
	private Document   m_XMLdoc;
	private boolean invokedStandalone = false;
	
	
	/**
	 * Leaves m_SourceString null, so a source string must come from the other constructor before
	 * XMLmake can work.
	 */
	public NorriviaXMLConverter() {
		
	}
	
	public NorriviaXMLConverter(String inputString) {
		m_SourceString = inputString;
	}
	
	public Document getXMLDoc() {
		return m_XMLdoc;
	}
	
	/**
	 * Null until XMLmake has completed without an exception.
	 */
	public String getNorriviaDatenTeilXML() {
		return m_Norrivia_Datenteil_XML;
	}
	
	/**
	 * Every exception from the steps, including a NorriviaException, is wrapped into one new
	 * NorriviaException whose message carries the cause's text.
	 */
	public void XMLmake() throws NorriviaException {
		try {
			NorriviaCOALA coala = new NorriviaCOALA();
			if (NorriviaCOALA.m_DEBUG_ON) {
				System.out.println("NorriviaXMLConverter - makeXML");
				System.out.println("m_sourceString: " + m_SourceString);
			}
			// URLcodierte Zeichen decodieren
			String xml = URLDecoder.decode(m_SourceString, coala.getEncoding());
			// The check runs after decoding, so an encoded "%3C" also matches. substring(9) drops
			// the nine characters of "transfer=", and the result starts at the '<'.
			if (xml.startsWith("transfer=<Norrivia")) {
				// keine Formulardaten sondern bereits XML-Daten
				m_Norrivia_Datenteil_XML = xml.substring(9);
			}
			else {
			// kommt von NorriviaFormular
				// alle Post-Felder als Hash-Tabelle speichern, da Reihenfolge uninteressant
				fnMakeHashTable();
				// Both headers are built before the Verfahren check, so a wrong header version is
				// reported first.
				Norrivia_THeader tHeader = fnMakeXML_TH();
				Norrivia_NHeader nHeader = fnMakeXML_NH();
				String template = m_Verfahren;
				if (NorriviaCOALA.m_DEBUG_ON) { System.out.print(m_Verfahren); }
				if (m_Verfahren==null) {
					throw new Exception ("Keine Verarbeitung möglich, da kein Verfahren im TransferHeader angegeben wurde.");
				}
				// Example: with Verfahren=NorriviaKontoabfrage and DatenArt=Kontoabfrage, the
				// template becomes kontoabfrage_leer.xml; any other Verfahren value names the
				// template itself.
				if (m_Verfahren.equalsIgnoreCase("NorriviaKontoabfrage")) {
					if (NorriviaCOALA.m_DEBUG_ON) { System.out.print(m_DatenArt); }
					template = m_DatenArt;
				}
				String nutzdatenStr = fnMakeXML_ND(template);
				NorriviaCOALA ec = new NorriviaCOALA();
				String NorriviaXML  = ec.makeNorriviaXML(tHeader, nHeader, nutzdatenStr);
				if (NorriviaCOALA.m_DEBUG_ON) { System.out.println("*******************fertig Converter************"); }
				// A second decoding pass turns remaining percent escapes in the assembled XML into
				// characters; afterwards every '&' in the result is written as "&amp;".
				m_Norrivia_Datenteil_XML = URLDecoder.decode(NorriviaXML, coala.getEncoding());
				m_Norrivia_Datenteil_XML = m_Norrivia_Datenteil_XML.replaceAll("&","&amp;");
			}
		}
		catch ( Exception e) {
			throw new NorriviaException("Fehler beim Aufbauen des XMLStrings " + e);
		}
			
	}
	
	/**
	 * Maps each TransferHeader field to a setter on Norrivia_THeader. The text after the last dot
	 * is lowercased, its first letter is uppercased and "set" is put in front. Example:
	 * "TransferHeader.HerstellerID" becomes "herstellerid", then "Herstellerid", then
	 * setHerstellerid(String). A field with no matching public setter makes getMethod throw, which
	 * aborts the whole build.
	 */
	private Norrivia_THeader fnMakeXML_TH() throws Exception {
		try {
			// TransferHeader
			Norrivia_THeader th = new Norrivia_THeader();
			Class [] pars = new Class [1];
			pars[0] = String.class;
			// Objekt, das Namen der zu formatierenden Tags enthält
			Object schluessel="";
			String wertZuSchluessel = "";
			StringBuffer buff = new StringBuffer ();
			String methodenName = "";
			String in;
			String out;
			int punkt = 0;
			int aktSchluessel = 0;
			Enumeration key = m_FieldHashTH.keys();
			while(key.hasMoreElements()) {
				schluessel = key.nextElement();
				aktSchluessel++;
				// jetzt Wert beim jetzigen Schlüssel finden
				wertZuSchluessel = (String) m_FieldHashTH.get(schluessel);
				methodenName = (String) schluessel;
				// The version field is only compared with th.getVersion(), and a mismatch rejects
				// the form. Clearing methodenName keeps it away from the setter call below.
				if (methodenName.equalsIgnoreCase("transferheader_aversion")) {
					methodenName = "";
					// Version wird nicht gesetzt sondern nur geprüft
					if (!wertZuSchluessel.equals(th.getVersion())) {
						throw new Exception ("Formular verwendet falsche TransferHeader Version: " + wertZuSchluessel);
					}
				}
				else {
					// For a name without a dot, lastIndexOf returns -1, and substring(0) keeps the
					// whole name.
					punkt = methodenName.lastIndexOf(".");
					if (punkt != 0) {
						methodenName = methodenName.substring(punkt + 1);
					}
				}
				// Also skips a name that ended in a dot, whose empty remainder would otherwise
				// fail at setCharAt(0).
				if (!methodenName.equalsIgnoreCase("")) {
					in = methodenName;
					// nur den ersten Buchstaben gross
					buff = new StringBuffer(in.toLowerCase());
					buff.setCharAt(0,Character.toUpperCase(buff.charAt(0)));
					out = buff.toString();
					// setMethode vorne dran hängen und alles zu String
					methodenName = "set" + out;
					methodenName = methodenName.trim();
					Method m = th.getClass().getMethod(methodenName, pars);
					m.invoke(th, new Object[] {wertZuSchluessel});
				}
			}
			if (NorriviaCOALA.m_DEBUG_ON) { System.out.println(th.toXML()); }
			return th;
			}
		catch ( Exception e) {
			if (NorriviaCOALA.m_DEBUG_ON) { e.printStackTrace(); }
			throw (e);
		}
	}


	/**
	 * Uses the same setter scheme as fnMakeXML_TH. A few user keys are routed into one
	 * Norrivia_User instead. That user starts with id "1", an empty first name and the name
	 * "Signierendem", and form fields may override each of these.
	 */
	private Norrivia_NHeader fnMakeXML_NH() throws Exception {
		try {
			// NutzdatenHeader
			Norrivia_NHeader nh = new Norrivia_NHeader();
			Norrivia_User eUser = new Norrivia_User();
			eUser.setId("1");
			eUser.setVorname("");
			eUser.setName("Signierendem");
			Class [] pars = new Class [1];
			pars[0] = String.class;
			// Objekt, das Namen der zu formatierenden Tags enthält
			Object schluessel="";
			String wertZuSchluessel = "";
			StringBuffer buff = new StringBuffer ();
			String methodenName = "";
			String in;
			String out;
			int punkt = 0;
			int aktSchluessel = 0;
			Enumeration key = m_FieldHashNH.keys();
			while(key.hasMoreElements()) {
				schluessel = key.nextElement();
				aktSchluessel++;
				// jetzt Wert beim jetzigen Schlüssel finden
				wertZuSchluessel = (String) m_FieldHashNH.get(schluessel);
				methodenName = (String) schluessel;
				if (methodenName.equalsIgnoreCase("nutzdatenheader_aversion")) {
					methodenName = "";
					// Version wird nicht gesetzt sondern nur geprüft
					if (!wertZuSchluessel.equals(nh.getVersion())) {
						throw new Exception ("Formular verwendet falsche NutzdatenHeader Version: " + wertZuSchluessel);
					}
				}
				else {
					// Example: the value goes to setEmpfaengerid, because "EmpfaengerID" is
					// lowercased and then capitalised below.
					if (methodenName.equalsIgnoreCase("nutzdatenheader.empfaenger_aid")) {
						methodenName = "EmpfaengerID";
					}
					else {
						// The user keys set fields on eUser and clear methodenName, so no
						// reflective setter is looked up for them.
						if (methodenName.equalsIgnoreCase("nutzdatenheader.siguser.userinfo.user_aid")) {
							methodenName = "";
							eUser.setId(wertZuSchluessel);
						}
						else {
							if (methodenName.equalsIgnoreCase("nutzdatenheader.siguser.userinfo.user.name")) {
								eUser.setName(wertZuSchluessel);
								if (NorriviaCOALA.m_DEBUG_ON) { System.out.println ("name"); }
								methodenName = "";
							}
							else {
								// Both this key and the ".user.name" key set the name; if both are
								// present, the one enumerated later wins.
								if (methodenName.equalsIgnoreCase("nutzdatenHeader.sigUser.userInfo.user")) {
									methodenName = "";
									eUser.setName(wertZuSchluessel);
								}
								else {
									if (methodenName.equalsIgnoreCase("NutzdatenHeader.SigUser.UserInfo.User.Vorname")) {
										methodenName = "";
										eUser.setVorname(wertZuSchluessel);
									}
									else {
										punkt = methodenName.lastIndexOf(".");
										if (punkt != 0) {
											methodenName = methodenName.substring(punkt + 1);
										}
									}
								}
							}
						}
					}
				}
				if (!methodenName.equalsIgnoreCase("")) {
					in = methodenName;
					// nur den ersten Buchstaben gross
					buff = new StringBuffer(in.toLowerCase());
					buff.setCharAt(0,Character.toUpperCase(buff.charAt(0)));
					out = buff.toString();
					// setMethode vorne dran hängen und alles zu String
					methodenName = "set" + out;
					methodenName = methodenName.trim();
					Method m = nh.getClass().getMethod(methodenName, pars);
					m.invoke(nh, new Object[] {wertZuSchluessel});
				}
			}
			// The user is attached only after the loop, so user fields at any position in the
			// enumeration are included. The header always ends up with exactly this one user.
			Vector users = new Vector(); 
			users.add(eUser);
			nh.setUser(users);
			return nh;
			}
		catch ( Exception e) {
			if (NorriviaCOALA.m_DEBUG_ON) { e.printStackTrace(); }
			throw (e);
		}
	}

	
	/**
	 * Loads the template "<template lowercased>_leer.xml" through the class loader, falling back
	 * to staduev_leer.xml when no name is given. It then fills the parsed DOM with every Nutzdaten
	 * field and returns the serialised result.
	 */
	private String fnMakeXML_ND(String template) throws Exception {
		try {
			// Datenteil erstellen
			if (template != null) {
				m_xmlTemplate = template.toLowerCase() + "_leer.xml";
			}
			else {
				m_xmlTemplate = "staduev_leer.xml";
			}
			ClassLoader cloader = this.getClass().getClassLoader();
			URL fileUrl = cloader.getResource(m_xmlTemplate);
			if (NorriviaCOALA.m_DEBUG_ON) { System.out.println("URL: " + fileUrl.getFile()); }
			// try-with-resources closes the template stream once parsing has finished, including
			// when parsing fails.
			try (InputStream in = fileUrl.openStream()) {
				DocumentBuilderFactory factory =
				DocumentBuilderFactoryIntern.getDocumentBuilderFactory();
				DocumentBuilder builder=factory.newDocumentBuilder();
				m_XMLdoc=builder.parse(new InputSource(in));
			}
			
			// Each field is written into m_XMLdoc in place, so the document holds all values
			// before it is serialised.
			int aktSchluessel = 0;
			Object schluessel ="";
			Enumeration key = m_FieldHashND.keys();
			while(key.hasMoreElements()) {
				schluessel = key.nextElement();
				aktSchluessel++;
				fnFillElements(schluessel, aktSchluessel);
			}
			
			String nutzdaten = NorriviaXMLWorker.XMLDOMToString(m_XMLdoc);
			nutzdaten = NorriviaXMLWorker.tag2tag_exact(nutzdaten,"Nutzdaten");
			return nutzdaten;
		
		}
		catch ( Exception e) {
			if (NorriviaCOALA.m_DEBUG_ON) { e.printStackTrace(); };
			throw e;
		}
	}
	
	private String cutEmptyTags (String xmlStr) throws Exception {
		String bereinigtesXML = "";
		try {
			String strZerleg= xmlStr;
			PropertyStringTokenizer st = new PropertyStringTokenizer(strZerleg,"/>");
			while(st.hasMoreTokens()) {
		    }
			return bereinigtesXML;
		}
		catch ( Exception e) {
			if (NorriviaCOALA.m_DEBUG_ON) { e.printStackTrace(); };
			throw e;
		}
	}
	
	/**
	 * Walks one dotted field name down the template. The first segment must equal the root element
	 * name, ignoring case. Each further segment must match exactly one direct child by exact name.
	 * The last segment receives the field value, either as a text node or, with an "_a" suffix, as
	 * an attribute.
	 */
	private void fnFillElements(Object HTMLFeld, int aktSchluessel) throws Exception {
		try {
			PropertyStringTokenizer st = new PropertyStringTokenizer(HTMLFeld.toString(),".");
			int anzElemente = st.countTokens();
			int aktElement = 0;
			boolean boolAttr = false;
			boolean boolSeq = false;
			// Slots 1 to anzElemente hold the element resolved for each segment and slot 0 stays
			// unused; fnSequenceDaten also writes the slot after the current one.
			Element[] iEle = new Element[anzElemente + 1];
			String eleName = "";
			String attrName = "";
			String attrWert = "";
			String eleWert = "";
			while(st.hasMoreTokens()) {
				aktElement++;
				eleName = st.nextToken();             // eleName = komponenten
				if (boolSeq==false) {
					// indexOf finds the first "_a" anywhere in the segment. Example:
					// "wertstellungsdatum_aoption" resolves element wertstellungsdatum and sets
					// its attribute "option".
					int stelleAttr = eleName.indexOf("_a");
					if (stelleAttr != -1) {			
			  			boolAttr = true;
						attrName = eleName.substring(stelleAttr+2);
						eleName = eleName.substring(0,stelleAttr);
						}
					else {
						boolAttr = false;
						}
					// Sequences in XML-Vorlage
					int stelleSeq = eleName.indexOf("_s");
					// Example: "Nutzdaten.x.Daten_s100.Wert" with value 5 adds
					// <Daten><Kennzahl>100</Kennzahl><Wert>5</Wert></Daten> under x. Once boolSeq
					// is set, the outer check skips every remaining segment.
					if (stelleSeq != -1) {
						boolSeq = true;
						String seqName = eleName.substring(stelleSeq+2);  // sequence
						eleName = eleName.substring(0,stelleSeq);       // eleName = Daten
						if(eleName.equalsIgnoreCase("Daten")) {
							fnSequenceDaten(seqName, eleName, HTMLFeld, iEle, aktElement);
						}
						else {
							throw new Exception("Nicht unterstützte Sequence: " + eleName);
						}
					}
					else {
						boolSeq = false;
						}
				
					if (aktElement == 1) {
						if(!(eleName.equalsIgnoreCase(m_XMLdoc.getDocumentElement().getNodeName()))) {
							throw new Exception ("HTML Root entsprecht nicht der XML-Vorlage von " + eleName);
							}
						else {
							Element ele = m_XMLdoc.getDocumentElement();
							iEle[aktElement] = ele;
							}
						}
					else	{
						if (boolSeq==false) {
							rcElement rcE = new rcElement(0);
							rcE = fnTestElementExistence(iEle[aktElement-1], eleName);
							// A missing element and an element that occurs twice are both
							// rejected, because the path would otherwise be ambiguous.
							switch (rcE.getLenght()) {
								case 0:		
												throw new NorriviaException ("fnFillElements: Feld <"+eleName+"> nicht in XML-Vorlage enthalten");
								case 1:
											iEle[aktElement] = rcE.getaElement(0);
											break;
									default:
												throw new NorriviaException ("fnFillElements: Feld <"+eleName+"> mehrmals XML-Vorlage enthalten");
												
							}
						}
					}
				
					// The value is appended as a new text node, so any text already in the
					// template element is kept before it.
					if (aktElement==anzElemente && boolSeq==false) {
						if(boolAttr==false) {
							eleWert = (String) m_FieldHashND.get(HTMLFeld);
							iEle[aktElement].appendChild(m_XMLdoc.createTextNode(eleWert));
						}
						else {
							attrWert = (String) m_FieldHashND.get(HTMLFeld);
							iEle[aktElement].setAttribute(attrName,attrWert);
						}
					}
				}
			}
		}
		catch ( Exception e) {
				throw e;
		}
	}
	
	/**
	 * Only a field ending in "Daten_s<seq>.Wert" produces output; any other field inside a
	 * sequence is passed over without an error.
	 */
	private void fnSequenceDaten(String seqName,String eleName, Object HTMLFeld, Element[] iEle, int aktElement) throws Exception {
		// Der Anwender kann mehrere Felddaten eingeben, die auf die gleichen Strukturen
		// in der XML-Vorlage abzubilden sind (Sequenz im Element <Daten></Daten>).
		// Daher wird hier das Feld behandelt, das als letztes Element "Wert" enthält,
		// und es werden Kennzahl und Wert als Kindelemente eines neuen <Daten>-Elements eingesetzt.
		try {
			if (HTMLFeld.toString().endsWith("Daten_s"+seqName+".Wert")) {
				String ChildFeldname = "Wert";
				String eleWert = (String) m_FieldHashND.get(HTMLFeld);
				// für leere Eintragsfelder in sequence kein eleWert, daher abbrechen. 
				if (! eleWert.equalsIgnoreCase("")) {
					Element ele = m_XMLdoc.createElement(eleName);
					iEle[aktElement] = ele;
					// A fresh Daten element is appended under the parent from the previous
					// segment, so each Wert field gets its own Daten even when several share one
					// parent.
					iEle[aktElement-1].appendChild(iEle[aktElement]);
					int letzterPt = HTMLFeld.toString().lastIndexOf(".");
					String nummerFeld = HTMLFeld.toString().substring(0,letzterPt);
					ele = m_XMLdoc.createElement("Kennzahl");
					iEle[aktElement+1] = ele;
					iEle[aktElement].appendChild(iEle[aktElement+1]);
					iEle[aktElement+1].appendChild(m_XMLdoc.createTextNode(seqName));
					ele = m_XMLdoc.createElement(ChildFeldname);
					iEle[aktElement+1] = ele;
					iEle[aktElement].appendChild(iEle[aktElement+1]);
					iEle[aktElement+1].appendChild(m_XMLdoc.createTextNode(eleWert));
				}
			}
		}
		catch ( Exception e) {
				throw e;
		}
	}
	
	/**
	 * Collects the direct children whose node name equals childName exactly, so case matters here.
	 * Text nodes never match because their name is "#text". The rcElement returned is sized to the
	 * number of matches.
	 */
	private rcElement fnTestElementExistence (Element testEle, String childName) throws Exception {
		NodeList actualChilds = testEle.getChildNodes();
		// temporäres Array erzeugen, das Elemente mir <childName> enthält
		Element [] richtigeKinder = new Element [actualChilds.getLength()];
		// Zähler starten
		int rightEle=0;
		// bisalle Kinder von testEle prüfen
		for (int i=0;i<actualChilds.getLength();i++) {
			if (actualChilds.item(i).getNodeName().equals(childName)) {
				rightEle++;
				richtigeKinder[rightEle-1] = (Element)actualChilds.item(i);				
			}
		}
		// richtige Anzahr von Elementen initalisieren
		rcElement rcE = new rcElement(rightEle);
		// und als rückgabe verpacken
		for (int ele = 0; ele < rcE.getLenght(); ele++) {
			rcE.setaElement(richtigeKinder[ele],ele);
		}
		return rcE;
	}
	
	
	/**
	 * Splits m_SourceString into alternating name and value tokens and files each pair by name
	 * prefix. The tables are created anew on every call.
	 */
	private  void fnMakeHashTable() throws NorriviaException {
		m_FieldHashTH = new Hashtable(); 
		m_FieldHashNH = new Hashtable();
		m_FieldHashND = new Hashtable();
		String fieldName="";
		String fieldValue="";
		String strZerleg= m_SourceString;
		PropertyStringTokenizer st = new PropertyStringTokenizer(strZerleg,"=&");
		while(st.hasMoreTokens()) {
			fieldName=st.nextToken();
			if (st.hasMoreTokens()) {
				fieldValue=st.nextToken();
			}
			// An empty Submit value falls through, but it matches no prefix and is dropped as
			// well. Fields with any other prefix, such as "Satz4.", never reach a table.
			if (fieldName.equalsIgnoreCase("Submit") && !fieldValue.equalsIgnoreCase("")) {
				// Submit-Feld wird nicht übernommen
			}
			else {
				if (fieldName.equalsIgnoreCase("TransferHeader.Verfahren")) {
					m_Verfahren = fieldValue;
				}
				if (fieldName.equalsIgnoreCase("TransferHeader.DatenArt")) {
					m_DatenArt = fieldValue;
				}
				if (fieldName.startsWith("TransferHeader")) {
					if (fieldName.equalsIgnoreCase("TransferHeader.Verfahren")) {
						m_Verfahren = fieldValue;
					}
					m_FieldHashTH.put(fieldName,fieldValue);
				}
				else {
					// "NutzdatenHeader" must be checked before "Nutzdaten" because every
					// NutzdatenHeader name also starts with Nutzdaten. These prefix checks are
					// case-sensitive.
					if (fieldName.startsWith("NutzdatenHeader")) {
						m_FieldHashNH.put(fieldName,fieldValue);
					}
					else {
						if (fieldName.startsWith("Nutzdaten")) {
							// nur wenn Feld nicht leer
							if (!fieldValue.equalsIgnoreCase("")) {
								m_FieldHashND.put(fieldName,fieldValue);
							}
						}
					}
				}
			}
		}
		if (NorriviaCOALA.m_DEBUG_ON) {
			System.out.println("hash aufgebaut");
			System.out.println("HashtableTH: " + m_FieldHashTH.toString());
			System.out.println("HashtableNH: " + m_FieldHashNH.toString());
			System.out.println("HashtableND: " + m_FieldHashND.toString());
			System.out.println("--------------------------------------------");
		}
	}
	
	/**
	 * Runs a conversion on a fixed sample POST body; errors are printed only when debug output is
	 * on.
	 */
	public static void main(String[] args) {
		
		NorriviaXMLConverter norriviaXMLConverter1 = new NorriviaXMLConverter();
		norriviaXMLConverter1.invokedStandalone = true;
	// Parameter in einen String einbauen
		StringBuffer sb = new StringBuffer("Satz4.steuernummer=004%2F353%2F34533&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.kontoabfrage-art=I&TransferHeader_aversion=7&TransferHeader.Verfahren=NorriviaKontoabfrage&TransferHeader.DatenArt=Kontoabfrage&TransferHeader.Vorgang=send-Sig&TransferHeader.Testmerker=0&TransferHeader.HerstellerID=00000&TransferHeader.DatenLieferant=NorriviaOnline&TransferHeader.VersionClient=&NutzdatenHeader_aversion=9&NutzdatenHeader.NutzdatenTicket=1&NutzdatenHeader.Empfaenger_aid=F&NutzdatenHeader.Empfaenger=2604&NutzdatenHeader.Hersteller.ProduktName=NorriviaOnline-Kontoabfrage&NutzdatenHeader.Hersteller.ProduktVersion=0.0.0&NutzdatenHeader.DatenLieferant=NorriviaOnline%2C+OFD+Muenchen&NutzdatenHeader.SigUser.UserInfo.User_aid=1&NutzdatenHeader.SigUser.UserInfo.User.Name=Signierendem&Nutzdaten.kontoabfrage_aversion=0.2&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.steuernummer=2604035334533");
		sb.append("&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.steuerart=alle&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.wertstellungsdatum=24121999&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.wertstellungsdatum_aoption=V&Satz4.steuerart=&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.zeitraum=");
		String  postMsg = sb.toString();
		NorriviaClientWebServer server = new NorriviaClientWebServer();
		NorriviaXMLConverter xmlConv = new NorriviaXMLConverter(postMsg);
		try {
			xmlConv.XMLmake();
			if (NorriviaCOALA.m_DEBUG_ON) {
				System.out.println("DatenTeil erstellt: "+xmlConv.getNorriviaDatenTeilXML());
			}
		}
		catch (Exception e) {
			if (NorriviaCOALA.m_DEBUG_ON) {
				System.out.println("FEHLER!!! "+ e);
			}
			
		}
		
	}
	
	
	
}
