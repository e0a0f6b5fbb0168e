package de.norrivia.client.signature;

/**
 * Holds the token setup values. The defaults are empty strings and id -1, which TokenIdValidator
 * reports as neither soft nor hard token.
 */
public class PreparedSigDeviceInitializer {

	/*
	 * the library for HardToken should be loaded
	 */
	private String libraryName = ""; 
	/*
	 * cardreader for HardToken and extern. Card should be initialized
	 */
	private String readerType = "";
	/*
	 * certificate-path for SoftToken should be initialized
	 */
	private String certPath = "";
	
	/*
	 * id of the signature device
	 */
	private int signDeviceId = -1;

	public PreparedSigDeviceInitializer() {
		
	}

	public String getCertPath() {
		return certPath;
	}

	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public String getReaderType() {
		return readerType;
	}

	public void setReaderType(String readerType) {
		this.readerType = readerType;
	}

	public int getSignDeviceId() {
		return signDeviceId;
	}

	public void setSignDeviceId(int signDeviceId) {
		this.signDeviceId = signDeviceId;
	}
}
