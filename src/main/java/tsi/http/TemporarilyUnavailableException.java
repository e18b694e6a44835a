/*
 * Exception signalling that the server, or one named servlet, is temporarily unavailable, which
 * maps itself to the HTTP status code through the overridden status-code method.
 */
package tsi.http;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public final class TemporarilyUnavailableException extends MessageException
{
	private static final long serialVersionUID = 9015676365083261221L;

	public TemporarilyUnavailableException()
	{
		// Message exception for status 503 Service Unavailable.
		super("The server is temporarily unavailable.");
	}

	public TemporarilyUnavailableException(HttpServlet unavailableServlet)
	{
		// String concatenation puts the servlet's toString() text in the parentheses, and a null
		// servlet gives "null" instead of failing.
		super("This service (" + unavailableServlet + ") is temporarily unavailable.");
	}

	@Override
	public final int getHttpResponseStatusCode()
	{
		return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
	}
}
