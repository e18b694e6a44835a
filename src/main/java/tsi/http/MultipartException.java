/*
 * Exception that only forwards a message to TractionRuntimeException, adding no state of its own.
 */
package tsi.http;

import com.bralatix.sdk.TractionRuntimeException;

public final class MultipartException extends TractionRuntimeException
{
	private static final long serialVersionUID = -8678086891207901404L;

	public MultipartException(String msg)
	{
		super(msg);
	}
}
