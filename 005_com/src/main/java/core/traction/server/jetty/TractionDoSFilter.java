/*
 * Runs Jetty's DoSFilter as one shared, serializable instance whose limits come from server
 * properties prefixed "jetty_dos". init hands Jetty a config built from those settings, and
 * updateConfiguration later pushes the current values into the same instance through Jetty's
 * setters. On each request the "jetty_dos_enabled" property is read, defaulting to off. When the
 * filter is off, when a recursive request context is present, or when the request arrived on a
 * WebDAV port, the request goes straight down the chain and skips rate limiting.
 */
package core.traction.server.jetty;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.ServerDataInterpreter;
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

public final class TractionDoSFilter extends DoSFilter implements Serializable {

    private static final long serialVersionUID = 7686786064120888520L;

    /**
     * These are the same keys applySettings reads. "jetty_dos_enabled" is not listed because
     * isEnabled reads it on each request instead.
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

    /**
     * Eagerly created instance shared by getInstance, updateConfiguration and readResolve.
     */
    private static final TractionDoSFilter instance = new TractionDoSFilter();

    public static final TractionDoSFilter getInstance()
    {
        return instance;
    }

    public static final void updateConfiguration()
    {
        instance.applySettings(FilterConfigFromSettings.serverSettings());
    }

    /**
     * Replaces any deserialized copy with the shared instance, so a round trip through
     * serialization yields the object that updateConfiguration configures.
     */
    public Object readResolve() throws ObjectStreamException
    {
        return instance;
    }

    /**
     * Jetty's init receives a config derived from the container's config and the "jetty_dos"
     * server settings, not the raw container config.
     */
    public final void init(FilterConfig filterConfig) throws ServletException
    {
        super.init(FilterConfigFromSettings.fromServerSettings(filterConfig, "jetty_dos"));
    }
    
    /**
     * Synchronized so two concurrent updateConfiguration calls cannot interleave their setter
     * calls and leave a mix of old and new limits. Each absent property falls back to its default:
     * for example, a missing "jetty_dos_maxRequestsPerSec" gives 25 requests per second, and a
     * missing "jetty_dos_maxRequestMs" gives 1800000 ms, which is 30 minutes.
     */
    private final synchronized void applySettings(GetProperty properties)
    {
        setMaxRequestsPerSec(SimpleProperties.loadInt(properties, "jetty_dos_maxRequestsPerSec", 25));
        setDelayMs(SimpleProperties.loadLong(properties, "jetty_dos_delayMs", 0));
        setMaxWaitMs(SimpleProperties.loadLong(properties, "jetty_dos_maxWaitMs", 50));
        setThrottledRequests(SimpleProperties.loadInt(properties, "jetty_dos_throttledRequests", 5));
        setThrottleMs(SimpleProperties.loadLong(properties, "jetty_dos_throttleMs", 30000));
        setMaxRequestMs(SimpleProperties.loadLong(properties, "jetty_dos_maxRequestMs", 1800000));
        setMaxIdleTrackerMs(SimpleProperties.loadLong(properties, "jetty_dos_maxIdleTrackerMs", 30000));
        setInsertHeaders(SimpleProperties.loadBoolean(properties, "jetty_dos_insertHeaders", true));
        setTrackSessions(SimpleProperties.loadBoolean(properties, "jetty_dos_trackSessions", true));
        setRemotePort(SimpleProperties.loadBoolean(properties, "jetty_dos_remotePort", false));
        setWhitelist(SimpleProperties.loadString(properties, "jetty_dos_ipWhitelist", ""));
    }

    /**
     * Returning null means no request is tracked by user ID, so Jetty's DoSFilter tracks by
     * session (when session tracking is on) or by remote address.
     */
    protected final String extractUserId(final ServletRequest request)
    {
        return null;
    }

    /**
     * isEnabled is evaluated per request, so changing "jetty_dos_enabled" takes effect without
     * re-initializing. Bypassed requests never reach super.doFilter, so they are neither counted
     * nor delayed.
     */
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        if(!isEnabled() || isDefinitelyAllowedOverride(request))
            chain.doFilter(request, response);
        else
            super.doFilter(request, response, chain);
    }

    /**
     * A request that is not HTTP is never exempt. The recursive-context check runs before the port
     * check, and each outcome is logged to Debug.http.
     */
    private final boolean isDefinitelyAllowedOverride(final ServletRequest mightBeAnHTTPRequest)
    {
        if(mightBeAnHTTPRequest instanceof HttpServletRequest)
        {
            final HttpServletRequest httpRequest = (HttpServletRequest)mightBeAnHTTPRequest;
            {
                if(RecursiveRequestContext.get(httpRequest) != null)
                {
                    Debug.http.println("TractionDoSFilter.isDefinitelyAllowedOverride: true for recursive request.");
                    return true;
                }
                else if(ServerPort.isWebdavPortNumber(httpRequest.getLocalPort()))
                {
                    Debug.http.println("TractionDoSFilter.isDefinitelyAllowedOverride: true for internal WebDAV request.");
                    return true;
                }
                else
                {
                    Debug.http.println("TractionDoSFilter.isDefinitelyAllowedOverride: false for request.");
                    return false;
                }
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Reads the properties with defaults on every call; if the property is absent, the filter is
     * disabled.
     */
    public final boolean isEnabled()
    {
        final ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        final GetProperty properties = serverData.getPropertiesWithDefaults();
        return SimpleProperties.loadBoolean(properties, "jetty_dos_enabled", false);
    }
}
