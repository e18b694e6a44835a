package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.net.MediaType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;
import core.traction.sdk.view.IncludeManager_;
import core.traction.server.ProblemInfo_;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.admin.ServerAdmin;
import tsi.admin.security.ServerPolicies;
import tsi.auth.AuthException;
import tsi.config.ConfigurationManager;
import tsi.http.RequestHeaderUtil;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.sdl.GlobalScope_;

/**
 * Base servlet that owns the standard HTML error and info pages, conditional GET handling, TRACE
 * gating and CORS preflight handling of OPTIONS.
 */
public abstract class AbstractTractionHttpServlet extends HttpServlet
{
	private static final long serialVersionUID = -609928240354617377L;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public AbstractTractionHttpServlet()
	{}

	//
	//	Static Stuff
	//

	/** Requires that the request and response passed be TractionRequest and TractionResponse objects */
	public static final void requireTractionRequestAndResponse( HttpServletRequest request, HttpServletResponse response )
	{
		// Both objects must be Traction types. A mismatch in either one fails the request with a
		// runtime exception and no page is written.
		if( !(request instanceof TractionRequest) || !(response instanceof TractionResponse) )
			throw new TractionRuntimeException( i18n.core("HTTP_INTERNAL_SERVER_ERROR") );
	}

	public static final void sendStandardErrorPage( Context context, Throwable errorToReport, int code )
	{
		sendStandardErrorPage( context.getRequest(), context.getResponse(), errorToReport, code );
	}

	public static final void sendStandardErrorPage(
		HttpServletRequest req, HttpServletResponse res, Throwable errorToReport, int code )
	{
		try
		{
			// The status code passed in becomes part of the problem built by the server
			// configuration. Whether a page is sent is then decided by that problem.
			ProblemInfo problem = ServerConfiguration.getInstance().getServer().createProblemInfoForErrorAndResponseStatusCode(
				req, errorToReport, code );
			sendStandardErrorPageIfNecessaryAndSupported( req, res, problem );
		}
		catch (RuntimeException e)
		{
			onUnexpectedErrorReportFailure( errorToReport, e );
		}
	}

	/**
	 * Uses the status code carried by the exception itself. Returns false when building or sending
	 * the page fails.
	 */
	public static final boolean sendStandardErrorPageIfNecessaryAndSupported(
		HttpServletRequest req, HttpServletResponse res, TractionException errorToReport )
	{
		try
		{
			ProblemInfo problem = ServerConfiguration.getInstance().getServer().createProblemInfoForErrorAndResponseStatusCode(
				req, errorToReport, errorToReport.getHttpResponseStatusCode() );
			return sendStandardErrorPageIfNecessaryAndSupported( req, res, problem );
		}
		catch (RuntimeException e)
		{
			onUnexpectedErrorReportFailure( errorToReport, e );
			return false;
		}
	}

	public static final boolean sendStandardErrorPageIfNecessaryAndSupported(
		HttpServletRequest req, HttpServletResponse res, TractionRuntimeException errorToReport )
	{
		try
		{
			ProblemInfo problem = ServerConfiguration.getInstance().getServer().createProblemInfoForErrorAndResponseStatusCode(
				req, errorToReport, errorToReport.getHttpResponseStatusCode() );
			return sendStandardErrorPageIfNecessaryAndSupported( req, res, problem );
		}
		catch (RuntimeException e)
		{
			onUnexpectedErrorReportFailure( errorToReport, e );
			return false;
		}
	}

