package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Service;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang3.StringUtils;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.google.common.collect.ListMultimap;


/** Mail helpers on javax.mail: addresses with friendly names, header lists, and closing mail services. */
public class MailUtil {

    /** The address used where a message has no usable sender. */
    private static final String DUMMY_EMAIL_ADDRESS = "unknown@unknown.invalid";

    /** Headers that name further recipients of a received message (those not in To/Cc). */
    private static final List<String> OTHER_RECIPIENT_HEADERS = List.of("Delivered-To", "X-Original-To", "Envelope-To", "X-Envelope-To");

    // ---- headers ----

    /** EmailHeaders over a list of headers; values are RFC 2047 decoded when decodeValues. */
    private static final class HeaderList implements EmailHeaders {
        private final List<Header> headers;
        private final boolean decodeValues;

        HeaderList(final List<Header> headers, final boolean decodeValues) {
            this.headers = headers;
            this.decodeValues = decodeValues;
        }

        private final String value(final Header h) {
            return decodeValues ? getRfc2047DecodedText(h.getValue()) : h.getValue();
        }

        @Override
        public final String getHeader(final String name) {
            for (final Header h : headers) {
                if (h.getName().equalsIgnoreCase(name)) return value(h);
            }
            return null;
        }

        @Override
        public final List<String> getHeaders(final String name) {
            final List<String> result = new ArrayList<>();
            for (final Header h : headers) {
                if (h.getName().equalsIgnoreCase(name)) result.add(value(h));
            }
            return result;
        }

        @Override
        public final List<InternetAddress> getAddresses(final String name) {
            final List<InternetAddress> result = new ArrayList<>();
            for (final Header h : headers) {
                if (h.getName().equalsIgnoreCase(name)) result.addAll(parseAddresses(h.getValue()));
            }
            return result;
        }

        @Override
        public final Iterator<Header> iterator() {
            return headers.stream().map(h -> new Header(h.getName(), value(h))).iterator();
        }

        @Override
        public final String toString() {
            return headers.size() + " email headers";
        }
    }

    public static final EmailHeaders createEmailHeaders(final Message message) {
        final List<Header> headers = new ArrayList<>();
        try {
            for (final Enumeration<Header> e = message.getAllHeaders(); e.hasMoreElements(); ) headers.add(e.nextElement());
        } catch (final MessagingException e) {
            Debug.logWarning(Debug.mail, e, "Could not read the headers of a message");
        }
        return new HeaderList(headers, true);
    }

    /** EmailHeaders that read the message's headers anew at each call, so they show the headers set later too. */
    public static final EmailHeaders createDynamicEmailHeaders(final MimeMessage message) {
        return new EmailHeaders() {
            @Override
            public final String getHeader(final String name) {
                return createEmailHeaders(message).getHeader(name);
            }

            @Override
            public final List<String> getHeaders(final String name) {
                return createEmailHeaders(message).getHeaders(name);
            }

            @Override
            public final List<? extends InternetAddress> getAddresses(final String name) {
                return createEmailHeaders(message).getAddresses(name);
            }

            @Override
            public final Iterator<Header> iterator() {
                return createEmailHeaders(message).iterator();
            }

            @Override
            public final String toString() {
                return "email headers of " + message;
            }
        };
    }

    public static final EmailHeaders createEmailHeaders(final Iterable<Header> headers, final boolean decodeValues) {
        final List<Header> list = new ArrayList<>();
        for (final Header h : headers) list.add(h);
        return new HeaderList(list, decodeValues);
    }

    public static final EmailHeaders createEmailHeaders(final ListMultimap<String, String> headers, final boolean decodeValues) {
        final List<Header> list = new ArrayList<>();
        for (final Map.Entry<String, String> e : headers.entries()) list.add(new Header(e.getKey(), e.getValue()));
        return new HeaderList(list, decodeValues);
    }

    public static final EmailHeaders createEmailHeadersFromRawLines(final List<String> rawLines) {
        final List<Header> list = new ArrayList<>();
        if (rawLines != null) {
            for (final String line : rawLines) list.add(headerLineToHeader(line));
        }
        return new HeaderList(list, true);
    }

