package de.norrivia.util.intern;

import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.xml.NorriviaI_Header;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_THeader;

import java.lang.reflect.Method;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *<p>Diese Norrivia-Klasse regelt die Grundstruktur der XML-Datei.
 * Die gemeinsame Überschrift <code>&lt;Norrivia...</code>
 * und Trennung in Daten-Teil und Transporthüllen-Teil wird hier geregelt.
*/

public class Norrivia_XMLStruktur {

  private static final boolean m_DEBUG_ON = false;

  /**
   *<p>Diese statische Methode erzeugt einen String mit den für die Datei-Struktur
   * benötigten Formatzeichen (Tags=Markup-Symbole). Der Inhalt
   * der Nutzdaten, deren Struktur nicht unbekannt ist, wird nur an die richtige
   * Stelle gestellt.
   *</p>
   * <p><b>Beispiel:</b>
   * <pre><Norrivia xmlns="http://www.norrivia.de/2002/XMLSchema">
   * [Norrivia_THeader.toXML()]              ===> <TransportHeader><Version>...<TransportHeader>
   * [Norrivia_DatenteilXML]                 ===> <DatenTeil><Nutzdatenblock>....</Nutzdatenblock></DatenTeil>
   * </Norrivia></pre></p>
   *<p>
   * @param th     Transport-Header als Norrivia_THeader
   * @param dt     Datenteil als String
   *
   * @return XML-fähiger String
   */


  public static String builtNorriviaXML(Norrivia_THeader th, String dt) throws NorriviaException {

    StringBuffer xmldaten = new StringBuffer();

    //Command formatieren
    xmldaten.append("<Norrivia xmlns=\"http://www.norrivia.de/2002/XMLSchema\">");
    // th and dt are inserted verbatim without escaping. dt must already be a complete DatenTeil,
    // as built by builtNorriviaDatenTeil.
    xmldaten.append(th.toXML());               // `<TransportHeader>....</TransportHeader>`
    xmldaten.append(dt);                       // `<DatenTeil><Nutzdatenblock></Nutzdatenblock></DatenTeil>`
    xmldaten.append("</Norrivia>");

    return xmldaten.toString();

  }

/**
   *<p>Diese statische Methode erzeugt einen String mit den für die Datei-Struktur
   * benötigten Formatzeichen (Tags=Markup-Symbole). Der Inhalt
   * der Nutzdaten, deren Struktur nicht unbekannt ist, wird nur an die richtige
   * Stelle gestellt.
   *</p>
   * <p><b>Beispiel:</b>
   * <pre><DatenTeil>
   *     <Nutzdatenblock>
   *       [Norrivia_NHeader.toXML()]              ===> <NutzdatenHeader><Version>...<NutzdatenHeader>
   *       [&lt;Nutzdaten&gt;Inhalt&lt;/Nutzdaten&gt;]  ===> <Nutzdaten>Inhalt</Nutzdaten>
   *     </Nutzdatenblock>
   * </DatenTeil></pre></p>
   *<p>
   * @param nh         Daten-Header als Norrivia_NHeader
   * @param xmlString  XML-String, aus dem das Element `&lt;Nutzdaten&gt;` übernommen wird
   *
   * @return XML-fähiger String
   */

 public static String builtNorriviaDatenTeil(Norrivia_NHeader nh, String xmlString) throws NorriviaException {

    StringBuffer xmldaten = new StringBuffer();
    xmldaten.append("<DatenTeil>");
    xmldaten.append("<Nutzdatenblock>");

    // The header goes in before Nutzdaten, giving header-then-data order inside the block.
    xmldaten.append(nh.toXML());               // `<NutzdatenHeader>....</NutzdatenHeader>`

    //Nutzdaten vom XML-String abtrennen

    String nutzdaten = NorriviaXMLWorker.tag2tag(xmlString,"Nutzdaten",0);
    //Nutzdaten wieder nachformatieren
    if (nutzdaten.equals("")) {
      // An empty result is replaced by an empty Nutzdaten element, so the block always contains
      // one.
      nutzdaten = "<Nutzdaten></Nutzdaten>";
    } //endif
    xmldaten.append(nutzdaten);                // `<Nutzdaten>...</Nutzdaten>`

    xmldaten.append("</Nutzdatenblock>");

    xmldaten.append("</DatenTeil>");


    return xmldaten.toString();

  } // of builtNorriviaDatenTeil(Norrivia_NHeader nh, String xmlString) 

