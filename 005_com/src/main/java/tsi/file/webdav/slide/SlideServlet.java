/*
 * Serves WebDAV requests through the Slide WebdavServlet, registers each one with the shutdown
 * operations tracker and, when webdav debugging is on, writes one log line per request. service
 * registers the request, then service_ wraps request and response in logging facades, gathers
 * request details, runs the mode check in checkRequestX and dispatches to the superclass, reading
 * the final status afterwards for the log. logLine fills LOG_FORMAT through repeated
 * logLineReplace calls. Any failure inside service_ is logged and handed to
 * RequestHandlingUtil.handleError rather than propagated.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.server.RequestHandlingUtil;

import java.io.IOException;
import java.security.Principal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.slide.webdav.WebdavServlet;
import org.apache.slide.webdav.logger.XHttpServletRequestFacade;
import org.apache.slide.webdav.logger.XHttpServletResponseFacade;
import org.apache.util.WebdavStatus;

import tsi.http.TemporarilyUnavailableException;

/**
 * The WebDAV servlet. Wraps each request for logging and, depending on
 * its mode, may refuse requests while the server is busy.
 */
public class SlideServlet extends WebdavServlet
{
	
	private static final long serialVersionUID = 4290469380006482439L;

	private static final String DATE_TIME_PATTERN = "dd-MMM-yyyy HH:mm:ss";

	private volatile Mode mode;
	/**
	 * SimpleDateFormat is not thread-safe, so service_ formats under a lock on this instance.
	 */
	private volatile DateFormat df;

	public enum Mode
	{
		NORMAL,
		MIGRATION_TO_SLIDE,
		INDICES_REBUILD
	}
	
	/**
	 * Placeholders must appear in the same order that logLine replaces them, since each search
	 * starts after the previous insert; codes absent here, such as %t or %A, leave the text
	 * unchanged. A request might log as: w1, alice, GET, 200 "OK", 12 ms, /dav/a.txt
	 */
	private static final String LOG_FORMAT = "%T, %P, %m, %s \"%l\", %i, %u";
	
	private static final void logLine(long elapsed, int status, 
		String thread, String method, String datetime, String uri, String path, String contentlength,
		String principal, String message, String detail, String useragent)
	{
		StringBuilder b = new StringBuilder(LOG_FORMAT);

		int i = 0;
		// Each call searches from where the previous insert ended, so inserted values are never
		// rescanned. Example: with thread "w1", %T at 0 becomes w1 and i is 2; %t is absent so i
		// stays 2; %P is then found at 4.
		i = logLineReplace(i, "%T", thread, b);
		i = logLineReplace(i, "%t", datetime, b);
		i = logLineReplace(i, "%P", principal, b);
		i = logLineReplace(i, "%m", method, b);
		i = logLineReplace(i, "%s", String.valueOf(status), b);
		i = logLineReplace(i, "%l", message, b);
		i = logLineReplace(i, "%L", detail, b);
		i = logLineReplace(i, "%i", String.valueOf(elapsed)+" ms", b);
		i = logLineReplace(i, "%p", path, b);
		i = logLineReplace(i, "%u", uri, b);
		i = logLineReplace(i, "%x", contentlength, b);
		i = logLineReplace(i, "%A", useragent, b);
		Debug.webdav.println(b);
	}

	/**
	 * Replaces the given parameter for the given string with the given value.
	 * Uses a hyphen whenever the given value is <code>null</code>.
	 * Searches from the given index and returns the index just after the inserted value,
	 * or the given index if the parameter is absent.
	 */
	private static final int logLineReplace(int i, String param, String value, StringBuilder b)
	{
		if (value == null) { value = "-"; }
		int j = b.indexOf(param, i);
		if (j >= 0)
		{ b.replace(j, j+param.length(), value); return j + value.length(); }
		return i;
	}

	
	/**
	 * Construct a 'normal' SlideServlet. Equivalent to
	 * calling SlideServlet(Mode.NORMAL).
	 *
	 */
	public SlideServlet()
	{ this(Mode.NORMAL); }
	
