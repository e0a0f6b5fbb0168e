package de.norrivia.client;

import de.norrivia.util.xml.Norrivia_ReturnCode;

/**
 *  A SigDevice which is ready for signature operations.
 *
 */
public interface PreparedSigDevice {

	/**
	 * Bereitet das Signaturdevice zur Nutzung vor.
	 */
    void prepareSignDevice();

    /**
     * NorriviaCOALASig calls prepareSignDevice, then one make...Signatur method, then
     * getReadySignedXml, in that order.
     */
    int needsPin();

	void freeTokenResources();

	void initToken(int deviceType, String pathOrLib);

	boolean membersInitialized();

	void resetReturnCode();

	/**
	 * Fuehrt die elektronische Signatur ueber den Datenteil des uebergebenen XML durch.
	 * Das Ergebnis wird ueber getReadySignedXml() geliefert.
	 * @param  xml    String XML Daten
	 * @param  pinNr  Optional: Wenn das Token einen Pin verwendet, wird hier ein Pin Code uebergeben.
	 */
	void makeDatenteilSignatur(String xml, String pinNr);

	/**
	 * Fuehrt die elektronische Signatur ueber die Nutzdaten des uebergebenen XML durch.
	 * Das Ergebnis wird ueber getReadySignedXml() geliefert.
	 * @param  xml  String XML Daten
	 * @param  pin  Optional: Wenn das Token einen Pin verwendet, wird hier ein Pin Code uebergeben.
	 */
	void makeNutzdatenSignatur(String xml, String pin);

	/**
	 * Ermittelt die Gesamt-XML-Rueckgabe nachdem die Signaturoperation durchgefuehrt wurde.
	 */
	String getReadySignedXml();

	/**
	 * The signature methods return nothing and declare no checked exceptions. NorriviaCOALASig takes
	 * their outcome from the Code and Text tags of getReadySignedXml.
	 */
	Norrivia_ReturnCode getReturnCode();
}