	/**
	 * Send a standard HTML error page for the problem if this is the kind of problem where standard
	 * HTML error pages should be returned and it's still possible to send a response.
	 *
	 * @return  True if an HTML error page was sent; otherwise false
	 */
	public static final boolean sendStandardErrorPageIfNecessaryAndSupported(
		HttpServletRequest req, HttpServletResponse res, ProblemInfo problem )
	{
		try
		{
			// Some problems are only logged, and for those the response is left exactly as it is.
			if( !problem.shouldGenerateErrorResponse() )	//	Do nothing if no error response should be made
				return false;

			int code = problem.getHttpResponseStatusCodeForErrorPage();
			boolean responseCommitted = res.isCommitted();
			// After commit, the status and headers can no longer change. The body is still
			// attempted, and the page is told via "responseCommitted" so it can render
			// accordingly.
			if( responseCommitted )
				Debug.logWarning( "This problem may not be able to be reported because this response "
					+ "has already been committed. (" + problem + ")" );
			else
			{
				if( res.getStatus() != code )
					res.setStatus(code);

				// On a TsiServletResponse the charset parameter is stripped and passed through the
				// two-argument setter. Other responses get the full "text/html; charset=utf-8"
				// type.
				if( res instanceof TsiServletResponse )
				{
					TsiServletResponse tsiRes = (TsiServletResponse) res;
					tsiRes.setContentType( MediaType.HTML_UTF_8.withoutParameters().toString(), true );
				}
				else
					res.setContentType( MediaType.HTML_UTF_8.toString() );
			}

			if( Debug.http.enabled() )
				Debug.http.printStackTrace( new RuntimeException("Debug stack trace for sendServerError") );

			// HEAD counts as success once the status and type are set, since no body may follow.
			if( "HEAD".equals( RequestHeaderUtil.getMethodName(req) ) )	//	HEAD requests don't get a body
				return true;

			try
			{
				PrintWriter errorPageOut = getPrintWriterForServerMessage( res );
				if( errorPageOut == null )
				{
					Debug.logWarning( "Failed to retrieve a PrintWriter for writing the error page." );
					return false;
				}

				// The scope is built after the writer is obtained, so a missing writer skips the
				// scope and template work.
				Scope scope = getServerMessagePageScope( "error", code, responseCommitted );
				problem.modifyScopeForServerMessagePage( scope, code, getFqUrlMode(res) );

				sendStandardServerMessagePage( scope, errorPageOut );
				return true;
			}
			catch( IOException e )
			{
				onUnexpectedMessageReportFailure( e, "error" );
				return false;
			}
		}
		catch (RuntimeException e)
		{
			// This is the last-resort catch. It delegates logging to the problem and reports that
			// no page was sent.
			problem.onUnexpectedErrorReportFailure(e);
			return false;
		}
	}

	/**
	 * Non-Traction responses use mode 0.
	 */
	private static final int getFqUrlMode( HttpServletResponse response )
	{
		if( response instanceof TractionResponse )
		{
			TractionResponse res = (TractionResponse) response;
			return res.getFqUrlMode();
		}
		else
			return 0;
	}

	public static final void onUnexpectedErrorReportFailure( Throwable mainError, Throwable errorHappenedDuringReporting )
	{
		Debug.logWarning( Debug.http, mainError, "There was an unexpected error while attempting to report this error" );
		Debug.logWarning( Debug.http, errorHappenedDuringReporting, "This is the unexpected error that was encountered while attempting to report the above error" );
	}

	private static final void onUnexpectedMessageReportFailure( IOException e, String pageType )
	{
		Debug.logWarning( Debug.http, e, "Failed to send " + pageType + " response (connection closed?)" );
	}

	/**
	 * Builds the variables for the "server" message template: page type, stylesheet, status,
	 * commit state, whether to show the standard links, and the default project logo with its HTML
	 * width and height.
	 */
	private static final Scope getServerMessagePageScope( String type, int responseCode, boolean responseCommitted )
	{
		Scope scope = new GlobalScope_(null, null, null);
		SimpleProperties.saveString(scope, "type", type);
		SimpleProperties.saveString(scope, "stylesheetUrl",
			IncludeManager_.getVersionDependentStaticResourceServerRelativeUrl(IncludeManager.ResourceType.CSS, "/html/css/server-message.css"));
		SimpleProperties.saveInt(scope, "responseCode", responseCode );
		SimpleProperties.saveBoolean( scope, "responseCommitted", responseCommitted );
		// Standard links are hidden on a 503 and when the engine type is not normal.
		final boolean showStandardLinks = Engine.traction.getType().isNormal() && responseCode != HttpServletResponse.SC_SERVICE_UNAVAILABLE;
		SimpleProperties.saveBoolean( scope, "showStandardLinks", showStandardLinks );
		ProjectSettings defaultProjSettings = ServerAdmin.getJournalInfo().getJournalProperties().getDefaultProjectSettings();
		scope.setCurrent(Logo.class, defaultProjSettings.getLogo(null));
		SimpleProperties.saveString(scope, "logoUrl", defaultProjSettings.getLogoURL(null));
		Icon defaultLogoImg = defaultProjSettings.getLogo(null).getImage();
		SimpleProperties.saveString(scope, "logoWidthHtml", defaultLogoImg.getWidthHTML());
		SimpleProperties.saveString(scope, "logoHeightHtml", defaultLogoImg.getHeightHTML());
		return scope;
	}

	private static final void sendStandardServerMessagePage( Scope scope, PrintWriter out )
		throws IOException
	{
		Template template = ConfigurationManager.getSdlFactory().getTemplate("com.bralatix.sdl.misc.message#server");
		template.eval( scope, out );
		// The flush is needed because the writer may be a fresh PrintWriter wrapped around the
		// output stream without autoflush. Without it, the page could stay buffered.
		out.flush();
	}

	public static final void sendStandardInfoPage( Context context, String title, String messageHtml )
	{
		sendStandardInfoPage( context.getRequest(), context.getResponse(), title, messageHtml );
	}

