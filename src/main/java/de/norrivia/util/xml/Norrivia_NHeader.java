/*
 * Holds the fields of a NutzdatenHeader XML element, fills them from an XML string and writes them
 * back out as XML. setNHeader, which the String constructor also calls, cuts sections out of the
 * input by tag name. It reads element values from a DOM of the header through
 * Norrivia_XMLStruktur, builds a Norrivia_User per User element and a Norrivia_ReturnCode from the
 * same header text. toXML reverses this and leaves optional blocks out when their data is empty.
 * Most setters pass text through entityToString and toXML passes it through toEntity, but sig,
 * sigUser and the users' own XML are written as stored.
 */
package de.norrivia.util.xml;

import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.intern.Norrivia_XMLStruktur;

import java.util.Vector;

import org.w3c.dom.Document;


public class Norrivia_NHeader implements NorriviaI_Header {




  /**
   * toXML writes this as the version attribute without toEntity.
   */
  private String version = "9";
  private String nutzdatenticket = "";
  private String empfaenger = "";
  private String empfaengerid = "";
  private String sigpruefung = "";
  /**
   * Holds Norrivia_User objects; null means no UserInfo, and getUser then hands out a fresh empty
   * Vector.
   */
  private Vector user = null;
  private String sig = "";
  private String sigUser = "";
  private String produktname = "";
  private String produktversion = "";
  private String datenlieferant = "";
  /**
   * Null until set; getRc then returns a new empty Norrivia_ReturnCode, whose toXML yields "", so
   * no RC element is written.
   */
  private Norrivia_ReturnCode rc = null;
  /**
   * Decoded Info strings, written inside a Zusatz element when non-empty.
   */
  private Vector info = null;


  public Norrivia_NHeader() {
  }


  /**
   * Parses nhXML at once; see setNHeader for when NorriviaException is thrown.
   */
  public Norrivia_NHeader(String nhXML) throws NorriviaException {
     setNHeader(nhXML);
  }


  public String getVersion() {
    return version != null ? version : "";
  }


  /**
   * Like getProduktname and getProduktversion, this returns the field unchanged and does not map
   * null to "".
   */
  public String getDatenlieferant() {
    return datenlieferant;
  }


  public String getEmpfaenger() {
    return empfaenger != null ? empfaenger : "";
  }


  public String getEmpfaengerid() {
    return empfaengerid != null ? empfaengerid : "";
  }


  public String getNutzdatenticket() {
    return nutzdatenticket != null ? nutzdatenticket : "";
  }


  /**
   * The fresh Vector for a null field is not stored, so adding to it does not change this header.
   */
  public Vector  getUser() {
    return user != null ? user : new Vector();
  }


  public Norrivia_ReturnCode getRc() {
    return rc != null ? rc : new Norrivia_ReturnCode();
  }


  public Vector getInfo() {
    return info != null ? info : new Vector();
  }


  public String getProduktname() {
    return produktname;
  }


  public String getProduktversion() {
    return produktversion;
  }


  public String getSig() {
    return sig != null ? sig : "";
  }


  public String getSigpruefung() {
    return sigpruefung != null ? sigpruefung : "";
  }


  public void setDatenlieferant(String datenlieferant) {
    this.datenlieferant = NorriviaXMLWorker.entityToString(datenlieferant);
  }


  public void setEmpfaenger(String empfaenger) {
    this.empfaenger = NorriviaXMLWorker.entityToString(empfaenger);
  }


  public void setEmpfaengerid(String empfaengerid) {
    this.empfaengerid = NorriviaXMLWorker.entityToString(empfaengerid);
  }


  public void setRc(Norrivia_ReturnCode rc) {
    this.rc = rc;
  }


  public void setNutzdatenticket(String nutzdatenticket) {
    this.nutzdatenticket = NorriviaXMLWorker.entityToString(nutzdatenticket);
  }


  /**
   * info must be non-null and hold Strings; each entry goes through entityToString into a new
   * Vector, so later changes to the caller's Vector do not reach this header.
   */
  public void setInfo(Vector info) {
    this.info = new Vector();
    this.info.setSize(info.size());
    for (int i=0; i < info.size(); i++)  {
          this.info.setElementAt(NorriviaXMLWorker.entityToString((String)info.get(i)),i);
    }
  }


  /**
   * Keeps the given Vector itself. toXML casts its entries to Norrivia_User.
   */
  public void setUser(Vector user) {
    this.user = user;
  }


  public void setSigpruefung(String sigpruefung) {
    this.sigpruefung = NorriviaXMLWorker.entityToString(sigpruefung);
  }