    /** The raw header lines of the message ("Name: value", folded lines kept). */
    public static final List<String> getRawHeaderLines(final MimeMessage message) {
        final List<String> lines = new ArrayList<>();
        try {
            for (final Enumeration<String> e = message.getAllHeaderLines(); e.hasMoreElements(); ) lines.add(e.nextElement());
        } catch (final MessagingException e) {
            Debug.logWarning(Debug.mail, e, "Could not read the header lines of a message");
        }
        return lines;
    }

    /** A header from a "Name: value" line (unfolded, value trimmed); a line without a colon gives a name with an empty value. */
    public static final Header headerLineToHeader(final String line) {
        return parseHeaderLine(line, false, null);
    }

    /** As headerLineToHeader; with decode the value is RFC 2047 decoded. log (may be null) gets notes about malformed lines. */
    public static final Header parseHeaderLine(final String line, final boolean decode, final NamedLogWriter log) {
        final String unfolded = line.replaceAll("\r?\n[ \t]", " ");
        final int colon = unfolded.indexOf(':');
        if (colon <= 0) {
            if (log != null) log.println("Header line without a name: ", unfolded);
            return new Header(unfolded.trim(), "");
        }
        final String value = unfolded.substring(colon + 1).trim();
        return new Header(unfolded.substring(0, colon).trim(), decode ? getRfc2047DecodedText(value) : value);
    }

    public static final String headerToString(final Header header) {
        return header.getName() + ": " + header.getValue();
    }

    /** Appends a "Name: value" line for each header of the name. */
    public static final void dumpNamedHeaders(final StringBuilder buffer, final EmailHeaders headers, final String name) {
        if (headers == null) return;
        for (final String value : headers.getHeaders(name)) buffer.append(name).append(": ").append(value).append('\n');
    }

    /** Whether the message was generated automatically (Auto-Submitted, Precedence bulk/junk/list, list mail, suppression requests), so that no automatic reply may be sent to it. */
    public static final boolean shouldSuppressAutomaticResponse(final EmailHeaders headers) {
        if (headers == null) return false;
        final String autoSubmitted = headers.getHeader("Auto-Submitted");
        if (autoSubmitted != null && !"no".equalsIgnoreCase(autoSubmitted.trim())) return true;
        final String precedence = StringUtils.lowerCase(StringUtils.trim(headers.getHeader("Precedence")));
        if ("bulk".equals(precedence) || "junk".equals(precedence) || "list".equals(precedence)) return true;
        if (headers.getHeader("X-Auto-Response-Suppress") != null) return true;
        return headers.getHeader("List-Id") != null || headers.getHeader("List-Unsubscribe") != null;
    }

    /** Marks a message as an automatic reply, so that other systems do not reply to it in turn. */
    public static final void setHeadersForAutomaticallyGeneratedReplyMessage(final Message message) throws MessagingException {
        message.setHeader("Auto-Submitted", "auto-replied");
        message.setHeader("X-Auto-Response-Suppress", "All");
    }

    /** As setHeadersForAutomaticallyGeneratedReplyMessage, for a message built through the SDK (e.g. a bounce). */
    public static final void setHeadersForAutomaticallyGeneratedReplyMessage(final com.bralatix.sdk.mail.Message message)
            throws com.bralatix.sdk.mail.MessagingException {
        message.setHeader(new Header("Auto-Submitted", "auto-replied"));
        message.setHeader(new Header("X-Auto-Response-Suppress", "All"));
    }

    /** Marks a message the server sends by itself (not a reply), so that other systems send no automatic reply to it. */
    public static final void setHeadersForAutomaticallyGeneratedMessage(final com.bralatix.sdk.mail.Message message)
            throws com.bralatix.sdk.mail.MessagingException {
        message.setHeader(new Header("Auto-Submitted", "auto-generated"));
        message.setHeader(new Header("X-Auto-Response-Suppress", "All"));
    }

