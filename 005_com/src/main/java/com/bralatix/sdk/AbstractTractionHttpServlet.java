package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.net.MediaType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;
import core.traction.sdk.view.IncludeManager_;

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
 * Base servlet offering static helpers for error and info pages, a guarded TRACE, and CORS
 * preflight handling for OPTIONS.
 */
public abstract class AbstractTractionHttpServlet extends HttpServlet {

	private static final long serialVersionUID = -609928240354617377L;

	public static final void requireTractionRequestAndResponse(HttpServletRequest request, HttpServletResponse response)
	{
		if( !(request instanceof TractionRequest && response instanceof TractionResponse) ) {
			// Code elsewhere relies on the request and response implementing TractionRequest/TractionResponse,
			// e.g. TractionResponse/getFqUrlMode().
			throw new TractionRuntimeException(
				i18n.core("HTTP_INTERNAL_SERVER_ERROR")
				);
		}
	}

	/**
	 * <b>For internal use; subject to change; use at own risk; not covered by API compatibility guarantees</b>
	 * 
	 * Sends a simple HTML error page to the user, with a standard style and some basic information about
	 * the problem for debugging.
	 * @param context
	 * @param errorToReport
	 * @param code
	 */
	public static final void sendStandardErrorPage(Context context, Throwable errorToReport, int code)
	{
		sendStandardErrorPage(context.getRequest(), context.getResponse(), errorToReport, code);
	}

	/**
	 * <b>For internal use; subject to change; use at own risk; not covered by API compatibility guarantees</b>
	 * 
	 * For use as a last resort to try to send an error page when we are unable to build or publish the
	 * user's requested page, or perhaps before even being able to determine what page the user wanted.
	 * 
	 * <p>Runtime errors thrown while reporting are logged together with the original error.
	 * @param req
	 * @param res
	 * @param errorToReport
	 * @param code
	 */
	public static final void sendStandardErrorPage(HttpServletRequest req, HttpServletResponse res, Throwable errorToReport, int code)
	{
		try {
			// Any runtime failure while building or sending the page is logged alongside the
			// original error rather than propagated, so this method never throws a
			// RuntimeException.
			ProblemInfo problem = ServerConfiguration.getInstance().getServer().createProblemInfoForErrorAndResponseStatusCode(req, errorToReport, code);
			sendStandardErrorPageIfNecessaryAndSupported(req, res, problem);
		}
		catch (RuntimeException problemHappenedWhileReportingProblem) {
			onUnexpectedErrorReportFailure(errorToReport, problemHappenedWhileReportingProblem);
		}
	}



	/**
	 * <b>For internal use; subject to change; use at own risk; not covered by API compatibility guarantees</b>
	 * 
	 * Sends an error report back to the user - as a status code / number, an HTML error page, or both.
	 * 
	 * <p>If there is a runtime error while sending the error message to the client, this will be logged
	 * and false will be returned.
	 * @param req
	 * @param res
	 * @param errorToReport
	 * @return whether an error page was sent
	 */
	public static final boolean sendStandardErrorPageIfNecessaryAndSupported
	(HttpServletRequest req, HttpServletResponse res, TractionException errorToReport)
	{
		try {
			ProblemInfo problem = ServerConfiguration.getInstance().getServer().createProblemInfoForErrorAndResponseStatusCode(
				req, errorToReport, errorToReport.getHttpResponseStatusCode()
				);
			// The status code comes from the exception, and the two overloads differ only in the
			// exception type they accept.
			return sendStandardErrorPageIfNecessaryAndSupported(req, res, problem);
		}
		catch (RuntimeException problemHappenedWhileReportingProblem) {
			onUnexpectedErrorReportFailure(errorToReport, problemHappenedWhileReportingProblem);
			return false;
		}
	}



	/**
	 * <b>For internal use; subject to change; use at own risk; not covered by API compatibility guarantees</b>
	 * 
	 * Sends an error report back to the user - as a status code / number, an HTML error page, or both.
	 * 
	 * <p>If there is a runtime error while sending the error message to the client, this will be logged
	 * and false will be returned.
	 * @param req
	 * @param res
	 * @param errorToReport
	 * @return whether an error page was sent
	 */
	public static final boolean sendStandardErrorPageIfNecessaryAndSupported
	(HttpServletRequest req, HttpServletResponse res, TractionRuntimeException errorToReport)
	{
		try {
			ProblemInfo problem = ServerConfiguration.getInstance().getServer().createProblemInfoForErrorAndResponseStatusCode(
				req, errorToReport, errorToReport.getHttpResponseStatusCode()
				);
			return sendStandardErrorPageIfNecessaryAndSupported(req, res, problem);
		}
		catch (RuntimeException problemHappenedWhileReportingProblem) {
			onUnexpectedErrorReportFailure(errorToReport, problemHappenedWhileReportingProblem);
			return false;
		}
	}