  /**
   * Inhalt des SigUser-Blocks, wenn er sonst leer bliebe, z.B. "&lt;Sig/&gt;" als Platz der Signatur.
   */
  public void setSigUser(String sigUser) {
    this.sigUser = sigUser;
  }

  public void setSig(String sig) {
    // Stored without entityToString, and toXML writes it inside Sig without toEntity, so it must
    // already be valid XML content.
    this.sig = sig;
  }


  public void setProduktname(String produktname) {
    this.produktname = NorriviaXMLWorker.entityToString(produktname);
  }


  public void setProduktversion(String produktversion) {
    this.produktversion = NorriviaXMLWorker.entityToString(produktversion);
  }


  /**
   * getEmpfaenger has already mapped null to "", and equalsIgnoreCase("") matches only the empty
   * string.
   */
  private boolean empfaengerIsEmpty() {
    if (getEmpfaenger().equalsIgnoreCase("")) {
      return true;
    }
    return false;
  }


  private boolean empfaengeridIsEmpty() {
    if (getEmpfaengerid().equalsIgnoreCase("")) {
      return true;
    }
    return false;
  }


  private boolean sigIsEmpty () {
    if (getSig().equalsIgnoreCase("")) {
      return true;
    }
    return false;
  }


/**
 * Element values come from a DOM of the NutzdatenHeader section, while UserInfo and Sig are cut
 * from nhXML as strings.
 */
public void setNHeader(String nhXML) throws NorriviaException {


    // tag2tag returns the NutzdatenHeader element as text with its tags, or "" when it is missing;
    // that case raises error 07001001.
    String NutzdatenHeader = NorriviaXMLWorker.tag2tag(nhXML, "NutzdatenHeader", 0);
    if (NutzdatenHeader.equalsIgnoreCase("")) {
      throw new NorriviaException("XML-Struktur fehlerhaft: NutzdatenHeader fehlt.", "07001001");
    }

    Document domNHeader = NorriviaXMLWorker.XMLStringToDOM(NutzdatenHeader);

    // Hands the element name, the DOM and this object to Norrivia_XMLStruktur to fill the matching
    // field.
    Norrivia_XMLStruktur.setHeaderMembersEle("NutzdatenTicket",domNHeader,this);
    Norrivia_XMLStruktur.setHeaderMembersEle("Empfaenger",domNHeader,this);
    // The id attribute is only read once an Empfaenger text was found; otherwise empfaengerid
    // keeps its value.
    if (empfaenger.equalsIgnoreCase("") || empfaenger == null) {
    }
    else {
      setEmpfaengerid(Norrivia_XMLStruktur.getValueOfSimpleAttributes("id","Empfaenger",domNHeader));
    }

    Norrivia_XMLStruktur.setHeaderMembersEle("SigPruefung",domNHeader,this);

    // UserInfo is cut from the raw nhXML, not from the DOM; an absent or self-closed element
    // leaves user null.
    String userinfo = NorriviaXMLWorker.tag2tag(nhXML, "UserInfo", 0);
    if (userinfo.equalsIgnoreCase("") || userinfo.equalsIgnoreCase("<UserInfo/>")) {
      this.setUser(null);
    }
    else {

      XML_StringBearbeitung xmlBea = new XML_StringBearbeitung(userinfo);
      // Each entry of userVec is one User element as a String and becomes a Norrivia_User.
      Vector userVec  = xmlBea.getTagArray("User", false, false);
      Vector users = new Vector();
      for (int i=0; i < userVec.size(); i++) {

        String stringuser = (String) userVec.get(i);
        users.add(new Norrivia_User(stringuser));
      }
      this.setUser(users);
    }

    String sig = NorriviaXMLWorker.tag2tag(nhXML, "Sig", 0);
    if (sig.equalsIgnoreCase("") || sig.equalsIgnoreCase("<Sig/>")) {
      this.setSig("");
    }
    else {
       // Strips the 5-character <Sig> and the 6-character </Sig>: "<Sig>abc</Sig>" has length 14,
       // so substring(5, 8) gives "abc", and "<Sig></Sig>" gives "". The content is stored
       // undecoded.
       this.setSig(sig.substring(5,sig.length()-6));
    }

    Norrivia_XMLStruktur.setHeaderMembersEle("ProduktName",domNHeader,this);
    Norrivia_XMLStruktur.setHeaderMembersEle("ProduktVersion",domNHeader,this);
    // Unlike the calls above, this one also passes the method name setDatenlieferant.
    Norrivia_XMLStruktur.setHeaderMembersEle("DatenLieferant",domNHeader,this,"setDatenlieferant");
    // The return code is parsed from the whole NutzdatenHeader section, where
    // Norrivia_ReturnCode.setRC looks for Rueckgabe, Stack and RC.
    setRc(new Norrivia_ReturnCode(NutzdatenHeader));

    // Collects the values of all Info elements; setInfo then decodes each one.
    Vector info = Norrivia_XMLStruktur.getListOfElementValues("Info", domNHeader);
    setInfo(info);
 }