    // ---- message parts ----

    /** The text, encoded in the charset, as a named part of the content type (text/plain if none; the charset is added to it). */
    public static final DataSource getDataSource(final String filename, final String content, final Charset charset, final String contentType) {
        String type = StringUtils.defaultIfBlank(contentType, "text/plain");
        if (!StringUtils.containsIgnoreCase(type, "charset=")) {
            type = type + "; charset=" + charset.name();
        }
        final ByteArrayDataSource source = new ByteArrayDataSource(content.getBytes(charset), type);
        source.setName(filename);
        return source;
    }

    /** A part that reads the file each time it is sent. */
    public static final DataSource getDataSource(final FileInfo file) {
        return new DataSource() {
            @Override
            public final InputStream getInputStream() throws IOException {
                return file.getInputStream();
            }

            @Override
            public final OutputStream getOutputStream() throws IOException {
                throw new IOException("The file " + file.getFilename() + " is read only");
            }

            @Override
            public final String getContentType() {
                return StringUtils.defaultIfBlank(file.getContentType(), "application/octet-stream");
            }

            @Override
            public final String getName() {
                return file.getFilename();
            }
        };
    }

    // ---- addresses ----

    /** The addresses of the list (lenient parsing; an unparsable list gives what could be read, possibly nothing). */
    public static final List<InternetAddress> parseAddresses(final String list) {
        if (StringUtils.isBlank(list)) return new ArrayList<>();
        try {
            return new ArrayList<>(Arrays.asList(InternetAddress.parseHeader(list, false)));
        } catch (final AddressException e) {
            final List<InternetAddress> result = new ArrayList<>();
            for (final String part : StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(list)) {
                try {
                    result.add(new InternetAddress(part, false));
                } catch (final AddressException ignored) {
                    // not an address
                }
            }
            return result;
        }
    }

    /** The addresses (with friendly names) in the text. */
    public static final List<EmailAddress> getEmailAddresses(final String text) {
        final List<EmailAddress> result = new ArrayList<>();
        for (final InternetAddress a : parseAddresses(text)) {
            if (a.getAddress() != null && a.getAddress().indexOf('@') > 0) result.add(new EmailAddress(a.getAddress(), a.getPersonal()));
        }
        return result;
    }

