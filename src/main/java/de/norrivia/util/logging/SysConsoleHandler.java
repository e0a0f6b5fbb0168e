package de.norrivia.util.logging;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Console-Handler, der nach System.out schreibt. Der Stream kann umgelenkt werden; der bisherige
 * Stream wird dabei nur geleert, nicht geschlossen.
 */
public class SysConsoleHandler extends java.util.logging.StreamHandler {

	public SysConsoleHandler() {
		setFormatter(new CoalaFormatter());
		setOutputStream(System.out);
	}

	public synchronized void setOutputStream(OutputStream out) {
		super.setOutputStream(new FilterOutputStream(out) {
			public void close() throws IOException {
				flush();
			}
		});
	}

	public synchronized void publish(java.util.logging.LogRecord record) {
		super.publish(record);
		flush();
	}

	public synchronized void close() {
		flush();
	}
}
