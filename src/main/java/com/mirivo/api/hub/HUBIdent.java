package com.mirivo.api.hub;

/**
 * HUB identification data class.
 */
public class HUBIdent {
	private String mName;
	private String mVersion;
	private String mModel;

	private HUBIdent() {
		
	}
	
	
	/**
	 * Get identification code.
	 * 
	 * @return the identification code.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Get device version information.
	 * 
	 * @return the device version information.
	 */
	public String getVersion() {
		return mVersion;
	}

	/**
	 * Get model information.
	 * 
	 * @return the model information.
	 */
	public String getModel() {
		return mModel;
	}

	/**
	 * Parse a byte array with HUB identification data to object.
	 * 
	 * @param input the semicolon separated identification data.
	 * @return object with parse data
	 */
	public static HUBIdent parse(byte[] input) {
		if(input == null) {
			throw new IllegalArgumentException("The parameter 'input' can not be null");
		}
		
		// Fields come in the order name;version;model. Missing fields stay null and extra ones are
		// ignored. String.split drops trailing empty parts, so "A;;" sets only the name.
		String[] array = new String(input).split(";");
		HUBIdent ident = new HUBIdent();
		if(array.length > 0)
			ident.mName = array[0];
		if(array.length > 1)
			ident.mVersion = array[1];
		if(array.length > 2)
			ident.mModel = array[2];
		
		return ident;
	}
	
	@Override
	public String toString() {
		return "HUBIdent [Name=" + mName + ",Version=" + mVersion + ",Model="
				+ mModel + "]";
	}
}
