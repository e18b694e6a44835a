package tsi.http;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServletResponse;

/**
 * An exception class thrown in the event that the requested byte range
 * cannot be satisfied.
 */
public final class RangeNotFoundMessageException extends MessageException
{
	private static final long serialVersionUID = 7502706648351320824L;
	/**
	 * Thrown when a byte range cannot be served; the response status is 416 Range Not Satisfiable.
	 */
	public RangeNotFoundMessageException() {}
	public RangeNotFoundMessageException(String message) { super(message); }
	public RangeNotFoundMessageException(Throwable cause) { super(cause); }
	public RangeNotFoundMessageException(String message, Throwable cause) { super(message, cause); }

	@Override
	public final int getHttpResponseStatusCode()
	{
		return HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE;
	}
}
