package com.bralatix.sdk;

import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

import javax.servlet.http.Cookie;

/**
 * Defines an http response to an http request.
 */
public interface HttpResponse {

	/**
	 * Sets the content type of this response.
	 * @param contentType The content type to set.
	 */
	public void setContentType(String contentType);

	/**
	 * Adds a Cookie to the response.
	 * @param cookie The cookie to add.
	 */
	public void addCookie(Cookie cookie);

	/**
	 * Sends a redirect to the client's browser at the specified URL.
	 * @param URL The URL to redirect to.
	 * @throws IOException If an I/O error occurs.
	 * @throws ViewCompleteException If the view is completed by the redirect.
	 */
	public void sendRedirect(String URL) throws IOException, ViewCompleteException;

	/**
	 * Sets an arbitrary header on this response.
	 * @param name The name of the header.
	 * @param value The desired value of the header.
	 */
	public void setHeader(String name, String value);
}