  /**
   * <p>get the value of a xml - element (simple-element)
   * together with the DOM - API
   *
   */

   public static String getValueOfSimpleElements(String elementName, Document xmlDOM) throws NorriviaException {
     String rc = null;
     Node n;
     Node node;
     int i =0;
     NodeList nl;

     try {
     	nl = xmlDOM.getElementsByTagName(elementName);

     	// A missing element is an error (06001002), unlike getValueOfSimpleAttributes, which
     	// returns null.
     	if (nl.getLength() == 0) {
  	 		throw new NorriviaException("Element " + elementName +
                                  "nicht vorhanden","06001002");
     	}
     	// Only the first match is read. Its first child's value is returned, which is null when
     	// the element is empty and, per DOM, also when that child is an element.
     	n = nl.item(i);
     	node = n.getFirstChild();
		 	if (node != null) rc = node.getNodeValue();
     	else rc = null;

     	return rc;

     }
     catch (NorriviaException ee) {
       // Rethrown as is, so 06001002 is not rewrapped as 06001001 by the general catch below.
       throw ee;
     }
		 catch (Exception e) {
		   String ExceptionFehlermeldung = e.getMessage();
		   throw new NorriviaException("Fehler bei Auslesen des NutzdatenHeaders (DOM): " +
		             " " + elementName +
		             "     " + ExceptionFehlermeldung,"06001001");
		 }

   }// of getValueOfSimpleElements

  /**
   * <p>get the value(s) of one/severeal xml - elements
   * <p>Liefert einen Vector mit den Werten dieses Elements zurück
   *
   */

   public static Vector getListOfElementValues(String elementName, Document xmlDOM) throws NorriviaException {
     Vector vc = new Vector();
     Node n;
     Node node;
     NodeList nl;

     try {
       nl = xmlDOM.getElementsByTagName(elementName);
       //Anzahl der Elemente
       int anzEle = nl.getLength();

       // No match yields an empty Vector, not an error.
       if (anzEle == 0) {
         vc.clear();
         return vc;
       }

       for (int i =0; i<anzEle;i++) {
         //je Element den Wert auslesen
         n    = nl.item(i);
         node = n.getFirstChild();
         // Indices line up with the matched elements; an empty element contributes "" rather than
         // being skipped.
         if (node != null) vc.add(i,node.getNodeValue());
         else              vc.add(i,"");
       }
       return vc;
     }
		 catch (Exception e) {
		   String ExceptionFehlermeldung = e.getMessage();
		   throw new NorriviaException("Fehler bei Auslesen eines Elements (DOM): " +
		             " " + elementName +
		             "     " + ExceptionFehlermeldung,"06001001");
		 }

   }// of getListOfElementValues

   /**
    * <p>get the value of an attribute of an header-element together
    * with the DOM - API
    *
    */

