package de.norrivia.client.shared;

/**
 * TokenParamSpec are generic structures for obtaining login information or
 * additional parameters.
 */
public class TokenParamSpec {

    /**
     * The version
     */
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/TokenParamSpec.java#1 $";

    
	//the data, e.g. the path of the p12 file
	private String tokenString;
	
	//constructor
	public TokenParamSpec(String tokenstring){
		this.tokenString = tokenstring;
	} 
	
	public void setP12String(String tokenString) {
		this.tokenString = tokenString;
	}

	public void setDllString(String tokenString){
		this.tokenString = tokenString;
	}
	
	public String getData(){
		return tokenString;
	}
	
}
