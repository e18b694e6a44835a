/*
 * Builds a record of one error raised while serving a request, and decides from it how to log the
 * error and whether to show an error page. The factory methods read the request's data parser,
 * full URI, stack trace, a type-or-handler label and an effective HTTP status code once, and store
 * them in final fields. getLevel classifies the error. log, shouldGenerateErrorResponse and
 * modifyScopeForServerMessagePage all branch on that level, so changing the classification changes
 * how the error is logged, whether a page is sent and whether feedback is offered. An error
 * response that holds only a message and a status is first mapped back to a typed exception.
 */
package core.traction.server;

import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.HasResponseCode;
import com.bralatix.sdk.MethodNotAllowedException;
import com.bralatix.sdk.MethodNotImplementedException;
import com.bralatix.sdk.NotModifiedMessageException;
import com.bralatix.sdk.PreConditionFailedMessageException;
import com.bralatix.sdk.ProblemInfo;
import com.bralatix.sdk.RangeNotFoundMessageException;
import com.bralatix.sdk.RequestReadFailureMessageException;
import com.bralatix.sdk.RequestTooLargeMessageException;
import com.bralatix.sdk.ResponseWriteFailureMessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.ExternalAuthenticationServiceLogoutRequestException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.FileOrDirectoryAlreadyExistsException;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.PropertyPackerUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.io.EofException;

import tsi.file.FileServlet;
import tsi.file.webdav.slide.SlideServlet;
import tsi.http.DataParser;
import tsi.http.GenericDataParser;
import tsi.http.TsiServletRequest;
import tsi.view.URLspec;

/**
 * Container for problem data available during exception and HTTP error handling
 * whose data is both logged and optionally relayed to client agents including
 * normal HTTP visitors and GWT API clients / JavaScript. An
 * {@linkplain #forError instance} for a given {@link Throwable} is held
 * throughout the request handling phase of an HTTP request so that it can be
 * conveniently and reliably referenced during the logging and error handling
 * process which occurs whenever an exception occurs during the handling of an
 * HTTP service request.
 */
public final class ProblemInfo_ implements ProblemInfo
{
	/**
	 * Matches pairs of hyphens without overlap, left to right, so "---" becomes "-&ndash;-" and no
	 * two hyphens stay next to each other.
	 */
	private static final Pattern DOUBLE_DASHES = Pattern.compile("--");

	private static final String HTML_REPLACE_DOUBLE_DASHES = "-&ndash;";

	private final HttpServletRequest req;

	private final Throwable error;

	private final DataParser dp;

	private final String requestUrl;

	/**
	 * Set once at creation, so its SDL part comes from the thread that called the factory, not
	 * from a later logging thread.
	 */
	private final String stackTrace;

	private final String viewTypeOrHandler;

	/**
	 * Holds -1 for request-read and response-write failures, where no status applies; getLevel's
	 * 0–399 test does not treat -1 as a success code.
	 */
	private final int httpResponseStatusCode;

	/**
	 * The "type" parameter wins over "handler"; for example type=foo with handler=bar gives
	 * "type=foo", and neither gives a fixed placeholder.
	 */
	private static final String getTypeOrHandlerForDebug(final DataParser dp)
	{
		if (dp == null)
		{
			return "[no DataParser]";
		}
		else
		{
			final String type = dp.getValue("type");
			if (type != null)
			{
				return "type=" + type;
			}
			else
			{
				final String handler = dp.getValue("handler");
				if (handler != null)
				{
					return "handler=" + handler;
				}
				else
				{
					return "[no type or handler available]";
				}
			}
		}
	}

	/**
	 * Null stays null; the find() check avoids building a new string when the text has no double
	 * hyphen.
	 */
	private static final String scrubHTMLComments(String s)
	{
		if (s == null)
		{
			return null;
		}
		else
		{
			final Matcher m = DOUBLE_DASHES.matcher(s);
			if (m.find())
			{
				s = m.replaceAll(HTML_REPLACE_DOUBLE_DASHES);
			}
			return s;
		}
	}