	/**
	 * <b>For internal use; subject to change; use at own risk; not covered by API compatibility guarantees</b>
	 * 
	 * Sends an error report back to the user - as a status code / number, an HTML error page, or both.
	 * 
	 * <p>If there is an error while sending the error message to the client, this will be logged
	 * and false will be returned.
	 * @param req
	 * @param res
	 * @param problem
	 * @return whether an error response was handled
	 */
	public static final boolean sendStandardErrorPageIfNecessaryAndSupported
	(HttpServletRequest req, HttpServletResponse res, ProblemInfo problem)
	{
		try {
			// has someone decided to suppress the error response?
			if (!problem.shouldGenerateErrorResponse()) {
				return false;
			}

			int code = problem.getHttpResponseStatusCodeForErrorPage();

			// Captured once so the page can say whether it is being appended to output that was
			// already committed.
			boolean responseCommitted = res.isCommitted();
			if(responseCommitted){
				Debug.logWarning("This problem may not be able to be reported because this response has already been committed. ("+problem+")");

			} else {
				// Don't clear any previous status code or other modifications to the response...
				if (res.getStatus() != code) {
					res.setStatus(code);
				}

				if (res instanceof TsiServletResponse tsiRes) {
					// The charset parameter is stripped for TsiServletResponse; the boolean passed
					// with it is handled by that class.
					tsiRes.setContentType(MediaType.HTML_UTF_8.withoutParameters().toString(), true);
				}
				else {
					res.setContentType(MediaType.HTML_UTF_8.toString());
				}
			}

			// If HTTP debugging is enabled, print a trace so the
			// developer can see what is going wrong.
	        if (Debug.http.enabled()) {
	        	Debug.http.printStackTrace(
					new RuntimeException("Debug stack trace for sendServerError")
					);
			}

	        // HEAD responses carry headers only, so the status already set counts as handled and
	        // no body is written.
	        if ("HEAD".equals(RequestHeaderUtil.getMethodName(req))) {
	        	return true;
	        }

			/*
			 * Note that since there might have already been some text written out to the
			 * response, it might be too late to entirely report the error properly within the
			 * page, you may simply need to append the information to the end of the page.
			 */
			try {
				PrintWriter errorPageOut = getPrintWriterForServerMessage(res);
				if(errorPageOut == null){
					Debug.logWarning("Failed to retrieve a PrintWriter for writing the error page.");
					return false;
				}			
				// The scope is rebuilt on each call and the problem then adds its own details to
				// it.
				Scope scope = getServerMessagePageScope("error", code, responseCommitted);
				problem.modifyScopeForServerMessagePage(
					scope, code, getFqUrlMode(res)
					);
				sendStandardServerMessagePage(scope, errorPageOut);
				return true;
			}
			catch (IOException ioe) {
				// the client may have closed the connection while we were writing to it;
				// this is only logged as a warning.
				onUnexpectedMessageReportFailure(ioe, "error");
				return false;
			}
		}
		catch(RuntimeException problemHappenedWhileReportingProblem) {
			// Here the failure is reported through the problem object, not through the static
			// onUnexpectedErrorReportFailure.
			problem.onUnexpectedErrorReportFailure(problemHappenedWhileReportingProblem);
			return false;
		}
	}



	private static final int getFqUrlMode(HttpServletResponse res)
	{
		// 0 is the mode used for responses that are not TractionResponse.
		return (res instanceof TractionResponse)
			? ((TractionResponse)res).getFqUrlMode()
			: 0;
	}



	/**
	 * @param mainError The error which occurred that we were attempting to report
	 * @param errorHappenedDuringReporting The unexpected but serious failure to report the error properly
	 */
	public static final void onUnexpectedErrorReportFailure(Throwable mainError, Throwable errorHappenedDuringReporting)
	{
		Debug.logWarning(Debug.http,
			mainError, "There was an unexpected error while attempting to report this error"
			);
		Debug.logWarning(Debug.http,
			errorHappenedDuringReporting,
			"This is the unexpected error that was encountered while attempting to report the above error"
			);
	}



