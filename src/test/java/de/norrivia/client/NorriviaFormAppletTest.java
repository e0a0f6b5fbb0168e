/*
 * Drives NorriviaFormApplet, which imports coala.config from the working directory in its
 * constructor. The example files are therefore copied there before each test. The tests check the
 * text area and the button states after import, validate and reset, and the code shown for a
 * header element removed from the imported file.
 */
package de.norrivia.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The window as its main starts it: coala.config from the working directory. */
class NorriviaFormAppletTest {
	/**
	 * Path.of("") made absolute is the working directory the window reads coala.config from.
	 */
	private final Path cwd = Path.of("").toAbsolutePath();

	@BeforeEach
	void exampleInWorkingDirectory() throws Exception {
		ExampleFiles.copyTo(cwd);
	}

	@Test
	void importValidateAndReset() {
		NorriviaFormApplet applet = new NorriviaFormApplet();
		assertTrue(applet.m_eAblaufTextArea.getText().contains("Importierte Datei: TestfallNoAuth.xml"));
		assertTrue(applet.m_validateBtn.isEnabled());
		// Sending stays disabled until a validation succeeds. Reset disables it again and drops
		// the validation output from the text.
		assertFalse(applet.m_SendenBtn.isEnabled());

		applet.m_validateBtn.doClick();
		String text = applet.m_eAblaufTextArea.getText();
		assertTrue(text.contains("THRcCode:0") && text.contains("Ergebnis: Überprüfung erfolgreich."), text);
		assertTrue(applet.m_SendenBtn.isEnabled());

		applet.m_resetBtn.doClick();
		text = applet.m_eAblaufTextArea.getText();
		assertTrue(text.contains("Importierte Datei: TestfallNoAuth.xml") && !text.contains("THRcCode"), text);
		assertFalse(applet.m_SendenBtn.isEnabled());
	}

	@Test
	void schemaErrorIsShown() throws Exception {
		Path testfall = cwd.resolve("TestfallNoAuth.xml");
		// Removing Verfahren from the imported file makes validation show 01007002 and the failure
		// message.
		ExampleFiles.write(testfall, ExampleFiles.read(testfall).replace("<Verfahren>NorriviaAnmeldung</Verfahren>", ""));
		NorriviaFormApplet applet = new NorriviaFormApplet();

		applet.m_validateBtn.doClick();
		String text = applet.m_eAblaufTextArea.getText();
		assertTrue(text.contains("THRcCode:01007002") && text.contains("Überprüfung nicht erfolgreich!"), text);
	}
}
