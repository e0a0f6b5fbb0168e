/*
 * Holds the fields of a transfer header as strings and converts between this object and a
 * TransferHeader XML fragment. The String constructor calls setTHeader, which cuts the
 * TransferHeader element out of the input and parses it into a DOM. It then has
 * Norrivia_XMLStruktur fill most fields from that DOM, while SigUser is copied as raw text and the
 * return code is built from the fragment string. Most setters pass values through
 * NorriviaXMLWorker.entityToString, and toXML passes them back through toEntity. The transport key
 * and SigUser skip both steps.
 */
package de.norrivia.util.xml;

import de.norrivia.client.NorriviaCOALAAlg;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.intern.Norrivia_XMLStruktur;

import java.util.Vector;

import org.w3c.dom.Document;

public class Norrivia_THeader implements NorriviaI_Header {
    /**
     * Written as the version attribute of the root element by toXML. No method of this class
     * assigns it, so every header produced here carries this value.
     */
    private String version = "7"; //ELSTERVERSION
    /**
     * An empty string marks a field as unset. toXML tests for "" to decide whether to omit an
     * optional element or to write a default in its place.
     */
    private String verfahren = "";
    private String datenart = "";
    private String sigUser = "";
    private String vorgang = "";
    private String transferticket = "";
    private String testmerker = "";
    private String herstellerid = "";
    private String datenlieferant = "";
    private String eingangsdatum = "";
    private String verschluesselung = "";
    private String komprimierung = "";
    private String datengroesse = "";
    private String transportschluessel = "";
    /**
     * Stays null until setRc is called. setTHeader always sets it, and getRc hides the null from
     * callers.
     */
    private Norrivia_ReturnCode rc = null;
    /**
     * The default client version is read once when the object is created. setVersionclient
     * replaces it.
     */
    private String versionclient = NorriviaCOALAAlg.getM_COALAVERSION();
    /**
     * Holds the text of each Info element as a String. It stays null until setZusatz_Info is
     * called.
     */
    private Vector zusatz_Info = null;

    //Konstruktoren------------------------------------------------------------------------------------------

    public Norrivia_THeader() {
    }


    /**
     * Objektinitialisierung
     *
     * @param thXML XML
     * @throws NorriviaException NorriviaException
     */
    public Norrivia_THeader(String thXML) throws NorriviaException {
        // Field initializers have already run at this point, so any field that setTHeader does not
        // assign keeps its default from the declarations above.
        this.setTHeader(thXML);
    }

    /**
     * getVersion
     *
     * @return String
     */
    public String getVersion() {
        return (version != null) ? version : ""; //ELSTERVERSION
    }

    /**
     * getDatenart
     *
     * @return String
     */
    public String getDatenart() {
        return (datenart != null) ? datenart : "";
    }

    /**
     * getDatengroesse
     *
     * @return String
     */
    public String getDatengroesse() {
        return (datengroesse != null) ? datengroesse : "";
    }

    /**
     * getDatenlieferant
     *
     * @return String
     */
    public String getDatenlieferant() {
        return (datenlieferant != null) ? datenlieferant : "";
    }

    /**
     * getEingangsdatum
     *
     * @return String
     */
    public String getEingangsdatum() {
        return (eingangsdatum != null) ? eingangsdatum : "";
    }

    /**
     * getHerstellerid
     *
     * @return String
     */
    public String getHerstellerid() {
        return (herstellerid != null) ? herstellerid : "";
    }

    /**
     * getKompression
     *
     * @return String
     */
    public String getKompression() {
        return (komprimierung != null) ? komprimierung : "";
    }

    /**
     * getTestmerker
     *
     * @return String
     */
    public String getTestmerker() {
        return (testmerker != null) ? testmerker : "";
    }

    /**
     * getTransferticket
     *
     * @return String
     */
    public String getTransferticket() {
        return (transferticket != null) ? transferticket : "";
    }

