/*
 * Single entry point: takes a request object and returns the service reply.
 */
package de.norrivia.clientlib;

public interface NorriviaCom {

	public abstract Object norriviaService(Object params);

}