  /**
   * Builds the element in a fixed order: NutzdatenTicket, Empfaenger, SigUser, Hersteller,
   * DatenLieferant, RC and Zusatz.
   */
  public String toXML() {

    StringBuffer xml = new StringBuffer("<NutzdatenHeader version=\"");
    xml.append(getVersion());
    xml.append("\">");

    xml.append("<NutzdatenTicket>");
    // An empty ticket is written as "1".
    if (getNutzdatenticket().equalsIgnoreCase("")) {
      xml.append("1");
    }
    else {
      xml.append(NorriviaXMLWorker.toEntity(getNutzdatenticket()));
    }
    xml.append("</NutzdatenTicket>");

    // Empfaenger is written when either the id or the text is set; a missing id gives id="".
    if (empfaengeridIsEmpty() && empfaengerIsEmpty()) {
    }
    else {
      xml.append("<Empfaenger id=\"");
      xml.append(NorriviaXMLWorker.toEntity(getEmpfaengerid()));
      xml.append("\">");
      xml.append(NorriviaXMLWorker.toEntity(getEmpfaenger()));
      xml.append("</Empfaenger>");
    }

    // With no signature, no users and no SigPruefung, the raw sigUser text alone fills SigUser,
    // and nothing is written when it too is empty.
    if (sigIsEmpty() && getUser().isEmpty() && getSigpruefung().equalsIgnoreCase("")) {
      if (!sigUser.equals("")) {
        xml.append("<SigUser>");
        xml.append(sigUser);
        xml.append("</SigUser>");
      }
    }
    else {
      // Otherwise the full block is written: SigPruefung (possibly empty), UserInfo and Sig.
      xml.append("<SigUser>");
        if (getSigpruefung().equalsIgnoreCase("")) {
          xml.append("<SigPruefung>");
          xml.append("");
          xml.append("</SigPruefung>");
        }
        else {
          xml.append("<SigPruefung>");
          xml.append(NorriviaXMLWorker.toEntity(getSigpruefung()));
          xml.append("</SigPruefung>");
        }
        xml.append("<UserInfo>");
        if (getUser().isEmpty()) {
          // An empty user list still yields one placeholder User with an empty Name.
          xml.append("<User><Name/></User>");
        }
        else {

          for (int n=0; n < getUser().size() ;n++) {
            // Each entry must be a Norrivia_User, or the cast throws ClassCastException.
            xml.append(((Norrivia_User) getUser().get(n)).toXML());
          }
        }
        xml.append("</UserInfo>");
        xml.append("<Sig>");
        // Written without toEntity, matching the undecoded value that setNHeader stores.
        xml.append(getSig());
        xml.append("</Sig>");
      xml.append("</SigUser>");
    }

    // Hersteller and DatenLieferant are always written, even when empty.
    xml.append("<Hersteller>");
      xml.append("<ProduktName>");
      xml.append(NorriviaXMLWorker.toEntity(getProduktname()));
      xml.append("</ProduktName>");
      xml.append("<ProduktVersion>");
      xml.append(NorriviaXMLWorker.toEntity(getProduktversion()));
      xml.append("</ProduktVersion>");
    xml.append("</Hersteller>");

    xml.append("<DatenLieferant>");
    xml.append(NorriviaXMLWorker.toEntity(getDatenlieferant()));
    xml.append("</DatenLieferant>");

    // getRc never returns null, so the RC element is left out only when its toXML yields "", that
    // is, when all return code fields are empty.
    if (getRc() == null || getRc().toXML().equalsIgnoreCase("") ) {
    }
    else {
      xml.append(getRc().toXML());
    }

    if (getInfo() == null || getInfo().isEmpty() ) {
    }
    else {
      // Writes one Info element per entry, each encoded with toEntity.
      xml.append("<Zusatz>");
        for (int i =0 ; i < (getInfo().size()); i++) {
          xml.append("<Info>");
          xml.append(NorriviaXMLWorker.toEntity((String) getInfo().get(i)));
          xml.append("</Info>");
        }
      xml.append("</Zusatz>");
    }
    xml.append("</NutzdatenHeader>");
    return xml.toString() ;
  }


}
