package de.norrivia.util.logging;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * Fehler-Logdatei (Level SEVERE). Der Dateiname kommt aus der Logger-Property
 * "de.norrivia.util.logging.ErrorFileHandler.pattern" (Default: coala_error.log).
 */
public class ErrorFileHandler extends LogFileHandler {

	public ErrorFileHandler() throws IOException {
		super(pattern(), true);
		setLevel(Level.SEVERE);
	}

	private static String pattern() {
		String pattern = LogManager.getLogManager().getProperty(ErrorFileHandler.class.getName() + ".pattern");
		return pattern == null ? "coala_error.log" : pattern;
	}
}
