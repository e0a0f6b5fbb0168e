package de.norrivia.client.signature;

import de.norrivia.client.PreparedSigDevice;

public class PreparedSigDeviceFactory {
	
	public PreparedSigDeviceFactory() {
		
	}
	/**
	 * Each call returns a new device with its own NorriviaSig.
	 */
	public static PreparedSigDevice createPreparedSigDevice() {
		
		return new PreparedSigDeviceImpl();
	}
}
