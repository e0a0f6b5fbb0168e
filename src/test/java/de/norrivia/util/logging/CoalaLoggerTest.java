/*
 * Tests a CoalaLogger made for a class. A property-change event on the log manager redirects
 * console output to a captured stream. A clone given a function name logs entry, a finest message
 * and a severe message. All three must reach the console tagged Class#function, while only the
 * severe message goes to coala_error.log.
 */
package de.norrivia.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CoalaLoggerTest {

	@Test
	void classLoggerWritesClassAndFunctionToConsoleAndSevereToErrorFile() throws Exception {
		CoalaLogManager manager = CoalaLogManager.getLogManager();
		CoalaLogger classLogger = (CoalaLogger) manager.getClassLogger(CoalaLogger.class.getName(), "TestClass");
		manager.addDefaultHandlers();
		assertNotNull(classLogger.getSysConsoleHandler());

		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(console, true, "ISO-8859-1");
		// The event swaps the console stream for ps; the RESET event in finally puts System.out
		// back so later tests log normally.
		manager.firePropertyChanged(new PropertyChangeEvent(this, "OUTPUTSTREAM_PROPERTY", "forceUpdate", ps));
		try {
			// Logging is done on a clone, so the function name set below stays off the shared
			// class logger.
			CoalaLogger logger = (CoalaLogger) classLogger.clone();
			logger.setFunctionToBeLogged("doWork");
			logger.entering();
			logger.finest("detail 42");
			logger.severe("broken 17");
		} finally {
			manager.firePropertyChanged(new PropertyChangeEvent(this, "RESET_OUTPUTSTREAM_PROPERTY", "forceUpdate", System.out));
		}
		String out = console.toString("ISO-8859-1");
		assertTrue(out.contains("TestClass#doWork"), out);
		assertTrue(out.contains("ENTRY"), out);
		assertTrue(out.contains("detail 42"), out);

		// The relative path means the error log is read from the working folder.
		String errors = new String(Files.readAllBytes(Path.of("coala_error.log")), StandardCharsets.ISO_8859_1);
		assertTrue(errors.contains("TestClass#doWork") && errors.contains("broken 17"), errors);
		// finest is below the error file's level, so detail 42 must appear on the console but not
		// here.
		assertFalse(errors.contains("detail 42"), errors);
	}
}