	/**
	 * Always answers 200. Unlike the error page, a committed response is not checked before the
	 * status and type are set. An IOException is only logged.
	 */
	public static final void sendStandardInfoPage(
		HttpServletRequest req, HttpServletResponse res, String title, String messageHtml )
	{
		try
		{
			res.setStatus( HttpServletResponse.SC_OK );
			if( res instanceof TsiServletResponse )
			{
				TsiServletResponse tsiRes = (TsiServletResponse) res;
				tsiRes.setContentType( "text/html", true );
			}
			else
				res.setContentType( MediaType.HTML_UTF_8.toString() );

			if( "HEAD".equals( RequestHeaderUtil.getMethodName(req) ) )	//	HEAD requests don't get a body
				return;

			Scope scope = getServerMessagePageScope( "info", HttpServletResponse.SC_OK, res.isCommitted() );

			scope.setVariable( "title", title );
			scope.setVariable( "messageHtml", messageHtml );

			sendStandardServerMessagePage( scope, getPrintWriterForServerMessage(res) );
		}
		catch( IOException e )
		{
			onUnexpectedMessageReportFailure( e, "info" );
		}
	}

	private static final PrintWriter getPrintWriterForServerMessage( HttpServletResponse res )
		throws IOException
	{
		try
		{
			// getWriter fails with IllegalStateException if getOutputStream was already used on
			// this response.
			return res.getWriter();
		}
		catch( IllegalStateException e )
		{
			String errorMessage = e.getMessage();
			// The container's message text is matched to recognise the "stream already used" case.
			// Any other IllegalStateException is rethrown.
			if( "STREAM".equals(errorMessage) || "getOutputStream() called".equals(errorMessage) )
			{
				//	The output stream is already in use, so wrap it in a writer instead
				return new PrintWriter( res.getOutputStream(), false, getCharsetForResponseWriter(res.getCharacterEncoding()) );
			}
			else
				throw e;
		}
	}

	private static final Charset getCharsetForResponseWriter( String charsetName )
	{
		// Falls back to the internal encoding when the response charset name is null or unknown.
		return Charset.forName( charsetName, Encoding.getInternalEncodingCharset() );
	}

	/**
	 * Returns the User that will be used for preflight OPTIONS requests.  Returns the request's user when the request
	 * and response are TsiServletRequest and TsiServletResponse objects; otherwise returns null.
	 *
	 * @throws  ViewCompleteException  If authentication has failed and a redirect has already been sent to the client.
	 */
	private static final User getCORSPreflightOptionsUser( HttpServletRequest req, HttpServletResponse res )
		throws IOException
	{
		if( req instanceof TsiServletRequest && res instanceof TsiServletResponse )
		{
			TsiServletRequest tsiReq = (TsiServletRequest) req;
			TsiServletResponse tsiRes = (TsiServletResponse) res;
			try
			{
				// Only TSI request/response pairs carry a user. For other pairs, CORS handling
				// receives a null user.
				return tsiReq.getUser();
			}
			catch( AuthException e )
			{
				// A failed authentication has already redirected the client. The
				// ViewCompleteException stops all further processing of this request.
				e.sendRedirect( tsiReq, tsiRes );
				throw new ViewCompleteException();
			}
		}
		else
			return null;
	}

	/**
	 * Logs the specified error and where possible issues a response page and status code describing the error.
	 * Note that this may not work if the response has already been committed
	 *
	 * @return  True if a response code was successfully set with an appropriate response page
	 * @see  #sendStandardErrorPageIfNecessaryAndSupported(HttpServletRequest, HttpServletResponse, ProblemInfo)
	 */
	public static final boolean handleError( HttpServletRequest req, HttpServletResponse res, Throwable e )
	{
		return handleProblemInfo( req, res, ProblemInfo_.forError(req, e) );
	}

	/**
	 * Logs the specified error message and where possible issues a response page and status code describing the error.
	 * Note that this may not work if the response has already been committed
	 *
	 * @return  True if a response code was successfully set with an appropriate response page
	 * @see  #sendStandardErrorPageIfNecessaryAndSupported(HttpServletRequest, HttpServletResponse, ProblemInfo)
	 */
	public static final boolean handleError( HttpServletRequest req, HttpServletResponse res, String errorMessage )
	{
		return handleProblemInfo( req, res, ProblemInfo_.forErrorMessageAndResponseStatusCode( req, res, errorMessage ) );
	}

