/*
 * Checks HelpDialog created with a null owner. showHelpDialog(true) must make it visible with a
 * status text naming the explanation data and the quoted program, and a click on jButton1 must
 * hide it again.
 */
package de.norrivia.client.EOM;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HelpDialogTest {

	@Test
	void showsTheHelpForTheImportedDataAndHidesOnOk() {
		HelpDialog dialog = new HelpDialog(null, "HILFE", false, true, "Erklärung", "Testprogramm");
		dialog.showHelpDialog(true);
		assertTrue(dialog.isVisible());
		assertTrue(dialog.m_eStatusTextArea.getText().contains("Erklärungsdaten wurden"));
		assertTrue(dialog.m_eStatusTextArea.getText().contains("'Testprogramm'"));

		dialog.jButton1.doClick();
		assertFalse(dialog.isVisible());
	}

	@Test
	void showsTheHelpForTheFlagPassedWhenShown() {
		HelpDialog dialog = new HelpDialog(null, "HILFE", false, false, "Erklärung", "Testprogramm");
		dialog.showHelpDialog(true);
		assertTrue(dialog.m_eStatusTextArea.getText().contains("Erklärungsdaten wurden"));
		dialog.jButton1.doClick();
	}
}
