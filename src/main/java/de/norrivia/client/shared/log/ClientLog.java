/*
 * Formats level-tagged messages for one reporting class and prints them to the stream held by a
 * shared config, dropping any whose level is switched off. Each public debug, info and error
 * method checks its config flag and then goes through the private log method. The config object is
 * shared, so a reload changes every instance at once.
 */
package de.norrivia.client.shared.log;

import java.util.Date;

public class ClientLog {
	public static final String VERSION = "$Revision: 1.2 $";

	public static final String DEBUG = "DEBUG";
	public static final String INFO = "INFO"; 
	public static final String ERROR = "ERROR";

        private String reportingClassName;

	private ClientLogFactory.Config config;

	/**
	 * Only the class name is kept. The config reference is stored, not copied, so settings
	 * reloaded later apply to this instance as well.
	 */
	protected ClientLog(ClientLogFactory.Config config, Class reportingClass) {
		this.config = config;
		this.reportingClassName = reportingClass.getName();
	}

	public void debug(String message) {
		if(config.debugEnabled) {
			log(DEBUG, message, null);
		}			
	}

	public void debug(String message, Throwable e) {
		if(config.debugEnabled) {
			log(DEBUG, message, e);
		}			
	}

	public void info(String message) {
		if(config.infoEnabled) {
			log(INFO, message, null);
		}			
	}

	public void info(String message, Throwable e) {
		if(config.infoEnabled) {
			log(INFO, message, e);
		}			
	}

	public void error(String message) {
		if(config.errorEnabled) {
			log(ERROR, message, null);
		}			
	}

	public void error(String message, Throwable e) {
		if(config.errorEnabled) {
			log(ERROR, message, e);
		}			
	}

        /**
         * Each entry is one line of the form "<date> [LEVEL] <class name>: '<message>'", with a
         * null message printed as 'null'. When e is non-null, its stack trace follows on the same
         * stream.
         */
        private void log(String level, String message, Throwable e) {
            StringBuffer buffer = new StringBuffer();
            buffer
                    .append(new Date())
                    .append(" [")
                    .append(level)
                    .append("] ")
                    .append(reportingClassName)
                    .append(": '").append(message).append("'");
            config.out.println(buffer.toString());
            if(e != null) e.printStackTrace(config.out);
        }

	/**
	 * These flags are read live from the shared config, so the answers can change after a reload.
	 */
	public boolean isDebugEnabled() {
		return config.debugEnabled;
	}

	public boolean isErrorEnabled() {
		return config.errorEnabled;
	}

	public boolean isInfoEnabled() {
		return config.infoEnabled;
	}
}
