/*
 * GET and POST both go to one handler. It casts the container's request and response to the
 * platform's own types, checks the referrer, then redirects to the raw query string. Any throwable
 * from the check or the redirect goes to the inherited error handler instead of reaching the
 * container.
 */
package core.traction.server;

import com.bralatix.sdk.AbstractTractionHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**Redirects to the URL given as the request's query string, after checking that the referrer matches this server's scheme and host. */
public final class UrlRedirectServlet extends AbstractTractionHttpServlet
{
	private static final long serialVersionUID = 4255128244065106507L;


	public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException { process(req, res); }

	public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException { process(req, res); }

	public final void process( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
	{
		// The casts sit outside the try, so a request or response of another type throws
		// ClassCastException without reaching handleError.
		TsiServletRequest tsiReq = (TsiServletRequest) req;
		TsiServletResponse tsiRes = (TsiServletResponse) res;

		try
		{
			// Runs before the redirect: if it throws, the catch below handles the error and no
			// redirect is sent.
			tsiReq.checkReferrerBaseMatchesSchemeAndHostX();
			tsiRes.sendRedirect( tsiReq.getQueryString() );
		}
		catch( Throwable e ) { handleError(tsiReq, tsiRes, e); }
    }


	@Override
	public String getServletInfo() { return "Traction TeamPage 'url' Servlet (c) Northwind Labs"; }
}
