package com.bralatix.sdk.file;

import com.bralatix.sdk.DocumentLoadFailedException;

/**
 * Thrown to indicate that retrieving an object failed.
 */
public final class FileLoadFailedException extends DocumentLoadFailedException
{
	private static final long serialVersionUID = 7999590347883372366L;

	/**
	 * No message and no cause; kept so the exception can be thrown without details.
	 */
	public FileLoadFailedException()
	{
		super();
	}

	/**
	 * Constructs a <code>FileLoadFailedException</code> with a detail
	 * message.
	 * 
	 * @param message
	 *            the detail message.
	 */
	public FileLoadFailedException(String message)
	{
		super(message);
	}

	/**
	 * Passes only the cause; the message handling is left to the superclass.
	 */
	public FileLoadFailedException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Constructs a <code>FileLoadFailedException</code> with a detail message
	 * and a cause.
	 * 
	 * @param message
	 *            the detail message.
	 * @param cause
	 *            the cause.
	 * 
	 * @see Throwable#getCause()
	 */
	public FileLoadFailedException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The flags value is handed to the superclass unchanged; its meaning is defined there.
	 */
	public FileLoadFailedException(String message, final int flags)
	{
		super(message, flags);
	}

	public FileLoadFailedException(String message, Throwable cause, final int flags)
	{
		super(message, cause, flags);
	}
}