	/**
	 * Logs the specified problem and where possible issues a response page and status code describing the problem.
	 * Note that this may not work if the response has already been committed
	 *
	 * @return  True if a response code was successfully set with an appropriate response page
	 * @see  #sendStandardErrorPageIfNecessaryAndSupported(HttpServletRequest, HttpServletResponse, ProblemInfo)
	 */
	public static final boolean handleProblemInfo( HttpServletRequest req, HttpServletResponse res, ProblemInfo problem )
	{
		problem.log();
		return sendStandardErrorPageIfNecessaryAndSupported( req, res, problem );
	}

	/**
	 * Send back a not modified HTTP response or indicate that an unmodified response should not be sent.  If the
	 * request's If-Modified-Since condition fails then this sets the status code to <code>SC_NOT_MODIFIED</code>,
	 * sets the content type to "contentType" and sets the Last-Modified header.  Otherwise the status code is set to
	 * <code>SC_OK</code>.
	 *
	 * @return  True if an unmodified response was sent and the servlet needs to do nothing further to handle the
	 *          <code>GET</code> request.  False if an unmodified response wasn't sent and a response must be sent with
	 *          the <code>SC_OK</code> status code.
	 *
	 * @see  RequestHeaderUtil#getIfModifiedSinceCondition(javax.servlet.http.HttpServletRequest, long)
	 */
	public static final boolean tryToSendUnmodifiedResponseIfSafe( HttpServletRequest req, HttpServletResponse res, String contentType )
	{
		// The newest journal entry date serves as the last-modified time for every response, so
		// any new entry invalidates every cached page.
		long lastModTime = Engine.journal.getLastEntryDate().getTime();
		if( RequestHeaderUtil.getIfModifiedSinceCondition(req, lastModTime).failed() )
		{
			res.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
			res.setContentType( contentType );
			// Only the 304 branch sets Last-Modified. On the 200 path the caller is responsible
			// for the body and any headers.
			res.setDateHeader( "Last-Modified", lastModTime );
			return true;
		}
		else
		{
			res.setStatus( HttpServletResponse.SC_OK );
			return false;
		}
	}

	/**
	 * @return  An unmodifiable set containing the names of all the HTTP methods this servlet supports
	 *          for CORS preflight.
	 *
	 * @see  #doCORSPreflightOptions(HttpServletRequest, HttpServletResponse)
	 */
	public Set<String> getCORSPreflightMethodsAllowed()
	{
		// Subclasses may override this set. The returned set is immutable.
		return ImmutableSet.of( "GET", "POST", "OPTIONS" );
	}

	/**
	 * Handles TRACE requests only if {@link #isTraceAllowed(HttpServletRequest)} allows them; otherwise responds
	 * with <code>SC_METHOD_NOT_ALLOWED</code>.
	 *
	 * @see  HttpServlet#doTrace(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	protected final void doTrace( HttpServletRequest req, HttpServletResponse resp )
		throws ServletException, IOException
	{
		// Disallowed TRACE gets a 405 so the request is never echoed back. This method is final,
		// so subclasses can only change the decision through isTraceAllowed.
		if( isTraceAllowed(req) )
			super.doTrace( req, resp );
		else
			resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
	}

	/**
	 * By default TRACE is allowed only if the server settings allow the HTTP TRACE method.
	 *
	 * @return  True if a TRACE response should occur when a TRACE request is received; otherwise, false.
	 *
	 * @see  #doTrace(HttpServletRequest, HttpServletResponse)
	 */
	protected boolean isTraceAllowed( HttpServletRequest req )
	{
		return ServerConfiguration.getInstance().getServer().getSettings().httpTraceMethodAllowed();
	}

	public boolean supportTractionPUT()
	{
		return false;
	}

	/**
	 * Services an OPTIONS request by either invoking doCORSPreflightOptions() if this is a CORS preflight OPTIONS
	 * request, or if it's not a preflight invokes doOptionsNormal().
	 */
	@Override
	protected void doOptions( HttpServletRequest req, HttpServletResponse res )
		throws ServletException, IOException
	{
		if( !doCORSPreflightOptions(req, res) )
			doOptionsNormal( req, res );
	}

	protected void doOptionsNormal( HttpServletRequest req, HttpServletResponse res )
		throws ServletException, IOException
	{
		super.doOptions(req, res);
	}

	protected boolean doCORSPreflightOptions( HttpServletRequest req, HttpServletResponse res )
		throws IOException
	{
		String origin = req.getHeader( "Origin" );
		String checkMethod = req.getHeader( "Access-Control-Request-Method" );
		// Only a request carrying both Origin and Access-Control-Request-Method is treated as a
		// preflight. Any other OPTIONS request falls through to normal handling.
		if( origin != null && checkMethod != null )
		{
			ServerPolicies.getInstance().getCORS().handlePreflightOptionsRequest(
				this, req, res, getCORSPreflightOptionsUser(req, res), origin, checkMethod );
			return true;
		}
		else
			return false;
	}
}
