/*
 * Writes log records to files through the standard FileHandler. Each constructor passes its
 * arguments unchanged to the matching FileHandler constructor and then sets a new CoalaFormatter,
 * so the file output uses CoalaFormatter whatever formatter the logging configuration names.
 */
package de.norrivia.util.logging;

import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * Logdatei-Ausgabe-Handler
 * 
 */
public class LogFileHandler extends FileHandler
{
	public LogFileHandler() throws IOException, SecurityException {
		super();
		// The no-argument FileHandler reads its settings, formatter included, from the LogManager
		// properties; this call replaces that formatter.
		setFormatter(new CoalaFormatter());
	}


	public LogFileHandler(String pattern, boolean append) throws IOException, SecurityException {
		super(pattern, append);
		setFormatter(new CoalaFormatter());
	}


	public LogFileHandler(String pattern, int limit, int count, boolean append) throws IOException, SecurityException {
		super(pattern, limit, count, append);
		setFormatter(new CoalaFormatter());
	}


	public LogFileHandler(String pattern, int limit, int count) throws IOException, SecurityException {
		super(pattern, limit, count);
		setFormatter(new CoalaFormatter());
	}


	public LogFileHandler(String pattern) throws IOException, SecurityException {
		super(pattern);
		setFormatter(new CoalaFormatter());
	}

}