    /**
     * getTransportschluessel
     *
     * @return String
     */
    public String getTransportschluessel() {
        return (transportschluessel != null) ? transportschluessel : "";
    }

    /**
     * getVerfahren
     *
     * @return String
     */
    public String getVerfahren() {
        return (verfahren != null) ? verfahren : "";
    }

    /**
     * getVerschluesselung
     *
     * @return String
     */
    public String getVerschluesselung() {
        return (verschluesselung != null) ? verschluesselung : "";
    }

    /**
     * getVersionclient
     *
     * @return String
     */
    public String getVersionclient() {
        return (versionclient != null) ? versionclient : "";
    }

    /**
     * getVorgang
     *
     * @return String
     */
    public String getVorgang() {
        return (vorgang != null) ? vorgang : "";
    }

    /**
     * getRc
     *
     * @return Norrivia_ReturnCode
     */
    public Norrivia_ReturnCode getRc() {
        // Never returns null. An unset return code yields a fresh empty Norrivia_ReturnCode, so
        // changes made to that object are not kept in this header.
        return (rc != null) ? rc : new Norrivia_ReturnCode();
    }

    /**
     * getZusatz_Info
     *
     * @return Vector
     */
    public Vector getZusatz_Info() {
        // An unset list yields a new empty Vector each time. Elements added to it are therefore
        // lost; use setZusatz_Info to store values.
        return (zusatz_Info != null) ? zusatz_Info : new Vector();
    }

    /**
     * setDatenart
     *
     * @param datenart String
     */
    public void setDatenart(String datenart) {
        // The value is stored after entityToString. toXML applies toEntity when writing it, so the
        // stored form is the converted text and not the XML-escaped form.
        this.datenart = NorriviaXMLWorker.entityToString(datenart);
    }

    /**
     * setDatengroesse
     *
     * @param datengroesse String
     */
    public void setDatengroesse(String datengroesse) {
        this.datengroesse = NorriviaXMLWorker.entityToString(datengroesse);
    }

    /**
     * setDatenlieferant
     *
     * @param datenlieferant String
     */
    public void setDatenlieferant(String datenlieferant) {
        this.datenlieferant = NorriviaXMLWorker.entityToString(datenlieferant);
    }

    /**
     * setEingangsdatum
     *
     * @param eingangsdatum String
     */
    public void setEingangsdatum(String eingangsdatum) {
        this.eingangsdatum = NorriviaXMLWorker.entityToString(eingangsdatum);
    }

    /**
     * setHerstellerid
     *
     * @param herstellerid String
     */
    public void setHerstellerid(String herstellerid) {
        this.herstellerid = NorriviaXMLWorker.entityToString(herstellerid);
    }

    /**
     * setKompression
     *
     * @param komprimierung String
     */
    public void setKompression(String komprimierung) {
        this.komprimierung = NorriviaXMLWorker.entityToString(komprimierung);
    }

    /**
     * setRc
     *
     * @param rc Norrivia_ReturnCode
     */
    public void setRc(Norrivia_ReturnCode rc) {
        this.rc = rc;
    }

    /**
     * setTestmerker
     *
     * @param testmerker String
     */
    public void setTestmerker(String testmerker) {
        this.testmerker = NorriviaXMLWorker.entityToString(testmerker);
    }

    /**
     * setTransferticket
     *
     * @param transferticket String
     */
    public void setTransferticket(String transferticket) {
        this.transferticket = NorriviaXMLWorker.entityToString(transferticket);
    }

    /**
     * setTransportschluessel
     *
     * @param transportschluessel String
     */
    public void setTransportschluessel(String transportschluessel) {
        // Unlike the other setters, this stores the value unchanged. toXML also writes it without
        // toEntity, so the caller must supply text that is already valid as XML content.
        this.transportschluessel = transportschluessel;
    }

    /**
     * setVerfahren
     *
     * @param verfahren String
     */
    public void setVerfahren(String verfahren) {
        this.verfahren = NorriviaXMLWorker.entityToString(verfahren);
    }

