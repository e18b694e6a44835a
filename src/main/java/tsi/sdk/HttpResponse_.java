/*
 * Adapts the TSI servlet response to the SDK HttpResponse interface by passing content type,
 * cookies, headers and redirects to the wrapped response. A redirect also ends the view by
 * throwing ViewCompleteException.
 */
package tsi.sdk;

import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

import javax.servlet.http.Cookie;

import tsi.http.TsiServletResponse;

public final class HttpResponse_ implements HttpResponse
	{
	
	/**
	 * The underlying TSI HTTP response.
	 */
	private final TsiServletResponse res;
	
	/**
	 * Simple constructor.
	 */
	public HttpResponse_( TsiServletResponse res )
		{
		this.res = res;
		}

	@Override
	public final void setContentType(String contentType)
		{
		res.setContentType(contentType);
		}
	
	@Override
	public final void addCookie(Cookie cookie)
		{
		res.addCookie(cookie);
		}
	
	@Override
	public final void sendRedirect(String url)
			throws IOException, ViewCompleteException
		{
		// The redirect is issued before the throw, so it reaches the response before the exception
		// unwinds the caller.
		res.sendRedirect(url);
		
		// The view is complete once the redirect has been sent.
		throw new ViewCompleteException();
		}
	
	@Override
	public final void setHeader(String name, String value)
		{
		res.setHeader(name, value);
		}
	
	}