	private static final void onUnexpectedMessageReportFailure(IOException ioe, String pageType)
	{
		Debug.logWarning(Debug.http,
			ioe, "Failed to send " + pageType + " response (connection closed?)"
			);
	}



	private static final Scope getServerMessagePageScope(
		String type, int responseCode, boolean responseCommitted
		)
	{
		// A fresh scope holds only the variables this method sets, and every message page reads
		// them.
		Scope scope = new GlobalScope_( null, null, null );

		SimpleProperties.saveString(scope, "type", type);

		// use the default stylesheet:
		SimpleProperties.saveString(scope, "stylesheetUrl",
			IncludeManager_.getVersionDependentStaticResourceServerRelativeUrl(
				IncludeManager.ResourceType.CSS, "/html/css/server-message.css"
				));

		SimpleProperties.saveInt(scope, "responseCode", responseCode);

		SimpleProperties.saveBoolean(scope, "responseCommitted", responseCommitted);
		
		// standard links are hidden for non-normal engine types and for 503 responses:
		boolean showStandardLinks = Engine.traction.getType().isNormal() &&
			responseCode != 503;
		SimpleProperties.saveBoolean(scope, "showStandardLinks", showStandardLinks);
		
		// use the logo setting of the default project settings:
		
		ProjectSettings defaultProjSettings = ServerAdmin.getJournalInfo().getJournalProperties().getDefaultProjectSettings();
		// getLogo(null) is called twice, once to set the current Logo and once for its image
		// dimensions.
		scope.setCurrent(Logo.class, defaultProjSettings.getLogo(null));
		SimpleProperties.saveString(scope, "logoUrl", defaultProjSettings.getLogoURL(null));
		Icon defaultLogoImg = defaultProjSettings.getLogo(null).getImage();
		SimpleProperties.saveString(scope, "logoWidthHtml", defaultLogoImg.getWidthHTML());
		SimpleProperties.saveString(scope, "logoHeightHtml", defaultLogoImg.getHeightHTML());

		return scope;
	}



	/**
	 * <b>For internal use; subject to change; use at own risk; not covered by API compatibility guarantees</b>
	 * 
	 * Prints the "com.bralatix.sdl.misc.message#server" page.
	 * @param scope
	 * @param out
	 * @throws IOException
	 */
	private static final void sendStandardServerMessagePage(Scope scope, PrintWriter out)
	throws IOException
	{
		Template template =  ConfigurationManager.getSdlFactory().createInclude("com.bralatix.sdl.misc.message#server");
		template.eval(scope, out);
		out.flush();
	}



	/**
	 * <b>For internal use; subject to change; use at own risk; not covered by API compatibility guarantees</b>
	 * 
	 * Prints the "com.bralatix.sdl.misc.message#server" page, with a status code of 200 (OK),
	 * and with the specified title and HTML-formatted message.
	 * @param context
	 * @param title
	 * @param messageHtml
	 */
	public static final void sendStandardInfoPage(Context context, String title, String messageHtml)
	{
		sendStandardInfoPage(context.getRequest(), context.getResponse(), title, messageHtml);
	}



	/**
	 * <b>For internal use; subject to change; use at own risk; not covered by API compatibility guarantees</b>
	 * 
	 * Prints the "com.bralatix.sdl.misc.message#server" page, with a status code of 200 (OK),
	 * and with the specified title and HTML-formatted message.
	 * @param req
	 * @param res
	 * @param title
	 * @param messageHtml
	 */
	public static final void sendStandardInfoPage(
		HttpServletRequest req, HttpServletResponse res, String title, String messageHtml
		)
	{
		try {
			int responseCode = HttpServletResponse.SC_OK;

			// An info page always goes out as 200, replacing any earlier status.
			res.setStatus(responseCode);

			// There is no way this page could do anything other than emit HTML:
			if (res instanceof TsiServletResponse) {
				((TsiServletResponse)res).setContentType("text/html", true);
			}
			else {
				res.setContentType(MediaType.HTML_UTF_8.toString());
			}

			if ("HEAD".equals(RequestHeaderUtil.getMethodName(req))) {
				return;
			}

			// When the response is already committed, the status and content type set above may
			// not take effect, but the page body is still written.
			Scope scope = getServerMessagePageScope("info", responseCode, res.isCommitted());

			scope.setVariable("title", title);
			scope.setVariable("messageHtml", messageHtml);

			// Unlike the error path, a null writer is not checked here.
			sendStandardServerMessagePage(scope, getPrintWriterForServerMessage(res));
		}
		catch(IOException ioe) {
			onUnexpectedMessageReportFailure(ioe, "info");
		}
	}



