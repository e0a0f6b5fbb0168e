/*
 * Formats each log record as one line: timestamp with milliseconds, level name, source
 * class#method and the localized message; a thrown exception's stack trace follows on the next
 * lines.
 */
package de.norrivia.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Einzeiliges Format: Zeit, Level, Klasse#Funktion, Meldung; danach ggf. der Stacktrace.
 */
public class CoalaFormatter extends Formatter {
	private static final String NL = System.getProperty("line.separator");

	public String format(LogRecord record) {
		StringBuffer sb = new StringBuffer();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		sb.append(' ').append(record.getLevel().getName()).append(' ');
		// CoalaLogger.log overwrites both source fields with its own values, which default to
		// empty strings, so a line can read e.g. "#: text".
		sb.append(record.getSourceClassName()).append('#').append(record.getSourceMethodName());
		sb.append(": ").append(formatMessage(record)).append(NL);
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
