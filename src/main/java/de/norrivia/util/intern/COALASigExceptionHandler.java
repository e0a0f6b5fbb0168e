package de.norrivia.util.intern;

import de.norrivia.util.xml.Norrivia_ReturnCode;

/**
 * Diese Klasse stellt Methoden zum Behandeln von aufgetretenen Fehlern bereit.
 * Die Fehler werden im Norrivia_ReturnCode festgehalten.
 */
public class COALASigExceptionHandler extends CoalaExceptionHandler {

	// Signatur - Komponente Codes
	/**
	 * Falsche PIN
	 */
	public static final String FALSCHE_PIN = "10006001";
	/**
	 * Falsche PIN mit Sperrwarnung
	 */
	public static final String FALSCHE_PIN_SPERR_WARNUNG = "10006002";
	/** Zertifikat fehlerhaft */
	public static final String CERT_CORRUPT = "10006004";

	private static final boolean DEBUG_ON = false;

	/**
	 * Konstruktor fuer den COALASigExceptionHandler, der norriviaReturnCode wird
	 * auf "Signatur OK" gesetzt
	 */
	public COALASigExceptionHandler() {
		// norriviaReturnCode comes from CoalaExceptionHandler; here its fields are set on the
		// existing object to code 0 and "Signatur OK".
		norriviaReturnCode.setRueckgabecode(Norrivia_ReturnCode.NO_ERROR);
		norriviaReturnCode.setRueckgabetext("Signatur OK");
		norriviaReturnCode.setStacktext("Signatur OK");
		norriviaReturnCode.setStackcode(Norrivia_ReturnCode.NO_ERROR);
	}

	/**
	 * Legt einen neuen norriviaReturnCode an und setzt ihn auf "Signatur OK"
	 */
	public void resetNorriviaReturnCode() {

		// A new object replaces the old one, so a reference fetched earlier keeps its old values;
		// the fields then match the constructor's state.
		norriviaReturnCode = new Norrivia_ReturnCode();
		norriviaReturnCode.setRueckgabecode(Norrivia_ReturnCode.NO_ERROR);
		norriviaReturnCode.setRueckgabetext("Signatur OK");
		norriviaReturnCode.setStacktext("Signatur OK");
		norriviaReturnCode.setStackcode(Norrivia_ReturnCode.NO_ERROR);

	}

}