    public static String getValueOfSimpleAttributes(String attrName, String eleName, Document xmlDOM) throws NorriviaException {
      String rc = null;
      Node n;
      int i =0;
      NodeList nl;
      NamedNodeMap nMap;
      Element ele;

      try {
         nl = xmlDOM.getElementsByTagName(eleName);
         // A missing element and a missing attribute both yield null, so callers cannot tell them
         // apart.
         if (nl.getLength() == 0) {
           return null;
         }

         // Nehme das erste Element mit dem Namen
         ele = (Element) nl.item(i);

         // das Element hat ein NamedNodeMap mit den Attributen
         nMap = ele.getAttributes();

         // hole den Wert des entsprechenden Attributs
         n = nMap.getNamedItem(attrName);

         if (n != null) rc = n.getNodeValue();
         else           rc = null;
         return rc;
     	}
 			catch (Exception e) {
 		   	String ExceptionFehlermeldung = e.getMessage();
  		  // This error carries no error code, unlike the other DOM readers.
  		  throw new NorriviaException("Fehler bei Auslesen des Headers (DOM):  " +
                                       eleName + " --> Attribut: " +
                                       attrName + " " +
                                       ExceptionFehlermeldung);
  		}

   }// of getValueOfSimpleAttributes


/**
	 * Lese Wert des genannten XML-Tags in das NorriviaI_Header-Objekt, das
	 * entsprechende Feld hat den gleichen Namen, ggf. ohne Groß-/Kleinschreibung,
	 * beachtenn!
	 * @param welches XML-Element
	 * @param doc DOM-Baum
	 * @param eh das Objekt, das ein Unterobjekt von NorriviaI_Header sein muß
	 */
	public static void setHeaderMembersEle(String welches, Document doc, NorriviaI_Header eh)  throws NorriviaException {
		setHeaderMembersEle(welches,doc,eh,"");
	}

/**
	 * Lese Wert des genannten XML-Tags in das NorriviaI_Header-Objekt, das
	 * entsprechende Feld hat den gleichen Namen, ggf. ohne Groß-/Kleinschreibung,
	 * beachtenn!
	 * @param tag XML-Element
	 * @param doc DOM-Baum
	 * @param eh das Objekt, das ein Unterobjekt von NorriviaI_Header sein muß
	 * @param methodenName Name der Setter-Methode; leer, wenn er aus dem Tag gebildet werden soll
	 */
	public static void setHeaderMembersEle(String tag, Document doc, NorriviaI_Header eh, String methodenName)  throws NorriviaException {

		// Example: tag "TransferTicket" gives "setTransferticket". Everything after the first
		// letter is lower-cased, so the setter must be named that way.
		if (methodenName.equalsIgnoreCase(""))  {
			StringBuffer buff = new StringBuffer(tag.toLowerCase());
			buff.setCharAt(0,Character.toUpperCase(buff.charAt(0)));
			methodenName = "set" + buff.toString();
		}
		methodenName = methodenName.trim();

		String wert = "";
		Class[] pars = new Class[1];

		// kläre die zugehörige Methode
		Method m;
		try {
			pars[0] = String.class;
	 		// getMethod finds only public methods taking exactly one String; a missing setter
	 		// becomes error 06002001.
	 		m = ( eh.getClass() ).getMethod(methodenName,pars);
		}
		catch (Exception e) {
			throw new NorriviaException("setHeaderMembersEle(): " +
					"Ung\u00fcltige Tag \"" + tag + "\" in Header - " + e, "06002001",e.getMessage());
		}

		// Liste der erkannten Elemente bestimmen
		Vector eleList = getListOfElementValues(tag,doc);
		int anz = 0;
		if (eleList.isEmpty())  anz = 0;
		else               	    anz = eleList.size();

		// A tag occurring more than once is rejected (06002002). A missing tag sets "", so the
		// setter is still called.
		if (anz > 1) {
			throw new NorriviaException("setHeaderMembersEle(): " +
					"mehr als ein Tag \"" + tag + "\" in Header - ", "06002002");
		} else if (anz == 0) {
			wert = "";
		} else if (anz == 1) {
			wert = (String)eleList.get(0);
		} else {
			throw new NorriviaException("setHeaderMembersEle(): " +
				          "so a Schmarrn, a negative Anzahl Tags des ko net sei - ", "0600200?");
		}

		// diese Methode mit diesem String-Parameter aufrufen
		try {
			// The value passes through toEntity before the setter sees it.
			wert = NorriviaXMLWorker.toEntity(wert);
			Object[] o = new Object[1];
			o[0] = wert;
			m.invoke(eh,o);

		}
		catch (Exception ex) {
			// Exceptions thrown inside the setter arrive here wrapped by reflection and become
			// 06002003.
			throw new NorriviaException("setHeaderMembersEle(): " +
					"Fehler beim Methodenaufruf \"" + methodenName + "\"" + " " + ex + "", "06002003",ex.getMessage());
		}

	} // of setHeaderMembersEle(String tag, Document doc, NorriviaI_Header eh, String methodenName)

} // of class
