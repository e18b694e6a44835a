/*
 * Supplies the per-request steps around servlet dispatch. onBeforeHandleNormal resets thread-local
 * state and sets the default status and Date header. handle resolves the request's user, publishes
 * the request and response as thread-local data, runs the operation with request logging and error
 * handling, and flushes the response. onAfterHandle releases the thread-local data. The WebDAV
 * helpers decide which requests are treated as WebDAV and prepare WebDAV requests before the
 * operation runs.
 */
package core.traction.server;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.admin.ServerAdmin;
import tsi.admin.security.ServerPolicies;
import tsi.auth.AuthException;
import tsi.file.webdav.slide.SlideServlet;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.util.ThreadLocalData_;

public final class WebServerUtils
{
	private WebServerUtils() {}

    public static final void onBeforeHandleNormal( HttpServletResponse httpResponse )
    {
        ThreadLocalData_.init();
        ThreadLocalData.initMasterStartTime();

        // Each normal request starts as 200 OK with a Date header set to the current time.
        httpResponse.setStatus( HttpServletResponse.SC_OK );

        httpResponse.setDateHeader( "Date", System.currentTimeMillis() );
    }

	public static final void handle( RecursiveRequestContext reqCtx, TsiServletRequest req, TsiServletResponse res, boolean internal, ServletOperation operation )
		throws IOException
	{
		// The recursive context's user is set first, but a user already available on an enclosing
		// request on this thread overrides it.
		if( reqCtx != null ) { req.setUser( reqCtx.getUser() ); reqCtx.setServletRequest( req ); }

			TsiServletRequest parentRequest = ThreadLocalData_.getRequest(); // inherit the user of an enclosing request, if already known
			if( parentRequest!=null && parentRequest.isUserAvailable() )
				req.setUser( parentRequest.getUserAvailable() );

		// Internal requests skip the basic server policies on the response.
		if( !internal )
			ServerPolicies.getInstance().applyBasic( res );

		// Published before the try, so the request and response are already in place while the
		// operation and any error handling run.
		ThreadLocalData_.setRequestResponse( req, res );

		try
		{
			req.beginLoggingRequest();

			initRequestIfWebdav( req );

			if( req.isInternalWebdavRequest() )
				res.setHeader( "Connection", "close" );

			operation.run();
		}
		catch( Throwable e ) { AbstractTractionHttpServlet.handleError( req, res, e ); }
		finally
		{
			// The flush and the end of request logging run whether the operation succeeded or its
			// error was handled; an exception thrown by handleError still propagates once these
			// finish.
			res.flush();
			req.completeLoggingRequest();
		}
	}

	public static final void onAfterHandle()
	{
        try { ThreadLocalData_.onRequestEnded(); } catch( RuntimeException e ) { Debug.logError( e, "An unexpected problem was encountered while attempting to release thread-local data" ); }
	}

	public static final boolean isWebdavServlet( Servlet servlet ) { return SlideServlet.isWebdavServlet( servlet ); }

	/**Whether a request not addressed to the WebDAV servlet should nonetheless be handled as WebDAV: PROPFIND, or OPTIONS that is not a CORS preflight request. */
	public static final boolean shouldHandleAsWebdavRequest( Servlet servlet, HttpServletRequest request )
	{
		if( ServerAdmin.getDisableWebDAV() )
			return false;

		if( isWebdavServlet( servlet ) )
			return false;

		final String method = request.getMethod();
		if( "PROPFIND".equalsIgnoreCase( method ) )
			return true;
		if( method.equalsIgnoreCase( "OPTIONS" ) && request.getHeader( "Access-Control-Request-Method" ) == null ) // not a CORS preflight request
			return true;

		return false;
	}

	/**For requests to the WebDAV servlet, initializes the request and resolves its user, sending an authentication redirect if needed. */
	public static final void initRequestIfWebdav( TsiServletRequest req ) throws IOException
	{
		if( isWebdavServlet( req.getServlet() ) )
		{
			req.init();

			// A ViewCompleteException passes through without logging; any other RuntimeException
			// is printed to the WebDAV debug log and rethrown.
			try
			{
				try
				{
					// Called only to force the user to be resolved; an AuthException is turned
					// into a redirect instead of propagating.
					req.getUser();
				}
				catch( AuthException ae ) { ae.sendRedirect( req, req.getResponse() ); }
			}
			catch( ViewCompleteException e ) { throw e; }
			catch( RuntimeException e ) { Debug.webdav.printStackTrace( e ); throw e; }
		}
	}

	/**
	 * Formats only the actual size for display and inserts it into the localized core message.
	 */
	public static final String getRequestTooLargeErrorMessage( long actualSizeBytes, long permittedSizeBytes ) { return i18n.core( "request_size_limit_exceeded_message", new String[] { AbstractFile.getFormattedSize( actualSizeBytes ) } ); }
}
