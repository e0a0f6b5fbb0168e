package de.norrivia.client.shared.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ClientLogTest {

	@Test
	void levelsComeFromClientlogProperties() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			ClientLogFactory.reloadConfig();
			ClientLog log = ClientLogFactory.getLog(ClientLogTest.class);
			log.debug("debug text");
			log.info("info text");
			log.error("error text", new IllegalStateException("cause"));
		} finally {
			System.setOut(old);
			ClientLogFactory.reloadConfig();
		}
		String text = out.toString();
		assertFalse(text.contains("debug text"), text);
		assertTrue(text.contains("[INFO] " + ClientLogTest.class.getName() + ": 'info text'"), text);
		assertTrue(text.contains("[ERROR]") && text.contains("IllegalStateException: cause"), text);
	}

	@Test
	void missingClientlogPropertiesIsAnIOExceptionSoTheDefaultsStay() {
		Class old = ClientLogFactory.configClass;
		// a class whose loader (the platform loader) does not see clientlog.properties
		ClientLogFactory.configClass = java.sql.Driver.class;
		try {
			assertThrows(IOException.class, ClientLogFactory::reloadConfig);
		} finally {
			ClientLogFactory.configClass = old;
		}
	}
}
