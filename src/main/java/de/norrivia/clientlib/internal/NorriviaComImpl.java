/*
 * Forwards each request to RequestHandler; getInstance returns a new object on every call.
 */
package de.norrivia.clientlib.internal;

import de.norrivia.clientlib.NorriviaCom;

public class NorriviaComImpl implements NorriviaCom {

	public static NorriviaCom getInstance()
	{
	  return new NorriviaComImpl();
	}
	
  public Object norriviaService(Object params)
  {
  	return RequestHandler.executeOperation(params);
  }	

}
