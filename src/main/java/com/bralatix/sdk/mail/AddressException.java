package com.bralatix.sdk.mail;

/**
 * Indicates a problem with an e-mail address.
 */
public class AddressException extends MessagingException {
	private static final long serialVersionUID = 6853924665499068287L;
	private String addr;

	/**
	 * Constructs an AddressException with no detail address.
	 *
	 * @param message	the detail message
	 */
	public AddressException(String message) {
		super(message);
		addr = null;
	}

	/** 
	 * Constructs an AddressException with the specified
	 * detail message and address information.
	 *
	 * @param addr 	the reference address
	 * @param message	the detail message
	 */
	public AddressException(String addr, String message) {
		// The address is prefixed to the message, for example "a@b: bad domain". A null address
		// appears as "null: ...".
		super(addr + ": " + message);
		this.addr = addr;
	}

	/**
	 * Constructs an AddressException with the specified
	 * detail message, exception and address information.
	 *
	 * @param addr 	the reference address
	 * @param message 	the detail message
	 * @param cause 	the original exception
	 */
	public AddressException(String addr, String message, Throwable cause) {
		super(addr + ": " + message, cause);
		this.addr = addr;
	}

	/**
	 * Return the reference address, which may be null.
	 */
	public final String getAddress() {
	    return addr;
	}

}