    /**
     * setVerschluesselung
     *
     * @param verschluesselung String
     */
    public void setVerschluesselung(String verschluesselung) {
        this.verschluesselung = NorriviaXMLWorker.entityToString(
                verschluesselung);
    }

    /**
     * setVersionclient
     *
     * @param versionclient String
     */
    public void setVersionclient(String versionclient) {
        this.versionclient = NorriviaXMLWorker.entityToString(versionclient);
    }

    /**
     * setVorgang
     *
     * @param vorgang String
     */
    public void setVorgang(String vorgang) {
        this.vorgang = NorriviaXMLWorker.entityToString(vorgang);
    }

    /**
     * setZusatz_Info
     *
     * @param info Vector
     */
    public void setZusatz_Info(Vector info) {
        // A new Vector is built, so later changes to the caller's Vector do not reach this header.
        // A null argument throws NullPointerException.
        this.zusatz_Info = new Vector();
        // The size is set first so that setElementAt can fill each index in order. Each element is
        // cast to String, so a non-String element throws ClassCastException.
        this.zusatz_Info.setSize(info.size());
        for (int i = 0; i < info.size(); i++) {
            this.zusatz_Info.setElementAt(NorriviaXMLWorker.entityToString(
                    (String) info.get(i)), i);
        }
    }

    // private Funktionen

