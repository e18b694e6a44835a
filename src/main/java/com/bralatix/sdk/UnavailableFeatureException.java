package com.bralatix.sdk;

/**
 * Thrown when a requested operation is unavailable
 * due to the specific edition of Traction that is in use.
 * Callers handling this exception should restrict themselves
 * to providing user messaging, recovery, or data cleansing operations.
 * 
 */
public final class UnavailableFeatureException extends ConfigurationException {
    

	/**
	 * Keep this value fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -810930461951961732L;

	/**
	 * Every constructor passes its arguments unchanged to ConfigurationException. Callers catching
	 * this type should be able to give the user a message or clean up data.
	 */
	public UnavailableFeatureException() {
    }


    public UnavailableFeatureException(String message) {
        super(message);
    }


    public UnavailableFeatureException(Throwable cause) {
        super(cause);
    }


    public UnavailableFeatureException(String message, Throwable cause) {
        super(message, cause);
    }

}
