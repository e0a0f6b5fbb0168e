/*
 * Suffix strings that select authentication or signature when checking the Vorgang tag.
 */
package de.norrivia.client.intern;

public interface CoalaSigConstants {

	public static final String AUTH = "-Auth";

	public static final String SIG = "-Sig";

}