	private static final PrintWriter getPrintWriterForServerMessage(HttpServletResponse res)
	throws IOException
	{
		PrintWriter writer;
		try
		{
			writer = res.getWriter();
		} catch(IllegalStateException ise){
			// These messages mean the output stream has already been obtained,
			// so a Writer is created on top of it instead.
			String msg = ise.getMessage();
			// Only these two exact message strings are treated as "output stream already taken";
			// any other IllegalStateException is rethrown.
			if ( "STREAM".equals(msg) ||
					"getOutputStream() called".equals(msg)){
				// Autoflush is off; sendStandardServerMessagePage flushes after evaluating the
				// template.
				writer = new PrintWriter(
					res.getOutputStream(),
					false, // autoflush
					getCharsetForResponseWriter(res.getCharacterEncoding())
					);
			} else {
				// The problem was something else!
				throw ise;
			}
		}
		
		return writer;
	}



	/**
	 * <b>For internal use; subject to change; use at own risk; not covered by API compatibility guarantees</b>
	 * 
	 * Resolves the charset for a new Writer on the response's OutputStream.
	 * @param charsetName
	 * @return the named charset, or the internal encoding charset if it is not available
	 */
	private static final Charset getCharsetForResponseWriter(String charsetName)
	{
		// An unknown or unsupported charset name falls back to the internal encoding instead of
		// throwing.
		return Charset.forName(
			charsetName,
			// fall back to the internal encoding:
			Encoding.getInternalEncodingCharset()
			);
	}

	private static final User getCORSPreflightOptionsUser(HttpServletRequest req, HttpServletResponse res)
	throws IOException
	{
		// A user can only be resolved from Tsi request/response types; for other types the
		// preflight handler receives null.
		if (req instanceof TsiServletRequest tsiReq && res instanceof TsiServletResponse tsiRes) {
			try {
				return tsiReq.getUser();
			}
			catch (AuthException ae) {
				// When authentication fails, the redirect is sent first and ViewCompleteException
				// then ends normal processing.
				ae.sendRedirect(tsiReq, tsiRes);
				throw new ViewCompleteException();
			}
		}
		return null;
	}

	@Override
	protected final void doTrace(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException
	{
		// Pass on requests to the superclass method implementation:
		if (ServerConfiguration.getInstance().getServer().getSettings().httpTraceMethodAllowed()) {
			// TRACE is only answered when the server settings allow it; otherwise the request is
			// rejected with 405.
			super.doTrace(req, resp);

		// Otherwise send an HTTP/405 Method Not Allowed error:
		} else {
			resp.sendError(405);
		}
	}

	/**
	 * Implementation of the HTTP OPTIONS special method, which for our CORS
	 * implementation happens to be used as the CORS Preflight Options request.
	 */
	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Check to see if this is a CORS Preflight Options request, where we have
		// an Origin domain and an Access-Control-Request-Method header indicating
		// what CORS method the request is requesting.
		// If it doesn't, just turn this over to the superclass.
		String catid = req.getHeader("Origin");
		String requestedMethod = req.getHeader("Access-Control-Request-Method");
		// Both headers must be present for the request to be treated as a preflight; an OPTIONS
		// request carrying only one of them goes to the default handling.
		if (catid != null && requestedMethod != null) {
			// We definitely have an Origin field for CORS and
			// Access-Control-Request-Method. We'll treat this as a Preflight
			// Options request.
			ServerPolicies.getInstance().getCORS().handlePreflightOptionsRequest(
				this,
				req,
				resp,
				getCORSPreflightOptionsUser(req,resp),
				catid,
				requestedMethod
			);
		} else {
			// Otherwise pass along to the super.
			super.doOptions(req, resp);
		}
	}

	/**
	 * Return the configured set of HTTP methods that will be allowed for the
	 * CORS Preflight OPTIONS request. Servlet subtypes should override this
	 * method if they have supported methods that are different than what this
	 * method returns by default.
	 * 
	 * @return Default: ImmutableSet.of("GET", "POST", "OPTIONS")
	 */
	public Set<String> getCORSPreflightMethodsAllowed() {
		return ImmutableSet.of(
				"GET",
				"POST",
				"OPTIONS"
		);
	}

}
