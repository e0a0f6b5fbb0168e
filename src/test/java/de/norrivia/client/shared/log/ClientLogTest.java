/*
 * Tests ClientLogFactory. With clientlog.properties on the class path, debug output is off, while
 * info and error lines reach System.out in a fixed format. With a class loader that cannot see
 * that file, reloadConfig fails with an IOException.
 */
package de.norrivia.client.shared.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class ClientLogTest {

	@Test
	void levelsComeFromClientlogProperties() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Log lines are written to System.out, so they are captured here; autoflush makes each
		// line reach out.
		System.setOut(new PrintStream(out, true));
		try {
			// Reloading after setOut lets the configuration pick up the captured stream; the
			// reload in finally binds it back to the restored System.out.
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
	void missingClientlogPropertiesIsAnIOExceptionSoTheDefaultsStay() throws Exception {
		// a loader that defines the factory's classes but does not see clientlog.properties
		ClassLoader loader = new ClassLoader(null) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				// The class bytes are read through the test's own loader, which still sees the
				// compiled classes.
				try (InputStream in = ClientLogFactory.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
					if (in == null) throw new ClassNotFoundException(name);
					byte[] bytes = in.readAllBytes();
					return defineClass(name, bytes, 0, bytes.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		Method reloadConfig = loader.loadClass(ClientLogFactory.class.getName()).getMethod("reloadConfig");
		// Reflection wraps whatever reloadConfig throws in an InvocationTargetException; the real
		// exception is its cause.
		InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> reloadConfig.invoke(null));
		assertInstanceOf(IOException.class, thrown.getCause());
	}
}
