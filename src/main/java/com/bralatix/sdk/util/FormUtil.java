package com.bralatix.sdk.util;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.google.common.base.Joiner;

/** Conversions of values for forms, URLs, HTML, XML, JavaScript and SQL, plus list parsing and joining. */
public class FormUtil {

    /** The URL parameter that holds a rapid selector expression. */
    private static final String RS_PARAMETER = "rs";

    // ---- joining ----

    public static final String join(final Iterable<?> values, final String separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final Iterable<?> values, final char separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final Iterator<?> values, final String separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final Iterator<?> values, final char separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final Object[] values, final String separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final Object[] values, final char separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final String join(final int[] values, final char separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    public static final Joiner getNullSkippingJoiner(final String separator) {
        return Joiner.on(separator).skipNulls();
    }

    public static final Joiner getNullSkippingJoiner(final char separator) {
        return Joiner.on(separator).skipNulls();
    }

    // ---- find/replace and escaping ----

    public static final String findReplace(final String text, final String find, final String replacement) {
        return StringUtils.replace(text, find, replacement);
    }

    public static final String removeChars(final String text, final char c) {
        return StringUtils.remove(text, c);
    }

    /** Removes the quote character from both ends of the text, where it stands at both. */
    public static final String removeQuotes(final String text, final char quote) {
        if (text != null && text.length() >= 2 && text.charAt(0) == quote && text.charAt(text.length() - 1) == quote) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /** Puts a backslash before each occurrence of c. */
    public static final String escapeChars(final String text, final char c) {
        return text == null ? null : text.replace(String.valueOf(c), "\\" + c);
    }

    private static final char escapeCode(final char c) {
        return c == '\n' ? 'n' : c == '\r' ? 'r' : c == '\t' ? 't' : c;
    }

    /** Puts a backslash before each of the characters (line breaks and tabs become \n, \r, \t). */
    public static final String escapeMultipleCharacters(final String text, final String chars) {
        if (text == null) return null;
        final StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (chars.indexOf(c) >= 0) {
                sb.append('\\').append(escapeCode(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reverses escapeMultipleCharacters for the same characters. */
    public static final String unescapeMultipleCharacters(final String text, final String chars) {
        if (text == null) return null;
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                final char next = text.charAt(i + 1);
                char original = 0;
                for (int j = 0; j < chars.length(); j++) {
                    if (escapeCode(chars.charAt(j)) == next) {
                        original = chars.charAt(j);
                        break;
                    }
                }
                if (original != 0) {
                    sb.append(original);
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // ---- conversions for output ----

    public static final String cvtForJavaScript(final String text) {
        return StringEscapeUtils.escapeEcmaScript(text);
    }

    public static final String cvtForJava(final String text) {
        return StringEscapeUtils.escapeJava(text);
    }

    public static final String cvtForXML(final String text) {
        return StringEscapeUtils.escapeXml10(text);
    }

    public static final String cvtForSql(final String text) {
        return StringUtils.replace(text, "'", "''");
    }

    public static final String cvtForBrowser(final String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }

    public static final String cvtHtmlForFormField(final String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }

    public static final String uncvtHtmlFromFormField(final String text) {
        return StringEscapeUtils.unescapeHtml4(text);
    }

    /** Encodes the double quotes (and ampersands) so the value fits in a double-quoted form field value. */
    public static final String cvtQuotesForFormField(final String text) {
        if (text == null) return null;
        return text.replace("&", "&amp;").replace("\"", "&quot;");
    }

    /** Encodes &amp;, &lt; and &gt; only. */
    public static final String getMinimallyEntityEncodedForHtml(final String text) {
        if (text == null) return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Encodes &amp;, &lt;, &gt; and the double quote, for a double-quoted attribute value. */
    public static final String getMinimallyEntityEncodedForHtmlTagAttributeValue(final String text) {
        if (text == null) return null;
        return getMinimallyEntityEncodedForHtml(text).replace("\"", "&quot;");
    }

    /** Encodes each '&' that does not already start an entity (e.g. the parameter separators in URLs). */
    public static final String escapeAmpsInURLs(final String text) {
        return text == null ? null : text.replaceAll("&(?![A-Za-z][A-Za-z0-9]*;|#[0-9]+;|#[xX][0-9A-Fa-f]+;)", "&amp;");
    }

    // ---- URLs ----

    public static final String encodeURL(final String text) {
        return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    public static final String urlEncodeUTF8(final String text) {
        return encodeURL(text);
    }

    public static final String decodeURL(final String text) {
        return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Encodes a name for use as a URL path segment (spaces as %20). */
    public static final String make_url(final String name) {
        return name == null ? null : URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static final String unmake_url(final String name) {
        return name == null ? null : URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Returns the host of the URL, or null if it has none or cannot be parsed. */
    public static final String getHostFromURL(final String url) {
        try {
            return url == null ? null : URI.create(url.trim()).getHost();
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the rapid selector expression of the URL, still URL-encoded (its callers decode it): the path after
     * /rs/, /traction/rs/ or /traction/permalink/, else the "rs" parameter; null if it has none.
     */
    public static final String getRsFromUrl(final String url) {
        if (url == null) return null;
        final int q = url.indexOf('?');
        final String path = FileUtil.stripServer(q < 0 ? url : url.substring(0, q));
        for (final String prefix : new String[] { "/rs/", "/traction/rs/", "/traction/permalink/" }) {
            if (path.startsWith(prefix)) return StringUtils.trimToNull(path.substring(prefix.length()));
        }
        if (q < 0) return null;
        for (final String pair : StringUtils.split(url.substring(q + 1), '&')) {
            final int eq = pair.indexOf('=');
            final String name = decodeURL(eq < 0 ? pair : pair.substring(0, eq));
            if (RS_PARAMETER.equals(name)) return eq < 0 ? "" : pair.substring(eq + 1);
        }
        return null;
    }

    public static final String getReadOnlyFormAction(final TractionUrlGenerator urlgen) {
        return TractionUrlGenerator.getReadOnlyFormAction(urlgen);
    }

    public static final String getReadWriteFormAction() {
        return TractionUrlGenerator.getReadWriteFormAction();
    }

    public static final String getReadWriteFormAction(final TractionUrlGenerator urlgen) {
        return TractionUrlGenerator.getReadWriteFormAction(urlgen);
    }

    public static final String findWindowFeatures(final GetProperty config, final String featuresProperty,
                                                  final String widthProperty, final String heightProperty) {
        return ViewActionDisplay.findWindowFeatures(config, featuresProperty, widthProperty, heightProperty);
    }

    // ---- base64 ----

    public static final String base64encode(final byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static final String base64encodeFromString(final String text) {
        return base64encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Base64 of the UTF-8 bytes, with lines of at most lineLength characters (Integer.MAX_VALUE: one line). */
    public static final String base64encodeFromString(final String text, final int lineLength) {
        final String encoded = base64encodeFromString(text);
        if (lineLength <= 0 || encoded.length() <= lineLength) return encoded;
        final StringBuilder sb = new StringBuilder(encoded.length() + encoded.length() / lineLength * 2);
        for (int i = 0; i < encoded.length(); i += lineLength) {
            if (i > 0) sb.append("\r\n");
            sb.append(encoded, i, Math.min(encoded.length(), i + lineLength));
        }
        return sb.toString();
    }

    public static final byte[] base64decode(final String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    // ---- parsing lists ----

    /** Splits the text at white space. */
    public static final List<String> splitStrings(final String text) {
        return text == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(StringUtils.split(text)));
    }

    public static final ArrayList<String> parseCommaSpaceSemicolonSeperatedList(final String text, final boolean skipOverQuoted) {
        final ArrayList<String> result = new ArrayList<>();
        parseCommaSpaceSemicolonSeperatedList(text, result, skipOverQuoted);
        return result;
    }

    public static final void parseCommaSpaceSemicolonSeperatedList(final String text, final Collection<String> result,
                                                                   final boolean skipOverQuoted) {
        parseCommaSpaceSemicolonSeperatedList(text, result, skipOverQuoted, false);
    }

    /**
     * Adds the items of a list separated by commas, semicolons or white space to result. With skipOverQuoted, separators
     * inside double quotes do not split; with skipOverAngleBrackets, neither do those inside &lt;...&gt; (as in
     * mail addresses), and white space before a '&lt;' part stays in the item.
     */
    public static final void parseCommaSpaceSemicolonSeperatedList(final String text, final Collection<String> result,
                                                                   final boolean skipOverQuoted, final boolean skipOverAngleBrackets) {
        if (text == null) return;
        final StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        boolean inAngles = false;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (skipOverQuoted && c == '"') {
                inQuotes = !inQuotes;
                cur.append(c);
            } else if (skipOverAngleBrackets && !inQuotes && (c == '<' || c == '>')) {
                inAngles = c == '<';
                cur.append(c);
            } else if (!inQuotes && !inAngles && (c == ',' || c == ';' || Character.isWhitespace(c))) {
                if (skipOverAngleBrackets && Character.isWhitespace(c) && nextNonSpaceIs(text, i, '<')) {
                    cur.append(c);
                } else {
                    addItem(result, cur);
                }
            } else {
                cur.append(c);
            }
        }
        addItem(result, cur);
    }

    private static final boolean nextNonSpaceIs(final String text, int i, final char expected) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
        return i < text.length() && text.charAt(i) == expected;
    }

    private static final void addItem(final Collection<String> result, final StringBuilder cur) {
        final String item = cur.toString().trim();
        if (!item.isEmpty()) result.add(item);
        cur.setLength(0);
    }

    /**
     * Adds the items of text separated by separator to result, keeping double-quoted phrases and parenthesized groups
     * (with an optional leading '+' or '-') together as single items.
     */
    public static final void parseQuotedGroupedList(final String text, final Collection<String> result, final String separator) {
        if (text == null) return;
        final StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (!inQuotes && c == '(') {
                depth++;
            } else if (!inQuotes && c == ')' && depth > 0) {
                depth--;
            }
            if (!inQuotes && depth == 0 && text.startsWith(separator, i)) {
                addItem(result, cur);
                i += separator.length() - 1;
            } else {
                cur.append(c);
            }
        }
        addItem(result, cur);
    }
}
