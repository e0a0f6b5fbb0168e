/*
 * Drives the signing form headless through its buttons against a local clearing server, then
 * checks the log text the form writes. Class setup starts the server on a free port and copies the
 * example files and key store into the working directory. It then points the config's CONNECT at
 * the server and PATH at Testfall.xml, so every test imports the same case. typePins answers PIN
 * dialogs from a background thread while the test thread clicks, and radios finds the send mode
 * buttons. Tests that rewrite Testfall.xml or the encoding restore it in finally, because all
 * tests share the working directory.
 */
package de.norrivia.client.intern;

import static org.junit.jupiter.api.Assertions.*;

import clearing.ClearingServer;
import de.norrivia.client.ExampleFiles;
import de.norrivia.client.EOM.AppletEnvironment;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Sig window as its main hosts it, with the example PSE; the PIN is typed into PINEingabe. */
class NorriviaFormAppletSigTest {
	static ClearingServer server;
	static Path cwd = Path.of("").toAbsolutePath();

	@BeforeAll
	static void exampleAndServer() throws Exception {
		server = new ClearingServer();
		// Port 0 lets the server pick a free port, and the returned port builds the URL that the
		// config is set to.
		String url = "http://localhost:" + server.start(0) + ClearingServer.PATH;
		ExampleFiles.copyTo(cwd);
		// Replaces an existing copy, so a rerun in the same directory does not fail because the
		// file is already there.
		Files.copy(ExampleFiles.EXAMPLE.resolve("example.p12"), cwd.resolve("example.p12"), StandardCopyOption.REPLACE_EXISTING);
		ExampleFiles.setConfig(cwd, "CONNECT", url);
		ExampleFiles.setConfig(cwd, "PATH", "Testfall.xml");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** answers each PIN dialog that opens with the next PIN */
	static Thread typePins(String... pins) {
		// Queue order is answer order: the first dialog seen gets the first PIN.
		Deque<String> queue = new ArrayDeque<>(java.util.List.of(pins));
		Thread t = new Thread(() -> {
			// The thread ends once every PIN is used, which callers test with join and isAlive; an
			// interrupt during the sleep also ends it.
			while (!queue.isEmpty()) {
				for (Window w : Window.getWindows()) {
					if (w instanceof PINEingabe && w.isVisible()) {
						PINEingabe dialog = (PINEingabe) w;
						String pin = queue.poll();
						try {
							// The text is set and the button clicked on the event thread, and the
							// poller waits for that, so the next scan runs only after the click
							// was handled.
							SwingUtilities.invokeAndWait(() -> {
								dialog.jfldPW.setText(pin);
								dialog.jButton1.doClick();
							});
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					}
				}
				try {
					// Polls every 100 ms for the next visible dialog.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread, so one still waiting for a dialog that never opens cannot keep the JVM
		// alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** the radio buttons in the order the window adds them: send-Sig, send-Auth */
	static java.util.List<AbstractButton> radios(Container c, java.util.List<AbstractButton> found) {
		for (Component child : c.getComponents()) {
			// A radio button is collected without descending into it; other containers are
			// searched depth first, which keeps the order in which components were added.
			if (child instanceof JRadioButton) {
				found.add((AbstractButton) child);
			} else if (child instanceof Container) {
				radios((Container) child, found);
			}
		}
		return found;
	}

	static NorriviaFormAppletSig window() {
		NorriviaFormAppletSig applet = new NorriviaFormAppletSig();
		AppletEnvironment frame = new AppletEnvironment(applet, new String[0]);
		// The frame stays hidden; doClick fires the buttons' actions without it being shown.
		frame.setVisible(false);
		return applet;
	}

	/** send-Auth: validates, authenticates with the PINs typed in turn, then sends */
	static String authenticateAndSend(String... pins) throws Exception {
		NorriviaFormAppletSig applet = window();
		applet.m_validateBtn.doClick();
		// Index 1 is the second radio button found, send-Auth.
		radios(applet, new java.util.ArrayList<>()).get(1).doClick();
		// Typing starts before the click because the click may not return until the PIN dialogs
		// are answered.
		Thread typing = typePins(pins);
		applet.m_sigOnlyBtn.doClick();
		// Given 5 s to answer, a thread still alive means fewer dialogs opened than PINs were
		// given.
		typing.join(5000);
		assertFalse(typing.isAlive(), "a PIN was not asked for");
		applet.m_SendBtn.doClick();
		return applet.m_eAblaufTextArea.getText();
	}

	@Test
	void authenticateWithDatenteilSignatureThenSend() throws Exception {
		String text = authenticateAndSend("123456");
		assertTrue(text.contains("successful, enjoy authentificated XML!!"), text);
		assertTrue(text.contains("sende authentifiziertes Xml") && text.contains("Transferticket: TT"), text);
	}

	@Test
	void wrongPinThenRightOneStillAuthenticatesTheDatenteilAndSends() throws Exception {
		String text = authenticateAndSend("999999", "123456");
		// A refused first PIN must not leave the data marked unauthenticated once the second PIN
		// is accepted.
		assertFalse(text.contains("nicht authentifiziert"), text);
		assertTrue(text.contains("sende authentifiziertes Xml") && text.contains("Transferticket: TT"), text);
	}

	@Test
	void aRefusedSignatureIsNotSentAsAuthenticated() throws Exception {
		// Testfall.xml holds send-Auth while the radio button stays at send-Sig
		NorriviaFormAppletSig applet = window();
		applet.m_validateBtn.doClick();
		Thread pins = typePins("123456");
		applet.m_sigOnlyBtn.doClick();
		pins.join(5000);
		applet.m_SendBtn.doClick();
		String text = applet.m_eAblaufTextArea.getText();
		assertTrue(text.contains("nicht authentifiziert"), text);
		assertFalse(text.contains("sende authentifiziertes Xml"), text);
	}

	@Test
	void resetDropsTheSignatureOfTheDataImportedBefore() throws Exception {
		Path testfall = cwd.resolve("Testfall.xml");
		String original = ExampleFiles.read(testfall);
		NorriviaFormAppletSig applet = window();
		applet.m_validateBtn.doClick();
		radios(applet, new java.util.ArrayList<>()).get(1).doClick();
		Thread pins = typePins("123456");
		applet.m_sigOnlyBtn.doClick();
		pins.join(5000);
		// The file is rewritten after signing so that reset must import it again; a signature kept
		// from before would still be sent authenticated.
		ExampleFiles.write(testfall, original.replace("send-Auth", "send-NoSig"));
		try {
			applet.m_resetBtn.doClick();
			applet.m_validateBtn.doClick();
			applet.m_SendBtn.doClick();
			String text = applet.m_eAblaufTextArea.getText();
			assertTrue(text.contains("sende unauthentifiziertes Xml") && text.contains("Transferticket: TT"), text);
		} finally {
			// Restores the case for the other tests that share the directory.
			ExampleFiles.write(testfall, original);
		}
	}

	@Test
	void wrongPinIsAskedAgainForTheNutzdatenSignature() throws Exception {
		Path testfall = cwd.resolve("Testfall.xml");
		String original = ExampleFiles.read(testfall);
		ExampleFiles.write(testfall, original.replace("send-Auth", "send-Sig"));
		try {
			NorriviaFormAppletSig applet = window();
			applet.m_validateBtn.doClick();
			Thread pins = typePins("999999", "123456");
			applet.m_sigOnlyBtn.doClick();
			pins.join(5000);
			// Both PINs used means the dialog opened again after the wrong one.
			assertFalse(pins.isAlive(), "the PIN was asked again after the wrong one");
			String text = applet.m_eAblaufTextArea.getText();
			assertTrue(text.contains("fertig, rufe makeNorriviaXmlSign auf...") && text.contains("THRcCode:0"), text);
			assertFalse(text.contains("nicht authentifiziert"), text);
		} finally {
			ExampleFiles.write(testfall, original);
		}
	}

	@Test
	void resetImportsAgainAndTakesTheConfiguredEncoding() throws Exception {
		NorriviaFormAppletSig applet = window();
		applet.m_validateBtn.doClick();
		assertTrue(applet.m_SendBtn.isEnabled());
		ExampleFiles.setConfig(cwd, "Encoding", "UTF-8");
		try {
			applet.m_resetBtn.doClick();
			String text = applet.m_eAblaufTextArea.getText();
			// Reset imports again but does not validate, so the log lacks the success line and
			// sending stays disabled until validation runs again.
			assertTrue(text.contains("Importierte Datei: Testfall.xml") && !text.contains("Überprüfung erfolgreich"), text);
			assertFalse(applet.m_SendBtn.isEnabled());
			// Checked on a new NorriviaCOALA, so the encoding the reset took from the config must
			// be visible outside the applet's own instance.
			assertEquals("UTF-8", new de.norrivia.client.NorriviaCOALA().getEncoding());
		} finally {
			// Both the config and the encoding are set back, so later tests run with ISO-8859-1
			// again.
			ExampleFiles.setConfig(cwd, "Encoding", "ISO-8859-1");
			new de.norrivia.client.NorriviaCOALA().setEncoding("ISO-8859-1");
		}
	}
}
