/*
 * Holds a return code made of a Rueckgabe code and text, a Stack code and text, and optional
 * SigIntern and VerarbeitungsVersion values. It is filled from XML through setRC, from a
 * NorriviaException, or through the setters, and toXML writes it as an RC element. Getters map
 * unset fields to "". toXML returns "" when all six are empty, which lets Norrivia_NHeader leave
 * the RC element out.
 */
package de.norrivia.util.xml;

import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.intern.Norrivia_XMLStruktur;

import org.w3c.dom.Document;

public class Norrivia_ReturnCode implements NorriviaI_Header {

  public static final String NO_ERROR = "0";



  /**
   * All fields stay null until a setter or setRC runs; the getters turn null into "".
   */
  private String rueckgabecode = null;
  private String rueckgabetext = null;
  private String stackcode = null;
  private String stacktext = null;
  private String sigintern = null;
  private String verarbeitungsversion = null;


  public Norrivia_ReturnCode() {

  }


  public Norrivia_ReturnCode(String rcXML) throws NorriviaException {
     setRC(rcXML);
  }


  /**
   * The error number fills both codes, getInfo fills the Rueckgabe text and getMessage the Stack
   * text; a null exception leaves an empty instance whose toXML is "".
   */
  public Norrivia_ReturnCode(NorriviaException ex) {
    if (ex != null) {
      setRueckgabecode(ex.getFehlerNr());
      setRueckgabetext(ex.getInfo());
      setStackcode(ex.getFehlerNr());
      setStacktext(ex.getMessage());
    }
  }


  /**
   * Always ""; a return code carries no version of its own.
   */
  public String getVersion() {
    return "";
  }


  public String getRueckgabecode() {
    return rueckgabecode != null ? rueckgabecode : "";
  }


  public String getRueckgabetext() {
    return rueckgabetext != null ? rueckgabetext : "";
  }


  public String getStackcode() {
    return stackcode != null ? stackcode : "";
  }


  public String getSigintern() {
    return sigintern != null ? sigintern : "";
  }


  public String getStacktext() {
    return stacktext != null ? stacktext : "";
  }


  public String getVerarbeitungsversion() {
    return verarbeitungsversion != null ? verarbeitungsversion : "";
  }


  public void setRueckgabecode(String rueckgabecode) {
    this.rueckgabecode = NorriviaXMLWorker.entityToString(rueckgabecode);
  }


  public void setRueckgabetext(String rueckgabetext) {
    this.rueckgabetext = NorriviaXMLWorker.entityToString(rueckgabetext);
  }


  /**
   * Stored without entityToString, and toXML writes it without toEntity, so the value is kept as
   * XML text.
   */
  public void setSigintern(String sigintern) {
    this.sigintern = sigintern;
  }


  public void setStackcode(String stackcode) {
    this.stackcode = NorriviaXMLWorker.entityToString(stackcode);
  }


  public void setStacktext(String stacktext) {
    this.stacktext = NorriviaXMLWorker.entityToString(stacktext);
  }


  public void setVerarbeitungsversion(String verarbeitungsversion) {
    this.verarbeitungsversion = NorriviaXMLWorker.entityToString(verarbeitungsversion);
  }


  /**
   * The full string is built first and then dropped if every field is empty.
   */
  public String toXML() {

    StringBuffer xml = new StringBuffer("<RC>");
    // SigIntern and VerarbeitungsVersion appear only when non-empty.
    if (getSigintern() == null || getSigintern().equalsIgnoreCase("") ) {
    }
    else {
      xml.append("<SigIntern>");
      xml.append(getSigintern());
      xml.append("</SigIntern>");
    }
    if (getVerarbeitungsversion() == null || getVerarbeitungsversion().equalsIgnoreCase("") ) {
    }
    else {
      xml.append("<VerarbeitungsVersion>");
      xml.append(NorriviaXMLWorker.toEntity(getVerarbeitungsversion()));
      xml.append("</VerarbeitungsVersion>");
    }
    // Rueckgabe and Stack are always written once any field is set, with empty Code and Text where
    // unset: with only the return code "0" the result is
    // <RC><Rueckgabe><Code>0</Code><Text></Text></Rueckgabe><Stack><Code></Code><Text></Text></Stack></RC>.
    xml.append("<Rueckgabe>");
      xml.append("<Code>");
      xml.append(NorriviaXMLWorker.toEntity(getRueckgabecode()));
      xml.append("</Code>");
      xml.append("<Text>");
      xml.append(NorriviaXMLWorker.toEntity(getRueckgabetext()));
      xml.append("</Text>");
    xml.append("</Rueckgabe>");
    xml.append("<Stack>");
      xml.append("<Code>");
      xml.append(NorriviaXMLWorker.toEntity(getStackcode()));
      xml.append("</Code>");
      xml.append("<Text>");
      xml.append(NorriviaXMLWorker.toEntity(getStacktext()));
      xml.append("</Text>");
    xml.append("</Stack>");
    xml.append("</RC>");

    if (getRueckgabecode().equalsIgnoreCase("") &&
        getRueckgabetext().equalsIgnoreCase("") &&
        getSigintern().equalsIgnoreCase("") &&
        getStackcode().equalsIgnoreCase("") &&
        getStacktext().equalsIgnoreCase("") &&
        getVerarbeitungsversion().equalsIgnoreCase("")) {
          return "";
      }
      else {
        return xml.toString() ;
      }
  }


  /**
   * Each of the three sections is cut from rcXML by tag name and parsed on its own, so the Code
   * and Text names that Rueckgabe and Stack share reach different setters; a missing section
   * resets its fields to "".
   */
  public void setRC(String rcXML) throws NorriviaException {

    String Rueckgabe = NorriviaXMLWorker.tag2tag(rcXML,"Rueckgabe",0);
    if (Rueckgabe.equalsIgnoreCase("") ) {
      setRueckgabecode("");
      setRueckgabetext("");
    }
    else {
      Document domrc = NorriviaXMLWorker.XMLStringToDOM(Rueckgabe);
      Norrivia_XMLStruktur.setHeaderMembersEle("Code",domrc,this,"setRueckgabecode");
      Norrivia_XMLStruktur.setHeaderMembersEle("Text",domrc,this,"setRueckgabetext");
    }
    String stack = NorriviaXMLWorker.tag2tag(rcXML,"Stack",0);
    if (stack.equalsIgnoreCase("") ) {
      setStackcode("");
      setStacktext("");
    }
    else {
      Document domst = NorriviaXMLWorker.XMLStringToDOM(stack);
      Norrivia_XMLStruktur.setHeaderMembersEle("Code",domst,this,"setStackcode");
      Norrivia_XMLStruktur.setHeaderMembersEle("Text",domst,this,"setStacktext");
    }
    // SigIntern and VerarbeitungsVersion are read from the whole RC element; when rcXML holds no
    // RC element, both become "" even if Rueckgabe or Stack were found.
    String rcg = NorriviaXMLWorker.tag2tag(rcXML,"RC",0);
    if (rcg.equalsIgnoreCase("") ) {
      setSigintern("");
      setVerarbeitungsversion("");
    }
    else {
      Document domrcg = NorriviaXMLWorker.XMLStringToDOM(rcg);
      Norrivia_XMLStruktur.setHeaderMembersEle("SigIntern",domrcg,this,"setSigintern");
      Norrivia_XMLStruktur.setHeaderMembersEle("VerarbeitungsVersion",domrcg,this,"setVerarbeitungsversion");
    }
  }


}