	/**
	 * Construct a new SlideServlet in the given mode.
	 *
	 */
	public SlideServlet(Mode mode)
	{
		this.mode = mode;
		df = new SimpleDateFormat(DATE_TIME_PATTERN);
	}
	
	public String getServletInfo()
	{
		return "Acme TeamPage WebDAV Servlet (c) Acme Corp.";
	}
	
	public final Mode getMode()
	{ return mode; }	
	
	protected final void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// TRACE reaches the superclass only when the server settings allow it; otherwise the
		// client gets 405.
		if (ServerConfiguration.getInstance().getServer().getSettings().httpTraceMethodAllowed())
		{ super.doTrace(req, resp); }
		else
		{ resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED); }
	}
	
	public final void service(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// A refused start rejects the request with the shutdown message before any work; because
		// the try begins after this check, notifyEnd runs only after a successful notifyStart.
		if (!Engine.shutdown.getOperationsTracker().webdav().notifyStart())
		{ throw new TractionRuntimeException(i18n.core("server_shutting_down_message"), 3); }
		
		try
		{ service_(request, response); }
		finally
		{ Engine.shutdown.getOperationsTracker().webdav().notifyEnd(); }
	}
	
	private final void service_(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			XHttpServletRequestFacade wrappedRequest = new XHttpServletRequestFacade(request);
			XHttpServletResponseFacade wrappedResponse = new XHttpServletResponseFacade(response);
			// Set on the raw response before dispatch so every reply is marked as already expired.
			response.setHeader("Expires", "-1");
			
			// Timing starts before the mode check and superclass dispatch, so the logged elapsed
			// time covers both.
			long start = System.currentTimeMillis();

			String thread = Thread.currentThread().getName();
			
			String useragent = wrappedRequest.getHeader("User-Agent");
			if (useragent == null) { useragent = "<user-agent-unknown>"; }
			
			String datetime;
			synchronized (df) { datetime = df.format(new Date()); }
			
			String method = wrappedRequest.getMethod();

			String uri = wrappedRequest.getRequestURI();
	    	String path = wrappedRequest.getServletPath();
	    	if ("".equals(path)) { path = "/"; }
	    	
	    	Principal p = wrappedRequest.getUserPrincipal();
	    	// Anonymous requests log an empty principal rather than the hyphen used for null
	    	// values.
	    	String principal = (p != null) ? p.getName() : "";
	    	
	    	String contentlength = wrappedRequest.getHeader("Content-Length");
	    	if (contentlength == null) { contentlength = "-"; }
	    	
	    	// Runs before dispatch so a refused request never reaches the superclass; its
	    	// exception lands in the catch below.
	    	checkRequestX(p);
	    	
	    	super.service(wrappedRequest, wrappedResponse);

	    	// Read from the response facade after the superclass has set it; the handler's own
	    	// status text is preferred over the standard text for this code unless it is blank.
	    	int status = wrappedResponse.getStatus();
	    	
	    	String message = WebdavStatus.getStatusText(status);
	    	
	    	String detail = wrappedResponse.getStatusText();
	    	if (StringUtils.isBlank(detail)) { detail = message; }
	    	
			if (Debug.webdav.enabled())
			{
				long end = System.currentTimeMillis();
				logLine(end-start, status, thread, method, datetime, uri, path, 
					contentlength, principal, message, detail, useragent);
			}
		}
		catch (Throwable e)
		{
			// Catching Throwable keeps every failure inside service; handleError writes the error
			// reply using the unwrapped request and response.
			Debug.webdav.printStackTrace(e);
			RequestHandlingUtil.handleError(request, response, e);
		}
	}

	private final void checkRequestX(Principal forPrincipal)
	{
		// Only INDICES_REBUILD restricts access; NORMAL and MIGRATION_TO_SLIDE let every principal
		// through.
		switch (mode)
		{
			// while indices are rebuilt, only the principal "-126" is served
			case INDICES_REBUILD:
				// A null principal is refused as well, since an anonymous request cannot match the
				// allowed name.
				if (forPrincipal == null || !String.valueOf(-126).equals(forPrincipal.getName()))
				{ throw new TemporarilyUnavailableException(this); } 
				break;

			default: break;
		}
	}
	
}
