/*
 * Wraps a throwable raised while servicing an HTTP request, together with values worked out once
 * in the factory methods: the effective status code, the full request URI, a combined SDL and Java
 * stack trace, and the request's type or handler. getLevel() classifies the problem from the
 * status code and the throwable's type. That level then drives log(),
 * shouldGenerateErrorResponse() and modifyScopeForServerMessagePage().
 * forErrorMessageAndResponseStatusCode works the other way round, building a matching exception
 * from a status already set on the response and an error message. Instances compare equal by
 * throwable and status code only.
 */
package core.traction.server;

import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.ProblemInfo;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.ExternalAuthenticationServiceLogoutRequestException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.FileOrDirectoryAlreadyExistsException;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.http.HasResponseCode;
import com.bralatix.sdk.MethodNotAllowedException;
import com.bralatix.sdk.http.MethodNotImplementedException;
import com.bralatix.sdk.http.NotModifiedMessageException;
import com.bralatix.sdk.http.PreConditionFailedMessageException;
import com.bralatix.sdk.http.RangeNotFoundMessageException;
import com.bralatix.sdk.http.RequestReadFailureMessageException;
import com.bralatix.sdk.http.RequestTooLargeMessageException;
import com.bralatix.sdk.http.ResponseWriteFailureMessageException;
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
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.io.EofException;

import tsi.file.FileServlet;
import tsi.file.webdav.slide.SlideServlet;
import tsi.http.DataParser;
import tsi.http.GenericDataParser;
import tsi.http.TsiServletRequest;
import tsi.view.URLspec;

public final class ProblemInfo_ implements ProblemInfo {

	/**
	 * Applied to request data that goes into the server message page, where "--" would end an
	 * enclosing HTML comment early; "a--b" becomes "a-&ndash;b".
	 */
	private static final Pattern DOUBLE_DASHES = Pattern.compile("--");
	private static final String HTML_REPLACE_DOUBLE_DASHES = "-&ndash;";

	private final HttpServletRequest req;
	private final Throwable error;
	private final DataParser dp;
	private final String requestUrl;
	private final String stackTrace;
	private final String viewTypeOrHandler;
	private final int httpResponseStatusCode;

	/**
	 * A "type" value wins over "handler", so a request carrying both shows only "type=...". A null
	 * parser, which getDataParser returns for any non-Tsi request, gives the placeholder instead.
	 */
	private static final String getTypeOrHandlerForDebug(final DataParser dp){
		if(dp == null){
			return "[no DataParser]";
		}
		final String type = dp.getValue("type");
		if(type != null){
			return "type=" + type;
		}
		final String handler = dp.getValue("handler");
		if(handler != null){
			return "handler=" + handler;
		}
		return "[no type or handler available]";
	}

	/**
	 * Null passes through unchanged. The find() check returns the original string untouched when
	 * it holds no "--", so no new string is built.
	 */
	private static final String scrubHTMLComments(String s){
		if(s == null){
			return null;
		}
		Matcher m = DOUBLE_DASHES.matcher(s);
		if(m.find()){
			s = m.replaceAll(HTML_REPLACE_DOUBLE_DASHES);
		}
		return s;
	}

	/**
	 * The SDL trace is read when the instance is built, not when it is later displayed. A blank
	 * SDL trace leaves only the Java trace; otherwise the SDL part comes first, separated by a
	 * blank line.
	 */
	private static final String getStackTrace(final Throwable xcp){
		final String javaTrace = ExceptionUtils.getStackTrace(xcp);
		final String sdlTrace = ThreadLocalData.getSdlStack();
		if(StringUtils.isBlank(sdlTrace)){
			return javaTrace;
		}
		return sdlTrace + "\n\n" + javaTrace;
	}

	/**
	 * Any non-Tsi request, including null, yields null, which getRequestDataSerialization and
	 * getTypeOrHandlerForDebug treat as having no request data. A Tsi request without a parser
	 * gets a GenericDataParser built from it.
	 */
	private static final DataParser getDataParser(final HttpServletRequest req){
		if(req instanceof TsiServletRequest){
			final TsiServletRequest tsiReq = ((TsiServletRequest)req);
			final DataParser fromReq = tsiReq.getDataParser();
			if(fromReq == null){
				return new GenericDataParser(tsiReq);
			}else{
				return fromReq;
			}
		}
		return null;
	}