    /**
     * verschluesselungIsEmpty
     *
     * @return boolean
     */
    private boolean verschluesselungIsEmpty() {
        // The getter maps null to "", so an unset field and an empty field both count as empty
        // here. toXML uses these four helpers to decide whether to write the Datei block.
        if (this.getVerschluesselung().equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * kompressionIsEmpty
     *
     * @return boolean
     */
    private boolean kompressionIsEmpty() {
        if (this.getKompression().equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * datengroesseIsEmpty
     *
     * @return boolean
     */
    private boolean datengroesseIsEmpty() {
        if (this.getDatengroesse().equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * transportschluesselIsEmpty
     *
     * @return boolean
     */
    private boolean transportschluesselIsEmpty() {
        // Same test as the helpers above, applied to the transport key. This value is stored raw,
        // so a key made only of spaces counts as present.
        if (this.getTransportschluessel().equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * setTHeader füllt Headerobjekt mit den Daten des XMLs
     * @param thXML String
     * @throws NorriviaException
     */
    /**
     * @return der unver&auml;nderte Inhalt von SigUser (z.B. "&lt;Sig/&gt;" oder kodiert), sonst ""
     */
    public String getSigUser() {
        // Holds the raw markup found between the SigUser tags, without entity conversion. toXML
        // writes it back verbatim.
        return sigUser;
    }

    public void setSigUser(String sigUser) {
        this.sigUser = sigUser;
    }

    /**
     * Fills this object from XML. It can be called again on an existing header; fields that the
     * new XML assigns are overwritten.
     */
    public void setTHeader(String thXML) throws NorriviaException {
        String TransferHeader = NorriviaXMLWorker.tag2tag(thXML,
                "TransferHeader", 0);
        // tag2tag returns "" when no TransferHeader element is found. In that case parsing stops
        // with error code 08001001 before any field is changed.
        if (TransferHeader.equalsIgnoreCase("")) {
            throw new NorriviaException(
                    "XML-Struktur fehlerhaft: TransferHeader fehlt.",
                    "08001001");
        }
        // The DOM is built only from the extracted TransferHeader fragment, so elements outside it
        // are ignored.
        Document domTHeader = NorriviaXMLWorker.XMLStringToDOM(TransferHeader);
        // Each call names one child element of TransferHeader. Norrivia_XMLStruktur uses that name
        // together with this object to fill the matching field.
        Norrivia_XMLStruktur.setHeaderMembersEle("Verfahren", domTHeader, this);
        Norrivia_XMLStruktur.setHeaderMembersEle("DatenArt", domTHeader, this);
        Norrivia_XMLStruktur.setHeaderMembersEle("Vorgang", domTHeader, this);
        Norrivia_XMLStruktur.setHeaderMembersEle("TransferTicket", domTHeader,
                this);
        Norrivia_XMLStruktur.setHeaderMembersEle("Testmerker", domTHeader, this);
        // SigUser is read from the string rather than the DOM, so nested markup inside it is kept
        // as text. tag2tag is expected to return the element including its own tags.
        String sigUserXML = NorriviaXMLWorker.tag2tag(TransferHeader, "SigUser", 0);
        // 9 is the length of "<SigUser>" and 10 the length of "</SigUser>". For example,
        // "<SigUser><Sig/></SigUser>" has length 25, and substring(9, 15) gives "<Sig/>". A
        // self-closing <SigUser/> or a start tag with attributes does not match the prefix and
        // yields "".
        this.setSigUser(sigUserXML.startsWith("<SigUser>")
                ? sigUserXML.substring(9, sigUserXML.length() - 10) : "");
        Norrivia_XMLStruktur.setHeaderMembersEle("HerstellerID", domTHeader, this);
        Norrivia_XMLStruktur.setHeaderMembersEle("DatenLieferant", domTHeader,
                this);
        Norrivia_XMLStruktur.setHeaderMembersEle("EingangsDatum", domTHeader,
                this);
        Norrivia_XMLStruktur.setHeaderMembersEle("Verschluesselung", domTHeader,
                this);
        Norrivia_XMLStruktur.setHeaderMembersEle("Kompression", domTHeader, this);
        Norrivia_XMLStruktur.setHeaderMembersEle("DatenGroesse", domTHeader, this);
        Norrivia_XMLStruktur.setHeaderMembersEle("TransportSchluessel", domTHeader,
                this);
        // The return code is built from the whole TransferHeader string, not from the DOM. It
        // replaces any earlier return code.
        this.setRc(new Norrivia_ReturnCode(TransferHeader));
        Norrivia_XMLStruktur.setHeaderMembersEle("VersionClient",
                domTHeader, this);
        // All Info element values are collected in document order. setZusatz_Info then copies them
        // and applies entityToString to each one.
        Vector info = Norrivia_XMLStruktur.getListOfElementValues("Info",
                domTHeader);
        this.setZusatz_Info(info);
    }

    /**
     * toXML erzeugt aus Objekt ein XML als THeader
     * @return String
     */
    public String toXML() {
        // Elements are appended in a fixed order, and parsing reads them by name. Changing this
        // order changes the output document but does not affect setTHeader.
        StringBuffer xml = new StringBuffer("<TransferHeader version=\"");
        xml.append(NorriviaXMLWorker.toEntity(this.getVersion()));
        xml.append("\">");
        xml.append("<Verfahren>");
        xml.append(NorriviaXMLWorker.toEntity(this.getVerfahren()));
        xml.append("</Verfahren>");
        xml.append("<DatenArt>");
        xml.append(NorriviaXMLWorker.toEntity(this.getDatenart()));
        xml.append("</DatenArt>");
        xml.append("<Vorgang>");
        xml.append(NorriviaXMLWorker.toEntity(this.getVorgang()));
        xml.append("</Vorgang>");
        // TransferTicket is left out entirely when unset.
        if (!this.getTransferticket().equalsIgnoreCase("")) {
            xml.append("<TransferTicket>");
            xml.append(NorriviaXMLWorker.toEntity(this.getTransferticket()));
            xml.append("</TransferTicket>");
        }
        // Testmerker is always written. An unset or empty value becomes 0.
        if (this.getTestmerker().equalsIgnoreCase("")) {
            xml.append("<Testmerker>");
            xml.append("0");
            xml.append("</Testmerker>");
        } else {
            if (this.getTestmerker() != "0") {
                xml.append("<Testmerker>");
                xml.append(NorriviaXMLWorker.toEntity(this.getTestmerker()));
                xml.append("</Testmerker>");
            } else {
                xml.append("<Testmerker>");
                xml.append("0");
                xml.append("</Testmerker>");
            }
        }
        // SigUser is omitted when empty; otherwise its stored markup is inserted without escaping.
        if (!this.getSigUser().equals("")) {
            xml.append("<SigUser>");
            xml.append(this.getSigUser());
            xml.append("</SigUser>");
        }
        xml.append("<HerstellerID>");
        xml.append(NorriviaXMLWorker.toEntity(this.getHerstellerid()));
        xml.append("</HerstellerID>");
        xml.append("<DatenLieferant>");
        xml.append(NorriviaXMLWorker.toEntity(this.getDatenlieferant()));
        xml.append("</DatenLieferant>");
        // EingangsDatum is omitted when unset.
        if (!this.getEingangsdatum().equalsIgnoreCase("")) {
            xml.append("<EingangsDatum>");
            xml.append(NorriviaXMLWorker.toEntity(this.getEingangsdatum()));
            xml.append("</EingangsDatum>");
        }
        // The Datei block is written as soon as any one of its four fields is set, and then all
        // four child elements appear. For example, with only DatenGroesse set to "42", the block
        // holds Verschluesselung none, Kompression none, DatenGroesse 42 and an empty
        // TransportSchluessel.
        if (!verschluesselungIsEmpty() || !kompressionIsEmpty() ||
            !datengroesseIsEmpty() || !transportschluesselIsEmpty()) {
            xml.append("<Datei>");
            xml.append("<Verschluesselung>");
            if (this.getVerschluesselung().equalsIgnoreCase("")) {
                xml.append("none");
            } else {
                xml.append(NorriviaXMLWorker.toEntity(this.getVerschluesselung()));
            }
            xml.append("</Verschluesselung>");
            xml.append("<Kompression>");
            if (this.getKompression().equalsIgnoreCase("")) {
                xml.append("none");
            } else {
                xml.append(NorriviaXMLWorker.toEntity(this.getKompression()));
            }
            xml.append("</Kompression>");
            xml.append("<DatenGroesse>");
            // An unset size is written as 1 whenever the Datei block is present.
            if (this.getDatengroesse().equalsIgnoreCase("")) {
                xml.append("1");
            } else {
                xml.append(NorriviaXMLWorker.toEntity(this.getDatengroesse()));
            }
            xml.append("</DatenGroesse>");
            xml.append("<TransportSchluessel>");
            xml.append(this.getTransportschluessel());
            xml.append("</TransportSchluessel>");
            xml.append("</Datei>");
        }
        // getRc never returns null, so only the emptiness of the return code's XML decides whether
        // it is appended. A return code that renders as "" adds nothing.
        if (this.getRc() != null) {
            if (!(this.getRc().toXML()).equalsIgnoreCase("")) {
                xml.append(this.getRc().toXML());
            }
        }
        xml.append("<VersionClient>");
        xml.append(NorriviaXMLWorker.toEntity(this.getVersionclient()));
        xml.append("</VersionClient>");
        // getZusatz_Info never returns null. An empty list therefore omits the Zusatz element
        // rather than writing it with no Info children.
        if (this.getZusatz_Info() != null) {
            if (!this.getZusatz_Info().isEmpty()) {
                xml.append("<Zusatz>");
                for (int i = 0; i < this.getZusatz_Info().size(); i++) {
                    xml.append("<Info>");
                    // Each stored value passes through toEntity again here, reversing the
                    // entityToString applied in setZusatz_Info.
                    xml.append(NorriviaXMLWorker.toEntity(
                            (String) this.getZusatz_Info().get(i)));
                    xml.append("</Info>");
                }
                xml.append("</Zusatz>");
            }
        }
        xml.append("</TransferHeader>");

        return xml.toString();
    }

}
