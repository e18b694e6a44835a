/*
 * Decides whether a URI may be fetched as an external resource by running a fixed series of
 * rejection checks and then a configured allow filter. test() rejects missing or non-http(s)
 * schemes, http when insecure access is off, blank or localhost hosts, any name of this server,
 * and non-default ports unless these are allowed. It then sends IP-literal hosts through the
 * address-mode check and the IP filter, and other hosts through the dotted-name, test-host and
 * host-name checks. Each setting field stays null until its accessor first reads it from
 * configuration, so the factory used decides which values are preset and which are loaded lazily.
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
import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.admin.security.SecurityAdmin;

public final class ExternalResourceCaptureTest implements Predicate<URI> {

	private final NamedLogWriter debug;
	private Supplier<String> hostRequestHeader;
	private String serverBaseHost;
	private Set<String> serverRecognizedHosts;
	/**
	 * Boxed so that null means not yet loaded; insecureAllowed() and customPortsAllowed() fill
	 * these fields on first use.
	 */
	private Boolean insecureAllowed;
	private Boolean customPortsAllowed;
	private HostAddressUtil.IPAddressOutgoingRequestFilterMode allowIPAddressesMode;
	private Predicate<? super String> hostNameAllowedTest;
	private Predicate<? super InetAddress> hostIPAddressAllowedTest;

	private enum SchemeType {
		NONE, HTTP, HTTPS, OTHER;
		public static final SchemeType get(final URI uri) {
			final String scheme = uri.getScheme();
			if (scheme == null)
				return NONE;
			if ("https".equalsIgnoreCase(scheme))
				return HTTPS;
			if ("http".equalsIgnoreCase(scheme))
				return HTTP;
			return OTHER;
		}
	}

	/**
	 * Presets every setting, so test() never reads server or security configuration; the Host
	 * header is a fixed value rather than one read from a request, and logging goes to Debug.edit.
	 */
	public static final ExternalResourceCaptureTest createInstanceForTesting(final String hostRequestHeader,
			final String serverBaseHost, final Set<String> serverRecognizedHosts, final boolean insecureAllowed,
			final boolean customPortsAllowed,
			final HostAddressUtil.IPAddressOutgoingRequestFilterMode allowIPAddressesMode,
			final Predicate<? super String> hostNameAllowedTest,
			final Predicate<? super InetAddress> hostIPAddressAllowedTest) {
		final ExternalResourceCaptureTest ret = new ExternalResourceCaptureTest(Debug.edit);
		ret.hostRequestHeader = Suppliers.ofInstance(hostRequestHeader);
		ret.serverBaseHost = serverBaseHost;
		ret.serverRecognizedHosts = serverRecognizedHosts;
		ret.insecureAllowed = Boolean.valueOf(insecureAllowed);
		ret.customPortsAllowed = Boolean.valueOf(customPortsAllowed);
		ret.allowIPAddressesMode = allowIPAddressesMode;
		ret.hostNameAllowedTest = hostNameAllowedTest;
		ret.hostIPAddressAllowedTest = hostIPAddressAllowedTest;
		return ret;
	}

	public static final ExternalResourceCaptureTest createInstance(final Context context, final NamedLogWriter debug) {
		Objects.requireNonNull(context, "Context");
		final ExternalResourceCaptureTest test = new ExternalResourceCaptureTest(debug);
		// Memoized so the request header is read at most once, on the first test() that reaches
		// the own-host check, not at construction.
		test.hostRequestHeader = Suppliers.memoize(() -> context.getRequest().getHeader("Host"));
		return test;
	}

	public ExternalResourceCaptureTest(final NamedLogWriter debug) {
		// A null writer falls back to Debug.edit, so debug is never null.
		this.debug = debug == null ? Debug.edit : debug;
	}

	@Override
	public final boolean test(final URI uri) {
		final SchemeType scheme = SchemeType.get(uri);

		switch (scheme) {
			case NONE:
				debug.println("Disallowing capture of ", uri, " - no scheme in this URI.");
				return false;

			case HTTP:
				if (!insecureAllowed()) {
					debug.println("Disallowing capture of ", uri,
							" - insecure (http:) URIs not allowed (by configuration).");
					return false;
				}
				break;

			case OTHER:
				debug.println("Disallowing capture of ", uri, " - illegal scheme.");
				return false;

			// HTTPS passes on to the host checks with no extra condition.
			default:
				// ok
		}

		final String host = uri.getHost();
		if (StringUtils.isBlank(host)) {
			debug.println("Disallowing capture of ", uri, " - no host in this URI.");
			return false;
		}
		if (host.equalsIgnoreCase("localhost")) {
			debug.println("Disallowing capture of ", uri, " - localhost not allowed.");
			return false;
		}
		// The Host header may carry a port, so that port is stripped first; every comparison
		// ignores case, e.g. host "Example.com" matches header "example.com:8080".
		if (host.equalsIgnoreCase(stripPort(hostRequestHeader())) || host.equalsIgnoreCase(serverBaseHost())
				|| isRecognizedHostForThisServer(host)) {
			debug.println("Disallowing capture of ", uri, " - references to this server's host not allowed.");
			return false;
		}

		// Any explicit port other than the scheme's default, as UrlUtil reports it, is rejected
		// unless custom ports are allowed by configuration.
		final int defaultPort = UrlUtil.getDefaultHttpPort(scheme == SchemeType.HTTPS);
		if (UrlUtil.getEffectivePort(uri) != defaultPort && !customPortsAllowed()) {
			return false;
		}

		final HostAddressUtil.InetAddressParseResult result = HostAddressUtil.parseIPAddress(host);
		// Literal addresses skip the name checks and are judged first by the configured address
		// mode, which signals a refusal by throwing MessageException, and then by the IP filter.
		if (result.wasAddress()) {
			final HostAddressUtil.InetAddressWrapper wrapper = result.getParsed();
			try {
				wrapper.checkAllowedX(allowIPAddressesMode());
			} catch (final MessageException e) {
				debug.println("Disallowing capture of ", uri, " - " + e.getMessage() + " ((by configuration).");
				return false;
			}
			if (hostIPAddressAllowedTest().test(wrapper.get())) {
				debug.println("Allowing capture of ", uri, " - host allowed (by configuration).");
				return true;
			} else {
				debug.println("Disallowing capture of ", uri, " - host not allowed (by configuration).");
				return false;
			}

		} else {
			// A name with no dot, e.g. "intranet", is rejected before the name filter is
			// consulted.
			if (host.indexOf('.') == -1) {
				debug.println("Disallowing capture of ", uri, " - unqualified hosts not allowed.");
				return false;
			}
			if (HostAddressUtil.isForTesting(host)) {
				debug.println("Disallowing capture of ", uri, " - test hosts not allowed.");
				return false;
			}
			if (hostNameAllowedTest().test(host)) {
				debug.println("Allowing capture of ", uri, " - host allowed (by configuration).");
				return true;
			} else {
				debug.println("Disallowing capture of ", uri, " - host not allowed (by configuration).");
				return false;
			}
		}
	}

	/**
	 * Each accessor from here on loads its value from configuration only while the field is null
	 * and then keeps it; a value preset by createInstanceForTesting is never reloaded.
	 */
	private String serverBaseHost() {
		if (serverBaseHost == null) {
			serverBaseHost = ServerAdmin.getServerDataInterpreter().getServerBaseHost();
		}
		return serverBaseHost;
	}

	private String hostRequestHeader() {
		return hostRequestHeader.get();
	}

	/**
	 * Cuts at the last colon only when it follows the last closing bracket, so bracketed IPv6
	 * colons survive: "example.com:8080" gives "example.com" (colon 11 > -1), "[::1]:443" gives
	 * "[::1]" (colon 5 > 4), and "[::1]" stays whole (colon 2 < 4).
	 */
	private static String stripPort(final String hostHeader) {
		if (hostHeader == null) {
			return null;
		}
		final int colon = hostHeader.lastIndexOf(':');
		return colon > hostHeader.lastIndexOf(']') ? hostHeader.substring(0, colon) : hostHeader;
	}

	private final boolean isRecognizedHostForThisServer(final String host) {
		for (final String serverRecognizedHost : serverRecognizedHosts()) {
			if (Strings.CI.equals(host, serverRecognizedHost)) {
				return true;
			}
		}
		return false;
	}

	private final boolean insecureAllowed() {
		if (insecureAllowed == null) {
			insecureAllowed = Boolean.valueOf(ServerAdmin.getServerDataInterpreter().getAutoCaptureInsecureAllowed());
		}
		return insecureAllowed.booleanValue();
	}

	private final boolean customPortsAllowed() {
		if (customPortsAllowed == null) {
			customPortsAllowed = Boolean
					.valueOf(ServerAdmin.getServerDataInterpreter().getAutoCaptureCustomPortsAllowed());
		}
		return customPortsAllowed.booleanValue();
	}

	private Set<String> serverRecognizedHosts() {
		if (serverRecognizedHosts == null) {
			serverRecognizedHosts = SecurityAdmin.getSecurityInfo().getRecognizedHostsForThisServer();
		}
		return serverRecognizedHosts;
	}

	private HostAddressUtil.IPAddressOutgoingRequestFilterMode allowIPAddressesMode() {
		if (allowIPAddressesMode == null) {
			allowIPAddressesMode = ServerAdmin.getServerDataInterpreter().getAutoCaptureIPAddressAllowedMode();
		}
		return allowIPAddressesMode;
	}

	private Predicate<? super String> hostNameAllowedTest() {
		if (hostNameAllowedTest == null) {
			hostNameAllowedTest = ServerAdmin.getServerDataInterpreter().getAutoCaptureHostNameFilter();
		}
		return hostNameAllowedTest;
	}

	private Predicate<? super InetAddress> hostIPAddressAllowedTest() {
		if (hostIPAddressAllowedTest == null) {
			hostIPAddressAllowedTest = ServerAdmin.getServerDataInterpreter().getAutoCaptureHostIPAddressFiliter();
		}
		return hostIPAddressAllowedTest;
	}
}
