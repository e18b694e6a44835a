package com.bralatix.sdk;

/**
 * Exception resulting from license limitations.
 */
public final class LicenseException extends TractionRuntimeException
{
	/**
	 * Kept fixed so serialized forms stay compatible.
	 */
	private static final long serialVersionUID = 4996598938602402282L;

	/**
	 * Construct this with a License error message.
	 */
	public LicenseException(
		String msg
	)
	{
		// Passes the message with code 3 to the superclass.
		super(msg, 3);
	}
}
