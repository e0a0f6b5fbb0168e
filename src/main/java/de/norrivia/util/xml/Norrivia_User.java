package de.norrivia.util.xml;

import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.intern.Norrivia_XMLStruktur;

import org.w3c.dom.Document;

/**
 * <p>Description: Diese Klasse erfuellt den Zweck den User transportable machen</p>
 * <p>dies ist sowohl fuer den Input Header als auch fuer den Outputheader noetig</p>
 */
public class Norrivia_User implements NorriviaI_Header {

    private String id = "";
    private String vorname = "";
    private String name = "";


    public Norrivia_User() {
    }

    /**
     * Objektinitialisierung
     *
     * @param userXML XML
     * @throws NorriviaException NorriviaException
     */
    public Norrivia_User(String userXML) throws NorriviaException {
        this.setUser(userXML);
    }


    /**
     * getVersion
     *
     * @return String
     */
    public String getVersion() {
        // This type has no version. Callers of the shared header interface get null here rather
        // than an empty string.
        return null;
    }

    /**
     * getId
     *
     * @return String
     */
    public String getId() {
        return id;
    }

    /**
     * getName
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * getVorname
     *
     * @return String
     */
    public String getVorname() {
        return vorname;
    }

    /**
     * setId
     *
     * @param id String
     */
    public void setId(String id) {
        this.id = NorriviaXMLWorker.entityToString(id);
    }

    /**
     * setName
     *
     * @param name String
     */
    public void setName(String name) {
        this.name = NorriviaXMLWorker.entityToString(name);
    }

    /**
     * setVorname
     *
     * @param vorname String
     */
    public void setVorname(String vorname) {
        this.vorname = NorriviaXMLWorker.entityToString(vorname);
    }

    /**
     * setUser
     *
     * @param userXML String
     * @throws NorriviaException NorriviaException
     */
    public void setUser(String userXML) throws NorriviaException {
        String user = NorriviaXMLWorker.tag2tag(userXML, "User", 0);
        // An empty result or an empty UserInfo element clears all three fields instead of parsing.
        if (user.equalsIgnoreCase("") || (user.equalsIgnoreCase("<UserInfo/>"))) {
            this.setName("");
            this.setVorname("");
            this.setId("");
        } else {
            Document domuser = NorriviaXMLWorker.XMLStringToDOM(user);
            Norrivia_XMLStruktur.setHeaderMembersEle("Name", domuser, this,
                    "setName");
            Norrivia_XMLStruktur.setHeaderMembersEle("Vorname", domuser,
                    this, "setVorname");
            // The id comes from the id attribute of User, while the name and first name come from
            // element values.
            this.setId(Norrivia_XMLStruktur.getValueOfSimpleAttributes("id", "User",
                    domuser));
        }
    }


    /**
     * toXML erzeugt aus Objekt ein XML des Users
     *
     * @return String
     */

    public String toXML() {

        // A user with no id, no name and no first name produces no XML at all. The caller gets an
        // empty string and the element is omitted.
        if (this.getId().equals("") && this.getName().equals("") && this.getVorname().equalsIgnoreCase("")) {
            return "";
        }
        StringBuffer xml = new StringBuffer("<User id=\"");
        xml.append(NorriviaXMLWorker.toEntity(this.getId()));
        xml.append("\">");
        // Vorname is left out when empty, but Name is always written. Both names use
        // toEntity_extended, while the id uses plain toEntity.
        if (!this.getVorname().equalsIgnoreCase("")) {
            xml.append("<Vorname>");
            xml.append(NorriviaXMLWorker.toEntity_extended(this.getVorname()));
            xml.append("</Vorname>");
        }
        xml.append("<Name>");
        xml.append(NorriviaXMLWorker.toEntity_extended(this.getName()));
        xml.append("</Name>");
        xml.append("</User>");

        return xml.toString();
    }
}
