/*
 * Hands out the service interface and keeps the implementation class internal.
 */
package de.norrivia.clientlib;

import de.norrivia.clientlib.internal.NorriviaComImpl;

public class NorriviaFactory {

	public static NorriviaCom getNorriviaComImpl()
	{
       return NorriviaComImpl.getInstance();
	}
}