	/**
	 * Puts the thread's SDL stack before the Java trace, separated by a blank line, only when that
	 * stack is not blank.
	 */
	private static final String getStackTrace(final Throwable xcp)
	{
		final String javaTrace = ExceptionUtils.getStackTrace(xcp);
		final String sdlTrace = ThreadLocalData.getSdlStack();
		if (StringUtils.isBlank(
				sdlTrace))
		{
			return javaTrace;
		}
		else
		{
			return sdlTrace + "\n\n" + javaTrace;
		}
	}

	/**
	 * Only a TsiServletRequest can supply a parser; a request without one gets a generic parser
	 * built from itself, and any other request, including null, gives null.
	 */
	private static final DataParser getDataParser(final HttpServletRequest req)
	{
		if (req instanceof TsiServletRequest)
		{
			final TsiServletRequest tsiReq = (TsiServletRequest) req;
			final DataParser fromReq = tsiReq.getDataParser();
			if (fromReq == null)
			{
				/**
				 * No DataParser was attached to the request, so build a
				 * generic one from the request itself.
				 */
				return new GenericDataParser(tsiReq);
			}
			else
			{
				return fromReq;
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Never returns null: a null request gives "", and defaultString turns a null full URI into
	 * "".
	 */
	private static final String getFullRequestUri(final HttpServletRequest req)
	{
		if (req == null)
		{
			return "";
		}
		else if (req instanceof TsiServletRequest)
		{
			final TsiServletRequest tsiReq = (TsiServletRequest) req;
			return StringUtils.defaultString(tsiReq.getFullUri());
		}
		else
		{
			return TsiServletRequest.getCleanFullRequestUri(req);
		}
	}

	/**
	 * The order of checks matters. An explicit code in [100, 600) always wins, so a supplied 404
	 * stays 404 for any error. Read and write failures get -1 before the HasResponseCode check
	 * could give them a code. With a supplied -1, an UnavailableException gives 503, and an error
	 * not named here gives 500.
	 */
	private static final int getEffectiveHttpResponseStatusCode(final Throwable e, final int suppliedCode)
	{
		if (suppliedCode >= 100 && suppliedCode < 600)
		{
			/**
			 * A valid code was supplied explicitly by the caller.
			 */
			return suppliedCode;
		}
		else if (e instanceof RequestReadFailureMessageException || e instanceof ResponseWriteFailureMessageException)
		{
			/**
			 * No status code applies in these cases, as the connection is
			 * most likely unusable.
			 */
			return -1;
		}
		else if (e instanceof HasResponseCode)
		{
			return ((HasResponseCode) e).getHttpResponseStatusCode();
		}
		else if (e instanceof UnavailableException)
		{
			// Must come before the ServletException test, because UnavailableException is a
			// subclass of ServletException and would otherwise get 400.
			return 503;
		}
		else if (e instanceof ServletException)
		{
			/**
			 * Servlet exceptions are treated as client errors.
			 */
			return 400;
		}
		else if (e instanceof IllegalStateException
				&& StringUtils.startsWith(e.getMessage(), "Form too large"))
		{
			// Only an IllegalStateException whose message starts with "Form too large" gives 413;
			// other IllegalStateExceptions fall through to 500.
			return 413;
		}
		else
		{
			return 500;
		}
	}

	/**
	 * -1 is outside the accepted range, so the status code always comes from the error's type.
	 */
	public static final ProblemInfo_ forError(final HttpServletRequest req, final Throwable problem)
	{
		return forErrorAndResponseStatusCode(req, problem, -1);
	}

	public static final ProblemInfo_ forErrorAndResponseStatusCode(final HttpServletRequest req,
			final Throwable problem, final int suppliedHttpResponseStatusCode)
	{
		/**
		 * Extract everything up front so that the request is not needed again
		 * for this data during error logging.
		 */
		final DataParser dp = getDataParser(req);
		// The parser is computed once and used both as a field and to build the label, so both use
		// the same parser.
		return new ProblemInfo_(req, dp, problem,
				getEffectiveHttpResponseStatusCode(problem, suppliedHttpResponseStatusCode), getFullRequestUri(req),
				getStackTrace(problem), getTypeOrHandlerForDebug(dp));
	}

	public static final ProblemInfo_ forErrorMessageAndResponseStatusCode(final HttpServletRequest req,
			final HttpServletResponse res, final String errorMessage)
	{
		// The response's current status both chooses the exception type and is passed as the
		// supplied code, so a status set before this call is kept. For example, status 404 with
		// message "x" from the file servlet gives FileNotFoundException("x") with code 404.
		return forErrorAndResponseStatusCode(req, getExceptionForHttpResponseStatusCode(req, res, errorMessage),
				res.getStatus());
	}

	/**
	 * Maps HTTP response status code values to useful {@link Exception} object
	 * instances. This is useful when a raw error response was already
	 * generated outside the normal Java exception lifecycle.
	 */
	private static final Exception getExceptionForHttpResponseStatusCode(final HttpServletRequest req,
			final HttpServletResponse res, String errorMessage)
	{
		final int httpResponseStatusCode = res.getStatus();
		// A null message becomes "" so that contains and startsWith below cannot throw.
		errorMessage = StringUtils.defaultString(errorMessage);
		/**
		 * An error message naming Jetty's EofException is re-typed as that
		 * exception.
		 */
		if (errorMessage.contains(EofException.class.getName()))
		{
			return new EofException();
		}
		final Exception ret;
		// Codes not listed here, for example 502, fall to the default and get the same exception
		// type as 500.
		switch (httpResponseStatusCode)
		{
			case 304:
				ret = new NotModifiedMessageException(errorMessage);
				break;
			case 400:
				// Uses the same exception class as 500, plus the argument 3, which the shutdown
				// rejection in RequestHandlingUtil also passes.
				ret = new TractionRuntimeException(errorMessage, 3);
				break;
			case 403:
				ret = new ForbiddenException(errorMessage);
				break;
			case 404:
				if (isSlideOrFileServletRequest(req))
				{
					/**
					 * A missing resource requested from the WebDAV or file
					 * servlet.
					 */
					ret = new FileNotFoundException(errorMessage);
				}
				else
				{
					ret = new GenericNotFoundMessageException(errorMessage);
				}
				break;
			case 405:
				if (errorMessage
						.startsWith("Method Not Allowed: Another object already exist at"))
				{
					/**
					 * An attempt to create an item where a resource already
					 * exists.
					 */
					ret = new FileOrDirectoryAlreadyExistsException(errorMessage);
				}
				else
				{
					ret = new MethodNotAllowedException(errorMessage);
				}
				break;
			case 412:
				ret = new PreConditionFailedMessageException(errorMessage);
				break;
			case 413:
				ret = new RequestTooLargeMessageException(errorMessage);
				break;
			case 416:
				ret = new RangeNotFoundMessageException(errorMessage);
				break;
			case 500:
				ret = new TractionRuntimeException(errorMessage);
				break;
			case 501:
				ret = new MethodNotImplementedException(errorMessage);
				break;
			default:
				ret = new TractionRuntimeException(errorMessage);
				break;
		}
		return ret;
	}

	/**
	 * True only for a TsiServletRequest sent to SlideServlet or FileServlet. It chooses
	 * FileNotFoundException for 404 and keeps a 405 from being logged as a warning.
	 */
	private static final boolean isSlideOrFileServletRequest(final HttpServletRequest req)
	{
		if (req instanceof TsiServletRequest)
		{
			final TsiServletRequest tsiReq = (TsiServletRequest) req;
			final Servlet servlet = tsiReq.getServlet();
			if (servlet instanceof SlideServlet || servlet instanceof FileServlet)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Errors that ask to be reported become ISSUE, the only level for which the message page may
	 * offer a feedback link; all others become MESSAGE.
	 */
	private static final ProblemInfo.Level getLevel(final HasResponseCode r)
	{
		if (r.shouldBeReported())
		{
			return ProblemInfo.Level.ISSUE;
		}
		else
		{
			return ProblemInfo.Level.MESSAGE;
		}
	}

	/**
	 * For GWT exceptions, the bug-report-link flag chooses between ISSUE and MESSAGE, the same way
	 * shouldBeReported does above.
	 */
	private static final ProblemInfo.Level getLevel(final GwtTractionException g)
	{
		if (g.showBugReportLink())
		{
			return ProblemInfo.Level.ISSUE;
		}
		else
		{
			return ProblemInfo.Level.MESSAGE;
		}
	}

	/**
	 * The error is required because equals and getLevel dereference it, as do the message methods.
	 */
	private ProblemInfo_(final HttpServletRequest req, final DataParser dp, final Throwable error,
			final int httpResponseStatusCode, final String requestUrl, final String stackTrace,
			final String viewTypeOrHandler)
	{
		if (error == null)
		{
			throw new NullPointerException("The Throwable for a ProblemInfo_ instance must not be null.");
		}
		this.req = req;
		this.dp = dp;
		this.error = error;
		this.httpResponseStatusCode = httpResponseStatusCode;
		this.requestUrl = requestUrl;
		this.stackTrace = stackTrace;
		this.viewTypeOrHandler = viewTypeOrHandler;
	}

	/**
	 * Only the error and the status code are compared; request data and derived strings are
	 * ignored, so the same error with the same code from two requests compares equal.
	 */
	@Override
	public final boolean equals(final Object other)
	{
		if (other instanceof ProblemInfo_)
		{
			final ProblemInfo_ otherProblem = (ProblemInfo_) other;
			if (this.error.equals(otherProblem.error)
					&& this.httpResponseStatusCode == otherProblem.httpResponseStatusCode)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Hashes exactly the fields that equals compares, so equal instances always hash alike.
	 */
	@Override
	public final int hashCode()
	{
		return Objects.hash(this.error, this.httpResponseStatusCode);
	}

	@Override
	public final String toString()
	{
		return error + " (HTTP " + httpResponseStatusCode + ")";
	}

	/**
	 * Logs the provided Throwable to the level indicated by
	 * {@link #getLevel()}.
	 */
	@Override
	public final void log()
	{
		// IGNORE reaches only the problems debug channel. MESSAGE prints there when that channel
		// is on; otherwise a 404, or a 405 from WebDAV or the file servlet, goes to the info log
		// and any other code goes to the warning log. ISSUE and any unlisted level are logged as
		// errors.
		switch (getLevel())
		{
			case IGNORE:
				debugProblemLog();
				break;
			case REQUEST_READ_FAILURE:
				Debug.logInfo(Debug.http, error, "There was an unexpected I/O error while reading this HTTP request "
						+ "(connection closed? [" + getServiceSourceInfo() + "])");
				break;
			case RESPONSE_WRITE_FAILURE:
				Debug.logInfo(Debug.http, error, "There was an unexpected I/O error while writing this HTTP response "
						+ "(connection closed? [" + getServiceSourceInfo() + "])");
				break;
			case MESSAGE:
				// A true result means the debug channel already printed the error, and the normal
				// message log is skipped.
				if (!debugProblemLog())
				{
					if (shouldLogMessageWarning())
					{
						Debug.logWarning(Debug.problems, error,
								"This friendly error was generated during this request [" + getServiceSourceInfo()
										+ "]");
					}
					else
					{
						// Reached for any 404, and also for a 405 from the WebDAV or file
						// servlets.
						Debug.logInfo(Debug.problems, error,
								"The server couldn't find the requested resource [" + getServiceSourceInfo() + "]");
					}
				}
				break;
			default:
				Debug.logError(error,
						"A problem was encountered servicing this request which could represent a bug "
								+ "or other issue [" + getServiceSourceInfo() + "]");
				break;
		}
	}

	private final boolean shouldLogMessageWarning()
	{
		if (httpResponseStatusCode == 404)
		{
			return false;
		}
		else if (httpResponseStatusCode == 405 && isSlideOrFileServletRequest(req))
		{
			/**
			 * 405 responses from the WebDAV and file servlets are not logged
			 * as warnings.
			 */
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Writes the source, the label, the level and the stack trace only when the problems channel
	 * is enabled; the return value tells log whether anything was written.
	 */
	private final boolean debugProblemLog()
	{
		if (Debug.problems.enabled())
		{
			Debug.problems.println(
					getServiceSourceInfo() + ": error in " + getViewOrHandlerSpecification() + " (level = " + getLevel()
							+ ")");
			Debug.problems.printStackTrace(error);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public final int getHttpResponseStatusCodeForErrorPage()
	{
		return httpResponseStatusCode;
	}

	@Override
	public final Throwable getCause()
	{
		return error;
	}

	@Override
	public final Throwable getRootCause()
	{
		// The root cause is the deepest cause in the chain. An error with no cause comes back as
		// itself, either from the library or from the null check.
		final Throwable rootCause = ExceptionUtils.getRootCause(error);
		/* getRootCause() isn't supposed to return null, but let's play it safe */
		if (rootCause == null)
		{
			return error;
		}
		else
		{
			return rootCause;
		}
	}

	/**
	 * Modifies the passed URLspec to point at the 'feedback' handler, with the
	 * error message, stack trace and request URL attached as parameters, so it
	 * can be used to submit a pre-filled feedback form for this error.
	 */
	public final void modifyUrlForFeedbackHandler(final URLspec url)
	{
		url.setHandler("feedback");
		// Puts in the first non-blank message from the cause chain, without the class-name prefix
		// that getErrorMessage may add.
		url.setParam("errmsg", getEffectiveThrowableMessage());
		url.setParam("stack", PropertyPackerUtil.packMultiLineString(stackTrace));
		url.setParam("requrl", requestUrl);
		/**
		 * Keep the feedback form on the same client as the current request.
		 */
		if (req != null)
		{
			// Copies the request's client parameter only when present; otherwise the URL keeps
			// whatever client it already had.
			final String client = req.getParameter("client");
			if (client != null)
			{
				url.setClient(client);
			}
		}
	}

	@Override
	public final String getViewOrHandlerSpecification()
	{
		return viewTypeOrHandler;
	}

	@Override
	public final String getRequestDataSerialization()
	{
		if (dp == null)
		{
			return "[No request data information]";
		}
		else
		{
			// The parser's text has its double hyphens replaced before it is returned.
			return scrubHTMLComments(dp.toString());
		}
	}

	@Override
	public final String getErrorMessage()
	{
		final StringBuilder ret = new StringBuilder();
		// Adds the class name before the message, as in "java.lang.IllegalStateException: msg",
		// unless a Traction or GWT exception turns this off.
		if (showExceptionName())
		{
			ret.append(this.error.getClass().getName());
			ret.append(": ");
		}
		ret.append(getEffectiveThrowableMessage());
		return ret.toString();
	}

	@Override
	public final String getStackTrace()
	{
		return this.stackTrace;
	}

	@Override
	public final ProblemInfo.Level getLevel()
	{
		// The order matters. Any code from 0 to 399, such as 304 for NotModifiedMessageException,
		// gives IGNORE whatever the error's type. The -1 of read and write failures passes through
		// to the type checks. Plain IOException and UncheckedIOException are also classed as
		// response-write failures.
		if (this.httpResponseStatusCode >= 0 && this.httpResponseStatusCode < 400)
		{
			return ProblemInfo.Level.IGNORE;
		}
		else if (this.error instanceof ViewCompleteException
				|| this.error instanceof ExternalAuthenticationServiceLogoutRequestException)
		{
			return ProblemInfo.Level.IGNORE;
		}
		else if (this.error instanceof RequestReadFailureMessageException)
		{
			return ProblemInfo.Level.REQUEST_READ_FAILURE;
		}
		else if (this.error instanceof ResponseWriteFailureMessageException || this.error instanceof IOException
				|| this.error instanceof UncheckedIOException)
		{
			return ProblemInfo.Level.RESPONSE_WRITE_FAILURE;
		}
		else if (this.error instanceof HasResponseCode)
		{
			return getLevel((HasResponseCode) this.error);
		}
		else if (this.error instanceof GwtTractionException)
		{
			return getLevel((GwtTractionException) this.error);
		}
		else
		{
			return ProblemInfo.Level.ISSUE;
		}
	}

	private final boolean showExceptionName()
	{
		// Cases are tested from top to bottom; an error of none of these three types always shows
		// its class name.
		switch (error)
		{
			case final TractionException gt ->
			{
				return gt.showExceptionName();
			}
			case final TractionRuntimeException gtr ->
			{
				return gtr.showExceptionName();
			}
			case final GwtTractionException ge ->
			{
				return ge.showExceptionName();
			}
			default ->
			{
				return true;
			}
		}
	}

	@Override
	public final void modifyScopeForServerMessagePage(final Scope scope, final int responseCode, final int fqUrlMode)
	{
		// The responseCode passed in is used, not the stored one; for example 500 gives the
		// localized "Error" followed by " (HTTP response code 500)".
		final String title = i18n.core("Error") + " (HTTP response code " + responseCode + ")";
		SimpleProperties.saveString(scope, "title", title);
		SimpleProperties.saveString(scope, "messageText", getErrorMessage());
		if (getLevel() == ProblemInfo.Level.ISSUE && responseCode != 503)
		{
			/**
			 * No feedback suggestion for 503 (service unavailable) responses.
			 */
			SimpleProperties.saveBoolean(scope, "suggestFeedback", true);
			// The feedback link is built on the read-only form action using the caller's
			// fully-qualified mode, then pointed at the feedback handler with the error details.
			final URLspec url = new URLspec();
			url.setBase(
					TractionUrlGenerator.getReadOnlyFormAction());
			url.setFullyQualifyMode(fqUrlMode, true);
			modifyUrlForFeedbackHandler(url);
			SimpleProperties.saveString(scope, "feedbackUrl", url.toString());
			// The stack trace and the request data are placed in the scope only in this ISSUE
			// branch, never for MESSAGE or IGNORE.
			SimpleProperties.saveString(scope, "stackTrace", "\n" + getStackTrace() + "\n");
			SimpleProperties.saveString(scope, "dataParserSerialization", getRequestDataSerialization() + "\n\n");
		}
		else
		{
			SimpleProperties.saveBoolean(scope, "suggestFeedback", false);
		}
	}

	@Override
	public final boolean shouldGenerateErrorResponse()
	{
		// No page is sent for the levels that log treats as ignored or as connection failures;
		// MESSAGE, ISSUE and any other level do produce one.
		switch (getLevel())
		{
			case IGNORE:
			case REQUEST_READ_FAILURE:
			case RESPONSE_WRITE_FAILURE:
				return false;
			default:
				return true;
		}
	}

	@Override
	public final void onUnexpectedErrorReportFailure(final Throwable ex)
	{
		// Passes both the original error and the failure raised while reporting it to the servlet
		// base class.
		AbstractTractionHttpServlet.onUnexpectedErrorReportFailure(this.error, ex);
	}

	/**
	 * Gives "Unknown servlet" for a request that is not a TsiServletRequest or has no servlet. GWT
	 * service servlets are named by their servlet name, and any other servlet is described by
	 * getServletInfo.
	 */
	private final String getServiceSourceInfo()
	{
		if (!(req instanceof TsiServletRequest))
		{
			return "Unknown servlet";
		}
		else
		{
			final TsiServletRequest tsiReq = (TsiServletRequest) req;
			final Servlet servlet = tsiReq.getServlet();
			if (servlet == null)
			{
				return "Unknown servlet";
			}
			else if (servlet instanceof TractionServiceServlet)
			{
				final TractionServiceServlet tractionServiceServlet = (TractionServiceServlet) servlet;
				return "Traction GWT service " + tractionServiceServlet.getServletName();
			}
			else
			{
				return servlet.getServletInfo();
			}
		}
	}

	/**
	 * Returns the first non-blank Throwable message found walking down the
	 * cause chain. If none is found, returns a localized fallback message.
	 */
	private final String getEffectiveThrowableMessage()
	{
		Throwable cause = this.error;
		String msg = cause.getMessage();
		// Walks down the causes until it finds a non-blank message. For example, a wrapper with a
		// null message whose cause says "disk full" yields "disk full"; a chain where every
		// message is blank ends at a null cause and uses the localized fallback.
		while (StringUtils.isBlank(msg))
		{
			cause = cause.getCause();
			if (cause == null)
			{
				break;
			}
			msg = cause.getMessage();
		}
		if (StringUtils.isBlank(msg))
		{
			return i18n.core("fallback_unexpected_error_message");
		}
		else
		{
			return msg;
		}
	}
}
