/*
 * Rate-limits incoming HTTP requests with Jetty's DoSFilter, taking its limits from the server
 * settings instead of only the servlet filter config. One shared instance exists: getInstance
 * hands it out, readResolve swaps any deserialized copy back to it, and updateConfiguration pushes
 * the current "jetty_dos" namespace values into it through the base class setters. Each request
 * first checks the jetty_dos_enabled property, then exempts recursive requests and those arriving
 * on the WebDAV port. Only the remaining requests reach the base class throttling.
 */
package core.traction.server.jetty;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.server.RecursiveRequestContext;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlets.DoSFilter;

import tsi.admin.ServerAdmin;
import tsi.admin.security.ServerPort;

/**
 * An extension of the default DoSFilter that reads its settings from the
 * server settings. It's a singleton.
 */
public final class TractionDoSFilter extends DoSFilter implements Serializable {
	private static final long serialVersionUID = 7686786064120888520L;

	/**
	 * Each entry is the "jetty_dos" prefix joined to one key that applySettings reads;
	 * jetty_dos_enabled is read separately by isEnabled and is not listed here.
	 */
	public static final String[] PROPERTY_NAMES = {
		"jetty_dos_maxRequestsPerSec",
		"jetty_dos_delayMs",
		"jetty_dos_maxWaitMs",
		"jetty_dos_throttledRequests",
		"jetty_dos_throttleMs",
		"jetty_dos_maxRequestMs",
		"jetty_dos_maxIdleTrackerMs",
		"jetty_dos_insertHeaders",
		"jetty_dos_trackSessions",
		"jetty_dos_remotePort",
		"jetty_dos_ipWhitelist"
	};

	public final static TractionDoSFilter getInstance() {
		return instance;
	}

	public final static void updateConfiguration() {
		instance.applySettings(FilterConfigFromSettings.serverSettings());
	}


	private final static TractionDoSFilter instance = new TractionDoSFilter();

	/**
	 * Deserialization would otherwise produce a second filter with its own state; returning the
	 * static instance keeps the singleton.
	 */
	public final Object readResolve() throws ObjectStreamException {
		return instance;
	}


	private static final String SERVER_PROP_NS_JETTY_DOS = "jetty_dos";

	@Override
	public final void init(FilterConfig config) throws ServletException {
		super.init(FilterConfigFromSettings.fromServerSettings(config,
			SERVER_PROP_NS_JETTY_DOS));
	}

	/**
	 * Synchronized so two concurrent updateConfiguration calls cannot interleave their setter
	 * sequences. Missing keys fall back to the defaults given here, for example throttleMs 30 *
	 * 1000 = 30000 ms and maxRequestMs 30 * 60 * 1000 = 1800000 ms, which is 30 minutes.
	 */
	private final synchronized void applySettings(GetProperty config) {
		config = config.getNamespace(SERVER_PROP_NS_JETTY_DOS);
		setMaxRequestsPerSec(SimpleProperties.loadInt(config,
			"maxRequestsPerSec", 25));
		setDelayMs(SimpleProperties.loadLong(config,
				"delayMs", 0));
		setMaxWaitMs(SimpleProperties.loadLong(config,
				"maxWaitMs", 50));
		setThrottledRequests(SimpleProperties.loadInt(config,
				"throttledRequests", 5));
		setThrottleMs(SimpleProperties.loadLong(config,
				"throttleMs", 30 * 1000));
		setMaxRequestMs(SimpleProperties.loadLong(config,
				"maxRequestMs", 30 * 60 * 1000));
		setMaxIdleTrackerMs(SimpleProperties.loadLong(config,
				"maxIdleTrackerMs", 30 * 1000));
		setInsertHeaders(SimpleProperties.loadBoolean(config,
				"insertHeaders", true));
		setTrackSessions(SimpleProperties.loadBoolean(config,
				"trackSessions", true));
		setRemotePort(SimpleProperties.loadBoolean(config,
				"remotePort", false));
		setWhitelist(SimpleProperties.loadString(config,
				"ipWhitelist", ""));
	}

	/**
	 * Returning null gives the base class no user key, so it tracks requests by session or remote
	 * address instead.
	 */
	@Override
	protected final String extractUserId(ServletRequest request) {
		//User IDs are not tracked.
		return null;
	}

	@Override
	protected void doFilter(HttpServletRequest request,
			HttpServletResponse response,
			FilterChain filterChain)
	throws IOException, ServletException {
		// isEnabled reads the property on every request, so switching the filter off or on takes
		// effect without re-running init. Disabled or exempt requests bypass the base class
		// tracking entirely.
		if (!isEnabled() || isDefinitelyAllowedOverride(request)) {
			filterChain.doFilter(request, response);
		} else {
			super.doFilter(request, response, filterChain);
		}
	}

	private final boolean isDefinitelyAllowedOverride(ServletRequest request) {
		//This method allows overriding. If true is returned, we
		//won't perform the DoS check for this request.

		if (request instanceof HttpServletRequest) {
			HttpServletRequest http = (HttpServletRequest) request;

			if (RecursiveRequestContext.get(http) != null) {
				Debug.http.println("TractionDoSFilter.isDefinitelyAllowedOverride: true for recursive request.");
				return true;
			}

			if (ServerPort.isWebdavPortNumber(http.getLocalPort())) {
				Debug.http.println("TractionDoSFilter.isDefinitelyAllowedOverride: true for internal WebDAV request.");
				return true;
			}

			Debug.http.println("TractionDoSFilter.isDefinitelyAllowedOverride: false for request.");
		}
		return false;
	}

	public final boolean isEnabled() {
		return SimpleProperties.loadBoolean(
			ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
			"jetty_dos_enabled", false);
	}
}