    public static final List<Address> getRecipients(final Message message, final Message.RecipientType type) {
        try {
            final Address[] addresses = message.getRecipients(type);
            return addresses == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(addresses));
        } catch (final MessagingException e) {
            Debug.logWarning(Debug.mail, e, "Could not read the " + type + " recipients of a message");
            return new ArrayList<>();
        }
    }

    /** The recipients named only in delivery headers (Delivered-To, X-Original-To, ...), e.g. blind copies. */
    public static final List<Address> getOtherRecipients(final EmailHeaders headers) {
        final Set<Address> result = new LinkedHashSet<>();
        for (final String name : OTHER_RECIPIENT_HEADERS) result.addAll(headers.getAddresses(name));
        return new ArrayList<>(result);
    }

    public static final Address getDummyEmailAddress() {
        try {
            return new InternetAddress(DUMMY_EMAIL_ADDRESS, true);
        } catch (final AddressException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The domain of the address (after the '@'), or null. */
    public static final String getDomain(final String address) {
        if (address == null) return null;
        final String raw = getRawAddressFromFriendlyEncoding(address);
        final int at = raw == null ? -1 : raw.lastIndexOf('@');
        return at < 0 ? null : raw.substring(at + 1).toLowerCase(Locale.ROOT);
    }

    private static final InternetAddress parseOne(final String address) {
        if (StringUtils.isBlank(address)) return null;
        try {
            return new InternetAddress(address.trim(), false);
        } catch (final AddressException e) {
            return null;
        }
    }

    /** The bare address of "Name &lt;address&gt;" (the text itself if it cannot be parsed). */
    public static final String getRawAddressFromFriendlyEncoding(final String address) {
        final InternetAddress a = parseOne(address);
        return a == null ? StringUtils.trimToNull(address) : a.getAddress();
    }

    /** The (decoded) friendly name of "Name &lt;address&gt;", or null. */
    public static final String getFriendlyNameFromFriendlyEncoding(final String address) {
        final InternetAddress a = parseOne(address);
        return a == null ? null : a.getPersonal();
    }

    /** "friendlyName &lt;address&gt;" with the name quoted and encoded as needed; the address alone without a name. */
    public static final String makeFriendlyNameAddress(final String address, final String friendlyName) {
        if (address == null) return null;
        if (StringUtils.isBlank(friendlyName)) return address;
        try {
            return new InternetAddress(getRawAddressFromFriendlyEncoding(address), friendlyName, StandardCharsets.UTF_8.name()).toString();
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The address as "Name &lt;address&gt;" text (null for null). */
    public static final String makeFriendlyNameAddress(final Address address) {
        if (address == null) return null;
        return address instanceof InternetAddress ia ? makeFriendlyNameAddress(ia.getAddress(), ia.getPersonal()) : address.toString();
    }

    /** The address with its friendly name (if any) MIME-encoded, so the text can be parsed as an address header. */
    public static final String encodeFriendlyNameInAddress(final String address) {
        final InternetAddress a = parseOne(address);
        if (a == null) return address;
        return makeFriendlyNameAddress(a.getAddress(), a.getPersonal());
    }

    /** The address with displayName as its friendly name, encoded safely for a header. */
    public static final String getFriendlyNameWithSafelyEncodedDisplayName(final String address, final String displayName) {
        return makeFriendlyNameAddress(address, displayName);
    }

    /** The text MIME-encoded (RFC 2047, UTF-8) if it holds non-ASCII characters; null if it cannot be encoded. */
    public static final String getSafelyEncodedToken(final String text) {
        if (text == null) return null;
        try {
            return MimeUtility.encodeText(text, StandardCharsets.UTF_8.name(), null);
        } catch (final UnsupportedEncodingException e) {
            return null;
        }
    }

    /** The text with RFC 2047 encoded words decoded (the text itself if it cannot be decoded). */
    public static final String getRfc2047DecodedText(final String text) {
        if (text == null) return null;
        try {
            return MimeUtility.decodeText(text);
        } catch (final UnsupportedEncodingException | RuntimeException e) {
            return text;
        }
    }

    /** The user's preferred address with the user's full name, or null if the user has none. */
    public static final String getPreferredEmailAddressWithFriendlyName(final Context context, final User user) {
        if (user == null) return null;
        final String email = user.getPreferredEmail(context);
        return StringUtils.isBlank(email) ? null : makeFriendlyNameAddress(email, user.getFullName());
    }

    /** The user's preferred address with the user's full name, or null if the user has none. */
    public static final String getUserAddressWithFriendlyName(final Context context, final User user) {
        return getPreferredEmailAddressWithFriendlyName(context, user);
    }

    /** The server's default sender address (with its friendly name, as configured). */
    public static final String getDefaultServerEmailFromAddressWithFriendlyName(final Context context) {
        return encodeFriendlyNameInAddress(context.getServer().getSettings().getDefaultEmailFrom());
    }

    // ---- closing ----

    public static final void closeFolder(final Folder folder, final boolean expunge) {
        if (folder == null || !folder.isOpen()) return;
        try {
            folder.close(expunge);
        } catch (final MessagingException | RuntimeException e) {
            Debug.logWarning(Debug.mail, e, "Could not close the mail folder " + folder.getFullName());
        }
    }

    private static final void closeService(final Service service) {
        if (service == null || !service.isConnected()) return;
        try {
            service.close();
        } catch (final MessagingException | RuntimeException e) {
            Debug.logWarning(Debug.mail, e, "Could not close " + service);
        }
    }

    public static final void closeStore(final javax.mail.Store store) {
        closeService(store);
    }

    public static final void closeTransport(final javax.mail.Transport transport) {
        closeService(transport);
    }
}
