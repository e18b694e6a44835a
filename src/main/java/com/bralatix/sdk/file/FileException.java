/*
 * Checked exception tied to a FileRef that carries an HTTP response status code. The factory
 * methods copy the status code from a wrapped TractionException or TractionRuntimeException, so
 * callers keep that code while also recording which file was involved.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionRuntimeException;

public class FileException extends TractionException
{
	private static final long serialVersionUID = 719911992780184032L;
	
	private final FileRef file;
	private final int httpResponseStatusCode;
	
	public static FileException createInstanceWithSameResponseCode(TractionException e, FileRef file)
	{
		return new FileException(e, file, e.getHttpResponseStatusCode());
	}
	
	public static FileException createInstanceWithSameResponseCode(TractionRuntimeException e, FileRef file)
	{
		return new FileException(e, file, e.getHttpResponseStatusCode());
	}
	
	/**
	 * The message is read from the cause, so a null cause makes this constructor throw
	 * NullPointerException.
	 */
	public FileException(Throwable cause, FileRef file, final int httpResponseStatusCode)
	{
		super(cause.getMessage(), cause, 3);
		this.file = file;
		this.httpResponseStatusCode = httpResponseStatusCode;
	}
	
	public FileException(FileRef file, String msg, final int httpResponseStatusCode)
	{
		super(msg, 3);
		this.file = file;
		this.httpResponseStatusCode = httpResponseStatusCode;
	}
	
	public final FileRef getFile()
	{
		return file;
	}

	@Override
	public final int getHttpResponseStatusCode()
	{
		return httpResponseStatusCode;
	}

}
