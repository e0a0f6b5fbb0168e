/*
 * Classifies a signing-device id: 0 is a soft token, 1 through 3 a hard or external one, anything
 * else neither.
 */
package de.norrivia.client.signature;

public class TokenIdValidator {

	private int tokenId = -1;
	
	public TokenIdValidator(int aTokenId) {
		tokenId = aTokenId; 
	}
	
	
	public boolean isHardOrExternTokenId() {
		if (tokenId >0 && tokenId <4) {
			return true;
		}
		return false;		
	}
	
	public boolean isSoftTokenId() {
		if (tokenId == 0) {
			return true;
		}
		return false;
	}
}
