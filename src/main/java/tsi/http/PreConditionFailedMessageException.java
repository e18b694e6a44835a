/*
 * MessageException subtype that reports HTTP 412 Precondition Failed through
 * getHttpResponseStatusCode; its constructors add nothing beyond passing message and cause to the
 * superclass.
 */
package tsi.http;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServletResponse;

public final class PreConditionFailedMessageException extends MessageException
{
	private static final long serialVersionUID = 1184638498215095153L;

	public PreConditionFailedMessageException() {}

	public PreConditionFailedMessageException(String message)
	{
		super(message);
	}

	public PreConditionFailedMessageException(Throwable cause)
	{
		super(cause);
	}

	public PreConditionFailedMessageException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The status is a constant that ignores message and cause, so every instance reports 412.
	 */
	@Override
	public final int getHttpResponseStatusCode()
	{
		return HttpServletResponse.SC_PRECONDITION_FAILED;
	}
}
