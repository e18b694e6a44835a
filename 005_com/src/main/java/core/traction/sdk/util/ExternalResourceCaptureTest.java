/*
 * Decides whether a URI may be fetched as an external resource, returning true only when it passes
 * every check in test in turn: scheme, host present, not localhost, not one of this server's own
 * hosts, port, and then either IP-address filtering or hostname qualification and filtering. Each
 * setting field is loaded from server or security admin configuration on first use unless it was
 * already set. createInstanceForTesting presets them all, while createInstance presets only a
 * memoized reader of the request's Host header. Most rejections log their reason through the debug
 * writer.
 */
package core.traction.sdk.util;

import com.google.common.base.Suppliers;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.util.HostAddressUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

import java.net.InetAddress;
import java.net.URI;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.admin.security.SecurityAdmin;

public final class ExternalResourceCaptureTest
implements
	Predicate<URI>
{
	private static enum SchemeType {
		NONE,
		HTTP, HTTPS,
		OTHER;
		/**
		 * Matching is case-insensitive, so "HTTPS" counts as HTTPS; a URI with no scheme gives
		 * NONE, and any other scheme, such as "ftp", gives OTHER.
		 */
		public static final SchemeType get(URI uri) {
			String scheme = uri.getScheme();
			if (scheme == null)
				return NONE;
			else if ("https".equalsIgnoreCase(scheme))
				return HTTPS;
			else if ("http".equalsIgnoreCase(scheme))
				return HTTP;
			else
				return OTHER;
		}
	}
	/**
	 * Presets every setting, so a test call needs no admin lookup as long as the arguments are
	 * non-null; a null argument still falls through to lazy loading later. The Host value is
	 * wrapped in a fixed supplier, and logging goes to Debug.edit.
	 */
	public static final ExternalResourceCaptureTest createInstanceForTesting(String hostRequestHeader, String serverBaseHost, Set<String> recognizedHosts, boolean insecureAllowed, boolean customPortsAllowed, HostAddressUtil.IPAddressOutgoingRequestFilterMode allowIPAddressesMode, Predicate<? super String> hostNameTest, Predicate<? super InetAddress> hostIPAddressTest) {
		ExternalResourceCaptureTest ret = new ExternalResourceCaptureTest(Debug.edit);
		ret.hostRequestHeader = Suppliers.ofInstance(hostRequestHeader);
		ret.serverBaseHost = serverBaseHost;
		ret.serverRecognizedHosts = recognizedHosts;
		ret.insecureAllowed = insecureAllowed;
		ret.customPortsAllowed = customPortsAllowed;
		ret.allowIPAddressesMode = allowIPAddressesMode;
		ret.hostNameAllowedTest = hostNameTest;
		ret.hostIPAddressAllowedTest = hostIPAddressTest;
		return ret;
	}
	public static final ExternalResourceCaptureTest createInstance(Context _context, NamedLogWriter debug) {
		Objects.requireNonNull(_context, "Context");
		ExternalResourceCaptureTest ret = new ExternalResourceCaptureTest(debug);
		// Memoizing reads the Host header from the context's request at most once, on first use,
		// and reuses it for later tests on this instance.
		ret.hostRequestHeader = Suppliers.memoize(() -> {return _context.getRequest().getHeader("Host");});
		return ret;
	}
	/*
		Custom toggles, generally applied only during testing.
	 */
	private Supplier<String> hostRequestHeader;
	private String serverBaseHost;
	private Set<String> serverRecognizedHosts;
	/**
	 * Boxed so that null can mean the value has not been loaded yet; see insecureAllowed() and
	 * customPortsAllowed().
	 */
	private Boolean insecureAllowed;
	private Boolean customPortsAllowed;
	private HostAddressUtil.IPAddressOutgoingRequestFilterMode allowIPAddressesMode;
	private Predicate<? super String> hostNameAllowedTest;
	private Predicate<? super InetAddress> hostIPAddressAllowedTest;
	
	private final NamedLogWriter debug;
	public ExternalResourceCaptureTest(NamedLogWriter debug) {
		// A null writer falls back to Debug.edit, so later println calls need no null check.
		this.debug = (debug == null) ? Debug.edit : debug;
	}
	public final boolean test(URI uri) {
		SchemeType scheme = SchemeType.get(uri);
		// Only HTTPS, and HTTP when insecure URIs are allowed, leave this switch; every other case
		// returns false here.
		switch(scheme) {
			case NONE:
				debug.println("Disallowing capture of ", uri, " - no scheme in this URI.");
				return false;
				
			case HTTP:
				if (!insecureAllowed()) {
					debug.println("Disallowing capture of ", uri, " - insecure (http:) URIs not allowed (by configuration).");
					return false;
				}
				else
					break;
					
			case HTTPS:
				break;
			case OTHER:
				debug.println("Disallowing capture of ", uri, " - illegal scheme.");
				return false;
		}
		
		// getHost can be null, for example for an opaque URI, and isBlank treats null as blank.
		String host = uri.getHost();
		if (StringUtils.isBlank(host)) {
			debug.println("Disallowing capture of ", uri, " - no host in this URI.");
			return false;
		}
		
		if (host.equalsIgnoreCase("localhost")) {
			debug.println("Disallowing capture of ", uri, " - localhost not allowed.");
			return false;
		}
		
		/*
			If it's the host request header, the server-base host or another host of this server, we always reject it.
		 */
		if (host.equalsIgnoreCase(stripPort(hostRequestHeader())) || host.equalsIgnoreCase(serverBaseHost()) || isRecognizedHostForThisServer(host)) {
			debug.println("Disallowing capture of ", uri, " - references to this server's host not allowed.");
			return false;
		}
		
		/*
			Check port. If it's not the default port for this URL, custom ports must be allowed.
		 */
		int port = UrlUtil.getDefaultHttpPort((scheme == SchemeType.HTTPS));
		// A port other than the scheme's default is rejected unless custom ports are allowed;
		// unlike the other rejections, this one writes no log line.
		if ((UrlUtil.getEffectivePort(uri) != port) && !customPortsAllowed()) {
			return false;
		}
		
		// If it's an address explicitly stated, send it off to the filter.
		HostAddressUtil.InetAddressParseResult result = HostAddressUtil.parseIPAddress(host);
		// For a literal address, the configured mode is checked first and reports refusal by
		// throwing MessageException, whose message is logged; only then does the IP predicate give
		// the final answer.
		if (result.wasAddress()) {
			HostAddressUtil.InetAddressWrapper wrapper = result.getParsed();
			try {
				wrapper.checkAllowedX(allowIPAddressesMode());
			}
			catch(MessageException ex) {
				debug.println("Disallowing capture of ", uri, " - " + ex.getMessage() + " ((by configuration).");
				return false;
			}
			
			if (hostIPAddressAllowedTest().test(wrapper.get())) {
				debug.println("Allowing capture of ", uri, " - host allowed (by configuration).");
				return true;
			}
			else {
				debug.println("Disallowing capture of ", uri, " - host not allowed (by configuration).");
				return false;
			}
		}
		else {
			/*
				Reject unqualified hostnames
			 */
			if (host.indexOf('.') == -1) {
				// A name with no dot, such as "intranet", is rejected before the test-host and
				// hostname-filter checks.
				debug.println("Disallowing capture of ", uri, " - unqualified hosts not allowed.");
				return false;
			}
			
			if (HostAddressUtil.isForTesting(host)) {
				debug.println("Disallowing capture of ", uri, " - test hosts not allowed.");
				return false;
			}
			
			else if (hostNameAllowedTest().test(host)) {
				debug.println("Allowing capture of ", uri, " - host allowed (by configuration).");
				return true;
			}
			else {
				debug.println("Disallowing capture of ", uri, " - host not allowed (by configuration).");
				return false;
			}
		}
	}
	/**
	 * Loaded from server data on first call; if that lookup itself yields null, it is repeated on
	 * every call.
	 */
	private String serverBaseHost() {
		if (serverBaseHost == null)
			serverBaseHost = ServerAdmin.getServerDataInterpreter().getServerBaseHost();
		
		return serverBaseHost;
	}
	private String hostRequestHeader() {
		return hostRequestHeader.get();
	}
	/**
	 * Drops a trailing port while keeping IPv6 brackets: "example.com:8080" gives "example.com"
	 * and "[::1]:443" gives "[::1]". "[::1]" stays unchanged because its last colon comes before
	 * the closing bracket.
	 */
	private static String stripPort(String hostHeader) {
		if (hostHeader == null) {
			return null;
		}
		int colon = hostHeader.lastIndexOf(':');
		return colon > hostHeader.lastIndexOf(']') ? hostHeader.substring(0, colon) : hostHeader;
	}
	/**
	 * Scans the set with a case-insensitive comparison, because Set.contains would miss a
	 * difference in case.
	 */
	private final boolean isRecognizedHostForThisServer(String host) {
		for (String serverRecognizedHost : serverRecognizedHosts()) {
			if (StringUtils.equalsIgnoreCase(host, serverRecognizedHost))
				return true;
		}
		return false;
	}
	/**
	 * The loaded Boolean is cached in the field and then auto-unboxed on return.
	 */
	private final boolean insecureAllowed() {
		if (insecureAllowed == null) {
			insecureAllowed = ServerAdmin.getServerDataInterpreter().getAutoCaptureInsecureAllowed();
		}
		return insecureAllowed;
	}
	private final boolean customPortsAllowed() {
		if (customPortsAllowed == null) {
			customPortsAllowed = ServerAdmin.getServerDataInterpreter().getAutoCaptureCustomPortsAllowed();
		}
		return customPortsAllowed;
	}
	
	private Set<String> serverRecognizedHosts() {
		if (serverRecognizedHosts == null)
			serverRecognizedHosts = SecurityAdmin.getSecurityInfo().getRecognizedHostsForThisServer();
		return serverRecognizedHosts;
	}
	
	private HostAddressUtil.IPAddressOutgoingRequestFilterMode allowIPAddressesMode() {
		if (allowIPAddressesMode == null)
			allowIPAddressesMode = ServerAdmin.getServerDataInterpreter().getAutoCaptureIPAddressAllowedMode();
		return allowIPAddressesMode;
	}
	private Predicate<? super String> hostNameAllowedTest() {
		if (hostNameAllowedTest == null)
			hostNameAllowedTest = ServerAdmin.getServerDataInterpreter().getAutoCaptureHostNameFilter();
		
		return hostNameAllowedTest;
	}
	private Predicate<? super InetAddress> hostIPAddressAllowedTest() {
		if (hostIPAddressAllowedTest == null)
			hostIPAddressAllowedTest = ServerAdmin.getServerDataInterpreter().getAutoCaptureHostIPAddressFiliter();
		
		return hostIPAddressAllowedTest;
	}
}