	/**
	 * Never returns null: a null request gives "" and a null full URI from a Tsi request is
	 * defaulted to "".
	 */
	private static final String getFullRequestUri(final HttpServletRequest req){
		if(req == null){
			return "";
		}
		if(req instanceof TsiServletRequest){
			final TsiServletRequest tsiReq = ((TsiServletRequest)req);
			return StringUtils.defaultString(tsiReq.getFullUri());
		}else{
			return TsiServletRequest.getCleanFullRequestUri(req);
		}
	}

	/**
	 * A supplied code in [100, 600) always wins, so forError's -1 sends the decision to the type
	 * checks. For example, a HasResponseCode exception reporting 404 yields 404; that reported
	 * code is not range-checked. UnavailableException is tested before ServletException because it
	 * is a subclass of it, and swapping the two would turn 503 into 400.
	 */
	private static final int getEffectiveHttpResponseStatusCode(final Throwable e, final int suppliedCode){
		if(suppliedCode >= 100 && suppliedCode < 600){
			return suppliedCode;
		}
		// Read and write failures are checked before HasResponseCode and yield -1, which getLevel()
		// passes on to its type checks.
		if(e instanceof RequestReadFailureMessageException || e instanceof ResponseWriteFailureMessageException){
			return -1;
		}else if(e instanceof HasResponseCode){
			return ((HasResponseCode)e).getHttpResponseStatusCode();
		}else if(e instanceof UnavailableException){
			return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
		}else if(e instanceof ServletException){
			return HttpServletResponse.SC_BAD_REQUEST;
		}
		if(e instanceof IllegalStateException && Strings.CS.startsWith(e.getMessage(), "Form too large")){
			return HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE;
		}
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	/**
	 * -1 lies outside [100, 600), so the status comes entirely from the throwable.
	 */
	public static final ProblemInfo_ forError(final HttpServletRequest req, final Throwable problem){
		return forErrorAndResponseStatusCode(req, problem, -1);
	}

	public static final ProblemInfo_ forErrorAndResponseStatusCode(final HttpServletRequest req,
			final Throwable problem, final int suppliedHttpResponseStatusCode){
		// The parser is looked up once and shared by the instance and the type-or-handler string.
		final DataParser dp = getDataParser(req);
		return new ProblemInfo_(req, dp, problem, getEffectiveHttpResponseStatusCode(problem, suppliedHttpResponseStatusCode), getFullRequestUri(req), getStackTrace(problem), getTypeOrHandlerForDebug(dp));
	}

	/**
	 * The response's current status is passed as the supplied code, so any status in [100, 600) is
	 * kept as is. res must be non-null.
	 */
	public static final ProblemInfo_ forErrorMessageAndResponseStatusCode(final HttpServletRequest req,
			final HttpServletResponse res, final String errorMessage){
		return forErrorAndResponseStatusCode(req, getExceptionForHttpResponseStatusCode(req, res, errorMessage), res.getStatus());
	}

	/**
	 * The EofException check runs before the status switch, so a message naming that class yields
	 * an EofException whatever the status is. A null message becomes "" before the checks.
	 */
	private static final Exception getExceptionForHttpResponseStatusCode(final HttpServletRequest req,
			final HttpServletResponse res, final String errorMessage){
		final int httpResponseStatusCode = res.getStatus();
		final String msg = StringUtils.defaultString(errorMessage);
		if(msg.contains(EofException.class.getName())){
			return new EofException();
		}
		switch(httpResponseStatusCode){
			case HttpServletResponse.SC_BAD_REQUEST:
				return new TractionRuntimeException(msg, 3);
			case HttpServletResponse.SC_FORBIDDEN:
				return new ForbiddenException(msg);
			case HttpServletResponse.SC_NOT_FOUND:
				// A 404 from the file or WebDAV servlets becomes a file-not-found exception; every
				// other 404 becomes the generic not-found exception.
				if(isSlideOrFileServletRequest(req)){
					return new FileNotFoundException(msg);
				}else{
					return new GenericNotFoundMessageException(msg);
				}
			case HttpServletResponse.SC_NOT_MODIFIED:
				return new NotModifiedMessageException(msg); // (won't generate an error message to return to the user.)
			case HttpServletResponse.SC_METHOD_NOT_ALLOWED:
				// Only a message with this exact prefix is treated as an already-exists conflict;
				// any other 405 is a plain method-not-allowed.
				if(msg.startsWith("Method Not Allowed: Another object already exist at")){
					return new FileOrDirectoryAlreadyExistsException(msg);
				}else{
					return new MethodNotAllowedException(msg);
				}
			case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
				return new TractionRuntimeException(msg);
			case HttpServletResponse.SC_NOT_IMPLEMENTED:
				return new MethodNotImplementedException(msg);
			case HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE:
				return new RangeNotFoundMessageException(msg);
			case HttpServletResponse.SC_PRECONDITION_FAILED:
				return new PreConditionFailedMessageException(msg);
			case HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE:
				return new RequestTooLargeMessageException(msg);
			// Statuses not listed, such as 401 or 409, get the same generic exception as 500.
			default:
				return new TractionRuntimeException(msg);
		}
	}

	/**
	 * Only a TsiServletRequest exposes its servlet, so any other request, including null, gives
	 * false.
	 */
	private static final boolean isSlideOrFileServletRequest(final HttpServletRequest req){
		if(req instanceof TsiServletRequest){
			final Servlet s = ((TsiServletRequest)req).getServlet();
			if((s instanceof SlideServlet) || (s instanceof FileServlet)){
				return true;
			}
		}
		return false;
	}

	/**
	 * An exception that asks to be reported becomes ISSUE, which offers a feedback link; otherwise
	 * it is a user-facing MESSAGE.
	 */
	private static final Level getLevel(final HasResponseCode r){
		if(r.shouldBeReported()){
			return Level.ISSUE;
		}else{
			return Level.MESSAGE;
		}
	}
	
	private static final Level getLevel(final GwtTractionException g){
		if(g.showBugReportLink()){
			return Level.ISSUE;
		}else{
			return Level.MESSAGE;
		}
	}
	
	/**
	 * Only the throwable is required; req and dp may be null and are checked wherever they are
	 * used.
	 */
	private ProblemInfo_(final HttpServletRequest req, final DataParser dp, final Throwable error, final int httpResponseStatusCode, final String requestUrl, final String stackTrace, final String viewTypeOrHandler){
		if(error == null){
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
	
	@Override
	public final boolean equals(final Object other){
		if(other instanceof ProblemInfo_){
			final ProblemInfo_ otherProblem = ((ProblemInfo_)other);
			if(error.equals(otherProblem.error) && httpResponseStatusCode == otherProblem.httpResponseStatusCode){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	@Override
	public final int hashCode(){
		return Objects.hash(error, httpResponseStatusCode);
	}
	
	@Override
	public final String toString(){
		return error + " (HTTP " + httpResponseStatusCode + ")";
	}
	
	@Override
	public final void log(){
		switch(getLevel()){
			case IGNORE:
				// If the Debug.problems channel is enabled, we always log the exception for local debugging:
				debugProblemLog();
				break;
			case REQUEST_READ_FAILURE: // This is an expected error which we can't do much about. Log as info.
				Debug.logInfo(Debug.http, error, "There was an unexpected I/O error while reading this HTTP request (connection closed? [" + getServiceSourceInfo() + "])");
				break;
			case RESPONSE_WRITE_FAILURE: // This is an expected error which we can't do much about. Log as info.
				Debug.logInfo(Debug.http, error, "There was an unexpected I/O error while writing this HTTP response (connection closed? [" + getServiceSourceInfo() + "])");
				break;
			case MESSAGE:
				// When the problems channel is on, debugProblemLog has already printed the trace,
				// so no second warning or info entry is written.
				if(!debugProblemLog()){
					if(shouldLogMessageWarning()){
						Debug.logWarning(Debug.problems, error, "This friendly error was generated during this request [" + getServiceSourceInfo() + "]");
					}else{
						Debug.logInfo(Debug.problems, error, "The server couldn't find the requested resource [" + getServiceSourceInfo() + "]");
					}
				}
				break;
			default:
				Debug.logError(error, "A problem was encountered servicing this request which could represent a bug or other issue [" + getServiceSourceInfo() + "]");
		}
	}
	
	/**
	 * Not-found is always logged as info rather than as a warning; for example, a 403 MESSAGE is
	 * logged as a warning.
	 */
	private final boolean shouldLogMessageWarning(){
		if(httpResponseStatusCode == HttpServletResponse.SC_NOT_FOUND){
			return false;
		}
		// 405 responses from the file and WebDAV servlets are logged as info rather than as warnings.
		if(httpResponseStatusCode == HttpServletResponse.SC_METHOD_NOT_ALLOWED && isSlideOrFileServletRequest(req)){
			return false;
		}
		return true;
	}
	
	/**
	 * This method logs the current error/problem using the Debug.problems log channel if which is enabled. This is
	 * to be used for debugging purposes only. This will provide all the relevant information about the current ProblemInfo_,
	 * if enabled.
	 * 
	 * @return A boolean indicating whether or not the information was logged (if the Debug.problems channel is disabled,
	 * then this method returns false).
	 */
	private final boolean debugProblemLog(){
		if(Debug.problems.enabled()){
			Debug.problems.println(getServiceSourceInfo() + ": error in " + getViewOrHandlerSpecification() + " (level = " + getLevel() + ")");
			Debug.problems.printStackTrace(error);
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public final int getHttpResponseStatusCodeForErrorPage(){
		return httpResponseStatusCode;
	}
	
	@Override
	public final Throwable getCause(){
		return error;
	}
	
	@Override
	public final Throwable getRootCause(){
		final Throwable rootCause = ExceptionUtils.getRootCause(error);
		if(rootCause == null){ // Trying to avoid returning NULL from API where possible.
			return error;
		}else{
			return rootCause;
		}
	}
	
	/**
	 * Sets the feedback handler and passes the effective message, the packed multi-line stack
	 * trace and the failing request URL. A "client" parameter on the original request is carried
	 * over; with no request, the client is left unchanged.
	 */
	public final void modifyUrlForFeedbackHandler(final URLspec url){
		url.setHandler("feedback");
		url.setParam("errmsg", getEffectiveThrowableMessage());
		url.setParam("stack", PropertyPackerUtil.packMultiLineString(stackTrace));
		url.setParam("requrl", requestUrl);
		if(req != null){
			final String client = req.getParameter("client");
			if(client != null){
				url.setClient(client);
			}
		}
	}
	
	@Override
	public final String getViewOrHandlerSpecification(){
		return viewTypeOrHandler;
	}
	
	@Override
	public final String getRequestDataSerialization(){
		if(dp == null){
			return "[No request data information]";
		}else{
			return scrubHTMLComments(dp.toString());
		}
	}
	
	@Override
	public final String getErrorMessage(){
		final StringBuilder ret = new StringBuilder();
		if(showExceptionName()){
			ret.append(error.getClass().getName());
			ret.append(": ");
		}
		ret.append(getEffectiveThrowableMessage());
		return ret.toString();
	}
	
	@Override
	public final String getStackTrace(){
		return stackTrace;
	}
	
	/**
	 * Order matters. Any code in [0, 400) is IGNORE before the type checks run, so a 200 with an
	 * IOException is ignored, not treated as a write failure; -1 for read and write failures falls
	 * through to the type checks.
	 */
	@Override
	public final Level getLevel(){
		if(httpResponseStatusCode >= 0 && httpResponseStatusCode < 400){
			return Level.IGNORE;
		}else if(error instanceof ViewCompleteException || error instanceof ExternalAuthenticationServiceLogoutRequestException){
			return Level.IGNORE;
		}else if(error instanceof RequestReadFailureMessageException){
			return Level.REQUEST_READ_FAILURE;
		}else if(error instanceof ResponseWriteFailureMessageException || error instanceof IOException || error instanceof UncheckedIOException){
			return Level.RESPONSE_WRITE_FAILURE;
		}else if(error instanceof HasResponseCode){
			return getLevel(((HasResponseCode)error));
		}else if(error instanceof GwtTractionException){
			return getLevel(((GwtTractionException)error));
		}else{
			return Level.ISSUE;
		}
	}
	
	/**
	 * Only the three Traction exception types can hide the class name; any other throwable shows
	 * it. error is never null here, because the constructor rejects null.
	 */
	private final boolean showExceptionName(){
		return switch(error){
			case TractionException tractionException -> tractionException.showExceptionName();
			case TractionRuntimeException tractionRuntimeException -> tractionRuntimeException.showExceptionName();
			case GwtTractionException gwtTractionException -> gwtTractionException.showExceptionName();
			default -> true;
		};
	}
	
	@Override
	public final void modifyScopeForServerMessagePage(final Scope scope, final int responseCode, final int fqUrlMode){
		SimpleProperties.saveString(scope, "title", i18n.core("Error") + " (HTTP response code " + responseCode + ")");
		SimpleProperties.saveString(scope, "messageText", getErrorMessage());
		if(getLevel() == Level.ISSUE && responseCode != HttpServletResponse.SC_SERVICE_UNAVAILABLE){
			SimpleProperties.saveBoolean(scope, "suggestFeedback", true);
			final URLspec url = new URLspec();
			// The feedback link starts from the read-only form action, and fqUrlMode decides
			// whether it is fully qualified before the feedback parameters are added.
			url.setBase(TractionUrlGenerator.getReadOnlyFormAction());
			url.setFullyQualifyMode(fqUrlMode, true);
			modifyUrlForFeedbackHandler(url);
			SimpleProperties.saveString(scope, "feedbackUrl", url.toString());
			SimpleProperties.saveString(scope, "stackTrace", "\n" + getStackTrace() + "\n");
			SimpleProperties.saveString(scope, "dataParserSerialization", getRequestDataSerialization() + "\n\n");
		}else{
			SimpleProperties.saveBoolean(scope, "suggestFeedback", false);
		}
	}
	
	@Override
	public final boolean shouldGenerateErrorResponse(){
		return switch(getLevel()){
			case IGNORE, REQUEST_READ_FAILURE, RESPONSE_WRITE_FAILURE -> false;
			default -> true;
		};
	}
	
	@Override
	public final void onUnexpectedErrorReportFailure(final Throwable ex){
		// Both the original problem and the failure raised while reporting it are handed on, so
		// neither is lost.
		AbstractTractionHttpServlet.onUnexpectedErrorReportFailure(error, ex);
	}
	
	/**
	 * Builds the label used in log lines. Traction GWT services are named by servlet name, other
	 * servlets by getServletInfo(), and a non-Tsi request or a missing servlet gives "Unknown
	 * servlet".
	 */
	private final String getServiceSourceInfo(){
		if(req instanceof TsiServletRequest){
			final Servlet servlet = ((TsiServletRequest)req).getServlet();
			if(servlet == null){
				return "Unknown servlet";
			}
			if(servlet instanceof TractionServiceServlet){
				final String servletName = ((TractionServiceServlet)servlet).getServletName();
				return "Traction GWT service " + servletName;
			}
			return servlet.getServletInfo();
		}else{
			return "Unknown servlet";
		}
	}
	
	private final String getEffectiveThrowableMessage(){
		// Walks the cause chain until a non-blank message appears. For example, a wrapper with an
		// empty message around an IOException("Broken pipe") yields "Broken pipe". If every
		// message is blank, the localized fallback text is returned instead.
		Throwable cause = error;
		String msg = cause.getMessage();
		while(StringUtils.isBlank(msg)){
			cause = cause.getCause();
			if(cause == null){
				break;
			}else{
				msg = cause.getMessage(); // loop again to evaluate whether we have the desired message or not
			}
		}
		if(StringUtils.isBlank(msg)){
			return i18n.core("fallback_unexpected_error_message");
		}else{
			return msg;
		}
	}
	
}
