/*
 * Holds the static checks a servlet runs around a request, and the routing of its errors.
 * Parameters are read through the request's DataParser when one is attached. Requests are rejected
 * while the engine shuts down, except request tasks, and a 304 is sent when the journal holds
 * nothing newer than the client's copy. A urloverride parameter causes an internal redirect.
 * Errors pass through ProblemInfo_, so each one is logged before an error page is considered.
 */
package core.traction.server;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.ProblemInfo;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.http.DataParser;
import tsi.http.RequestHeaderUtil;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * Includes generic request handling utilities.
 */
public final class RequestHandlingUtil
{
	/**
	 * Shared by every thread, and incremented on each request rejected during shutdown; from the
	 * fifth rejection on, the message gains a force-kill link.
	 */
	private static final AtomicInteger numtries = new AtomicInteger(0);

	/**
	 * Uses the attached DataParser when present, even if it has no value for the name; the servlet
	 * parameter is read only when there is no parser.
	 */
	private static final String getParameter(final HttpServletRequest req, final String parameterName)
	{
		if (req instanceof TsiServletRequest)
		{
			final DataParser dp = ((TsiServletRequest) req).getDataParser();
			if (dp != null)
			{
				return dp.getValue(parameterName);
			}
		}
		return req.getParameter(parameterName);
	}

	/**
	 * Other request types get the form action followed by "?", so that appending "&forcekill=true"
	 * still gives a query string.
	 */
	private static final String getCurrentUrl(final HttpServletRequest req)
	{
		if (req instanceof TsiServletRequest)
		{
			return ((TsiServletRequest) req).getUrlspec().toString(false);
		}
		else
		{
			return TractionUrlGenerator.getReadOnlyFormAction() + "?";
		}
	}

	public static final boolean allowRequestDuringShutdown(final HttpServletRequest req)
	{
		/**
		 * Let requesttask requests continue to operate during shutdown
		 */
		if ("requesttask".equals(getParameter(req, "type")))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * If a parameter called urloverride exists, sends an internal redirect to
	 * it and returns true; otherwise returns false.
	 */
	public static final boolean handleUrlOverride(final HttpServletRequest req, final TsiServletResponse res)
			throws IOException
	{
		String urlOverride = getParameter(req, "urloverride");
		if (StringUtils.isBlank(urlOverride))
		{
			return false;
		}

		/**
		 * Strip the scheme and host part so that only the path is used.
		 */
		try
		{
			final int slashes = urlOverride.indexOf("//");
			if (slashes != -1)
			{
				final int path = urlOverride.indexOf('/', slashes + 2);
				urlOverride = path != -1 ? urlOverride.substring(path) : "/";
			}
		}
		catch (final RuntimeException e)
		{
			// On failure the override keeps its current value, and the redirect below still goes
			// ahead.
			Debug.logWarning(e, "Unexpected problem making a relative URL from URL override URL: " + urlOverride);
		}
		res.sendInternalRedirect(urlOverride);
		return true;

	}

	public static final void checkServerShutdownX(final HttpServletRequest req) throws TractionRuntimeException
	{
		if (allowRequestDuringShutdown(req))
		{
			return;
		}
		if (Engine.shutdown.inShutdown())
		{
			/**
			 * A forcekill parameter forces an immediate shutdown.
			 */
			final String forceKill = getParameter(req, "forcekill");
			// Only the presence of the parameter counts, so any value triggers it, and the request
			// is still rejected below.
			if (forceKill != null)
			{
				Engine.shutdown.forceImmediateShutdown();
			}
			String shutdownMsg = i18n.core("server_currently_shutting_down_message");
			/**
			 * After the first few tries, add a link that forces an immediate
			 * shutdown.
			 */
			if (numtries.getAndIncrement() > 3)
			{
				// getAndIncrement returns the previous count, so the first four rejections (counts
				// 0 to 3) get no link and every later one does.
				shutdownMsg = shutdownMsg + "<br><center>(<a href=\"" + getCurrentUrl(req) + "&forcekill=true\">"
						+ i18n.core("force_immediate_shutdown_link") + "</a>)</center>";
			}
			throw new TractionRuntimeException(shutdownMsg, 3);
		}
	}

	public static final void checkServerInitErrorX(final HttpServletResponse res) throws TractionRuntimeException
	{
		// Throws the HTML message when the server failed to initialize.
		ServerAdmin.checkSuccessfulInitializationX();
	}

	public static void shutdownStream(final HttpServletResponse res)
	{
		// Intentionally does nothing.
	}

	public static void shutdownStream(final OutputStream out)
	{
		// Intentionally does nothing.
	}

	public static final boolean cachedResponseIsSafe(final HttpServletRequest req, final HttpServletResponse res,
			final String contentType) throws IOException
	{
		// The date of the newest journal entry serves as the last-modified time for the whole
		// response. When the If-Modified-Since check reports failure against it, the response is
		// set to 304 with that header and true is returned; otherwise the status is 200 and false
		// is returned.
		final long lastModTime = Engine.journal.getLastEntryDate().getTime();
		if (RequestHeaderUtil.getIfModifiedSinceCondition(req, lastModTime).failed())
		{
			res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			res.setContentType(contentType);
			res.setDateHeader("Last-modified", lastModTime);
			return true;
		}
		else
		{
			res.setStatus(HttpServletResponse.SC_OK);
			return false;
		}
	}

	public static final boolean handleError(final HttpServletRequest req, final HttpServletResponse res,
			final Throwable e)
	{
		// Both overloads go through handleProblemInfo, so the problem is always logged before an
		// error page is considered.
		return handleProblemInfo(req, res, ProblemInfo_.forError(req, e));
	}

	public static final boolean handleError(final HttpServletRequest req, final HttpServletResponse res,
			final String errorMessage)
	{
		// The exception type is taken from the status already set on res, so the status must be
		// set before this call.
		return handleProblemInfo(req, res, ProblemInfo_.forErrorMessageAndResponseStatusCode(req, res, errorMessage));
	}

	/**
	 * Logs the problem and sends a standard error page if necessary and
	 * supported.
	 */
	public static final boolean handleProblemInfo(final HttpServletRequest req, final HttpServletResponse res,
			final ProblemInfo problem)
	{
		// Logging happens first, so the problem is recorded before the page is sent; the result is
		// whatever the servlet base class returns from sending the page.
		problem.log();
		return AbstractTractionHttpServlet.sendStandardErrorPageIfNecessaryAndSupported(req, res, problem);
	}
}
