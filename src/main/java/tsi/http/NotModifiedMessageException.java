/*
 * MessageException subtype whose HTTP status is fixed at 304 Not Modified; the four constructors
 * only pass message and cause to the superclass, so a caller picks the status by choosing this
 * type.
 */
package tsi.http;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServletResponse;

public final class NotModifiedMessageException extends MessageException
{
	private static final long serialVersionUID = 1774434870282387516L;

	public NotModifiedMessageException() {}

	public NotModifiedMessageException(String message)
	{
		super(message);
	}

	public NotModifiedMessageException(Throwable cause)
	{
		super(cause);
	}

	public NotModifiedMessageException(String message, Throwable cause)
	{
		super(message, cause);
	}

	@Override
	public final int getHttpResponseStatusCode()
	{
		return HttpServletResponse.SC_NOT_MODIFIED;
	}
}
