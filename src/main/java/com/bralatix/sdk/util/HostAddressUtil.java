package com.bralatix.sdk.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import com.bralatix.sdk.MessageException;
import com.google.common.net.InetAddresses;

/**
 * Host name and IP address checks for outgoing requests (e.g. capturing external resources): literal IP parsing without
 * DNS, allow/deny lists of host patterns ("example.com" matches it and its subdomains, "*.example.com" only subdomains)
 * and of IP addresses or CIDR ranges ("10.0.0.0/8").
 */
public class HostAddressUtil {

    /** Top-level domains and domains reserved for testing and documentation (RFC 2606, RFC 6761). */
    private static final Set<String> TEST_SUFFIXES = Set.of("test", "example", "invalid", "localhost", "example.com", "example.net", "example.org");

    /** Which literal IP address hosts outgoing requests may go to. */
    public enum IPAddressOutgoingRequestFilterMode {
        /** None: hosts given as IP addresses are refused. */
        NONE,
        /** Only public addresses (not loopback, private, link-local, multicast or unspecified ones). */
        PUBLIC,
        /** Any address. */
        ALL;

        /** The mode named (case-insensitively), or defaultValue. */
        public static final IPAddressOutgoingRequestFilterMode get(final String name, final IPAddressOutgoingRequestFilterMode defaultValue) {
            if (StringUtils.isBlank(name)) return defaultValue;
            for (final IPAddressOutgoingRequestFilterMode m : values()) {
                if (m.name().equalsIgnoreCase(name.trim())) return m;
            }
            return defaultValue;
        }
    }

    /** A parsed IP address. */
    public static final class InetAddressWrapper {
        private final InetAddress address;

        InetAddressWrapper(final InetAddress address) {
            this.address = address;
        }

        public final InetAddress get() {
            return address;
        }

        public final boolean isPublic() {
            return !(address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() ||
                     address.isAnyLocalAddress() || address.isMulticastAddress() || isUniqueLocalIPv6(address));
        }

        /** Throws a MessageException saying why, if the mode does not allow this address. */
        public final void checkAllowedX(final IPAddressOutgoingRequestFilterMode mode) {
            switch (mode) {
                case NONE -> throw new MessageException("Hosts given as IP addresses are not allowed: " + address.getHostAddress());
                case PUBLIC -> {
                    if (!isPublic()) throw new MessageException("Only public IP addresses are allowed: " + address.getHostAddress());
                }
                case ALL -> {
                    // any address
                }
            }
        }

        @Override
        public final String toString() {
            return address.getHostAddress();
        }
    }

    /** The result of parsing a host as a literal IP address. */
    public static final class InetAddressParseResult {
        private final InetAddressWrapper parsed;

        InetAddressParseResult(final InetAddressWrapper parsed) {
            this.parsed = parsed;
        }

        public final boolean wasAddress() {
            return parsed != null;
        }

        /** The address, or null if the host was no literal IP address. */
        public final InetAddressWrapper getParsed() {
            return parsed;
        }
    }

    private static final boolean isUniqueLocalIPv6(final InetAddress a) {
        return a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc;
    }

    private static final String stripBrackets(final String host) {
        final String h = host.trim();
        return h.startsWith("[") && h.endsWith("]") ? h.substring(1, h.length() - 1) : h;
    }

    /** Parses the host as a literal IPv4 or IPv6 address (IPv6 may be in brackets), without any name lookup. */
    public static final InetAddressParseResult parseIPAddress(final String host) {
        if (host == null) return new InetAddressParseResult(null);
        final String h = stripBrackets(host);
        return new InetAddressParseResult(InetAddresses.isInetAddress(h) ? new InetAddressWrapper(InetAddresses.forString(h)) : null);
    }

    /** Whether the filter entry is an IP address or a CIDR range (and not a host name pattern). */
    public static final boolean isIPAddressFilter(final String filter) {
        if (StringUtils.isBlank(filter)) return false;
        final String f = filter.trim();
        final int slash = f.indexOf('/');
        final String address = stripBrackets(slash < 0 ? f : f.substring(0, slash));
        if (!InetAddresses.isInetAddress(address)) return false;
        if (slash < 0) return true;
        try {
            final int bits = Integer.parseInt(f.substring(slash + 1));
            return bits >= 0 && bits <= (InetAddresses.forString(address) instanceof Inet4Address ? 32 : 128);
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    /** Whether the host name lies in a domain reserved for testing or documentation. */
    public static final boolean isForTesting(final String host) {
        if (host == null) return false;
        final String h = StringUtils.removeEnd(host.trim().toLowerCase(Locale.ROOT), ".");
        for (final String suffix : TEST_SUFFIXES) {
            if (h.equals(suffix) || h.endsWith("." + suffix)) return true;
        }
        return false;
    }

    private static final boolean matchesHostPattern(final String host, final String pattern) {
        final String h = StringUtils.removeEnd(host.trim().toLowerCase(Locale.ROOT), ".");
        final String p = pattern.trim().toLowerCase(Locale.ROOT);
        if (p.startsWith("*.")) return h.endsWith(p.substring(1));
        if (p.startsWith(".")) return h.endsWith(p);
        return h.equals(p) || h.endsWith("." + p);
    }

    private static final boolean matchesAddressFilter(final InetAddress address, final String filter) {
        final String f = filter.trim();
        final int slash = f.indexOf('/');
        final InetAddress base = InetAddresses.forString(stripBrackets(slash < 0 ? f : f.substring(0, slash)));
        final byte[] a = address.getAddress();
        final byte[] b = base.getAddress();
        if (a.length != b.length) return false;
        final int bits = slash < 0 ? a.length * 8 : Integer.parseInt(f.substring(slash + 1));
        for (int i = 0; i < bits; i++) {
            final int mask = 0x80 >> (i % 8);
            if ((a[i / 8] & mask) != (b[i / 8] & mask)) return false;
        }
        return true;
    }

    /** Hosts must match an allowed pattern (if there is an allow list) and no denied one (if there is a deny list). */
    public static final Predicate<String> getHostNameWhitelistOrBlacklistFilter(final Set<String> allowed, final Set<String> denied) {
        return host -> host != null &&
                       (allowed == null || allowed.stream().anyMatch(p -> matchesHostPattern(host, p))) &&
                       (denied == null || denied.stream().noneMatch(p -> matchesHostPattern(host, p)));
    }

    /** Addresses must lie in an allowed address/range (if there is an allow list) and in no denied one. */
    public static final Predicate<InetAddress> getHostIPAddressWhitelistOrBlacklistFilter(final Set<String> allowed, final Set<String> denied) {
        return address -> address != null &&
                          (allowed == null || allowed.stream().filter(HostAddressUtil::isIPAddressFilter).anyMatch(f -> matchesAddressFilter(address, f))) &&
                          (denied == null || denied.stream().filter(HostAddressUtil::isIPAddressFilter).noneMatch(f -> matchesAddressFilter(address, f)));
    }
}
