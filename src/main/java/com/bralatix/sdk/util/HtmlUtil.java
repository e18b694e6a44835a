package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import com.bralatix.sdk.Context;

/** Helpers for writing HTML: literal text, tags, links, select lists and options. */
public class HtmlUtil {

    /** The character that marks a place where a line may break without a space. */
    public static final char ZERO_WIDTH_SPACE = '\u200B';

    private static final String NON_SPACE_BREAK_HTML = "<wbr>";

    /** The characters after which a long run of text (e.g. a URL) may break. */
    private static final String BREAK_AFTER_CHARS = "/.-_?&=#,;:\\";

    /** HTML entities for the characters that always need encoding in HTML text. */
    public enum SimpleHtmlEntity {
        AMPERSAND('&', "&amp;"),
        LESS_THAN('<', "&lt;"),
        GREATER_THAN('>', "&gt;"),
        QUOTATION_MARK('"', "&quot;"),
        APOSTROPHE('\'', "&#39;");

        private final char c;
        private final String encoding;

        private SimpleHtmlEntity(final char c, final String encoding) {
            this.c = c;
            this.encoding = encoding;
        }

        public final char getCharacter() {
            return c;
        }

        public final String getEncoding() {
            return encoding;
        }

        public static final SimpleHtmlEntity get(final char c) {
            for (final SimpleHtmlEntity e : values()) {
                if (e.c == c) return e;
            }
            return null;
        }
    }

    // ---- literal text ----

    /** Returns the text encoded so that HTML shows it literally; null gives "". */
    public static final String getLiteralText(final String text) {
        if (text == null) return "";
        final StringBuilder sb = new StringBuilder(text.length() + 16);
        appendLiteral(sb, text, null);
        return sb.toString();
    }

    private static final void appendLiteral(final StringBuilder sb, final CharSequence text, final String breakHtml) {
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            final SimpleHtmlEntity e = SimpleHtmlEntity.get(c);
            if (e != null) {
                sb.append(e.getEncoding());
            } else if (c == ZERO_WIDTH_SPACE && breakHtml != null) {
                sb.append(breakHtml);
            } else {
                sb.append(c);
            }
        }
    }

    public static final void printLiteralText(final PrintWriter out, final String text) {
        out.print(getLiteralText(text));
    }

    /** Appends the text encoded literally; a failure of out is rethrown unchecked. */
    public static final void printLiteralText(final Appendable out, final CharSequence text) {
        StringWriteUtil.safeAppend(out, getLiteralText(text == null ? null : text.toString()));
    }

    /** Returns the text encoded literally, with each line break shown as &lt;br&gt;. */
    public static final String getLiteralTextWithLineBreaks(final String text) {
        if (text == null) return "";
        return getLiteralText(text).replace("\r\n", "\n").replace('\r', '\n').replace("\n", "<br>\n");
    }

    public static final void printLiteralTextWithLineBreaks(final PrintWriter out, final String text) {
        out.print(getLiteralTextWithLineBreaks(text));
    }

    public static final void printLiteralTextWithLineBreaks(final Appendable out, final CharSequence text) {
        StringWriteUtil.safeAppend(out, getLiteralTextWithLineBreaks(text == null ? null : text.toString()));
    }

    /** Same as getLiteralText: the HTML for plain text (name kept for the classic views). */
    public static final String getClassicHtmlText(final String text) {
        return getLiteralText(text);
    }

    /** The plain text of HTML-encoded text: entities decoded. */
    public static final String getClassicTextHtml(final String html) {
        return html == null ? null : StringEscapeUtils.unescapeHtml4(html);
    }

    /** Encodes only the ampersands. */
    public static final String escapeAmps(final String text) {
        return text == null ? null : text.replace("&", SimpleHtmlEntity.AMPERSAND.getEncoding());
    }

    /** An Appendable that writes text to out encoded literally, with zero-width spaces written as breakHtml. */
    public static final Appendable getLiteralAppendable(final Appendable out, final String breakHtml) {
        return new Appendable() {
            @Override
            public Appendable append(final CharSequence csq) throws IOException {
                return append(csq, 0, csq == null ? 4 : csq.length());
            }

            @Override
            public Appendable append(final CharSequence csq, final int start, final int end) throws IOException {
                final StringBuilder sb = new StringBuilder();
                appendLiteral(sb, (csq == null ? "null" : csq).subSequence(start, end), breakHtml);
                out.append(sb);
                return this;
            }

            @Override
            public Appendable append(final char c) throws IOException {
                return append(String.valueOf(c));
            }
        };
    }

    /** The HTML for a place where a line may break without a space. */
    public static final String getNonSpaceBreaksHtml(final Context context) {
        return NON_SPACE_BREAK_HTML;
    }

    /** Returns text encoded literally, with line break opportunities after separators such as '/' and '.'. */
    public static final String getHtmlWithNonSpaceBreaks(final Context context, final String text) {
        if (text == null) return "";
        final String breakHtml = getNonSpaceBreaksHtml(context);
        final StringBuilder sb = new StringBuilder(text.length() + 32);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            appendLiteral(sb, String.valueOf(c), breakHtml);
            if (BREAK_AFTER_CHARS.indexOf(c) >= 0 && i < text.length() - 1) sb.append(breakHtml);
        }
        return sb.toString();
    }

    /** Returns an HTML comment holding the text ("--" is broken up so the comment cannot end early). */
    public static final String createComment(final String text) {
        return "<!-- " + StringUtils.defaultString(text).replace("--", "- -") + " -->";
    }

    /** Whether the class attribute value holds the class name. */
    public static final boolean containsClassName(final String classAttributeValue, final String className) {
        if (StringUtils.isBlank(classAttributeValue) || StringUtils.isBlank(className)) return false;
        for (final String name : StringUtils.split(classAttributeValue)) {
            if (name.equals(className)) return true;
        }
        return false;
    }

    // ---- attributes ----

    /** Returns the text encoded for use inside a double-quoted attribute value. */
    public static final String getTagAttributeValue(final String text) {
        return getLiteralText(text);
    }

    public static final void printTagAttributeValue(final PrintWriter out, final String text) {
        out.print(getTagAttributeValue(text));
    }

    public static final void printTagAttributeValue(final StringBuilder out, final String text) {
        out.append(getTagAttributeValue(text));
    }

    /** " selected" if selected, else "". */
    public static final String sel(final boolean selected) {
        return selected ? " selected" : "";
    }

    /** " checked" if checked, else "". */
    public static final String chk(final boolean checked) {
        return checked ? " checked" : "";
    }

    private static final String getAttributes(final Map<String, String> attributes) {
        final StringBuilder sb = new StringBuilder();
        if (attributes != null) {
            for (final Map.Entry<String, String> e : attributes.entrySet()) {
                if (e.getValue() == null) continue;
                sb.append(' ').append(e.getKey()).append("=\"").append(getTagAttributeValue(e.getValue())).append('"');
            }
        }
        return sb.toString();
    }

    private static final String getRawAttributes(final String attributes) {
        return StringUtils.isBlank(attributes) ? "" : " " + attributes.trim();
    }

    // ---- tags and links ----

    public static final void printStartTag(final PrintWriter out, final String tagName, final Map<String, String> attributes) {
        out.print("<" + tagName + getAttributes(attributes) + ">");
    }

    public static final void writeStartTag(final Appendable out, final String tagName, final Map<String, String> attributes)
        throws IOException {
        out.append("<" + tagName + getAttributes(attributes) + ">");
    }

    public static final void printEndTag(final PrintWriter out, final String tagName) {
        out.print("</" + tagName + ">");
    }

    public static final void printInputTag(final PrintWriter out, final String name, final String value, final String type) {
        out.print("<input type=\"" + getTagAttributeValue(type) + "\" name=\"" + getTagAttributeValue(name) +
                  "\" value=\"" + getTagAttributeValue(value) + "\">");
    }

    public static final void printBeginLink(final PrintWriter out, final String url, final Map<String, String> attributes) {
        out.print("<a href=\"" + getTagAttributeValue(url) + "\"" + getAttributes(attributes) + ">");
    }

    /** Prints a link to url showing text (written literally). */
    public static final void printLink(final PrintWriter out, final String url, final String text,
                                       final Map<String, String> attributes) {
        printBeginLink(out, url, attributes);
        printLiteralText(out, text);
        out.print("</a>");
    }

    /** Prints an Open Graph meta tag: &lt;meta property="og:NAME" content="..."&gt;. */
    public static final void printOpenGraphMetaTag(final PrintWriter out, final String name, final String content) {
        if (content == null) return;
        out.print("<meta property=\"og:" + getTagAttributeValue(name) + "\" content=\"" + getTagAttributeValue(content) + "\">\n");
    }

    // ---- select lists ----

    private static final String getBeginSelect(final String name, final String attributes, final boolean disabled) {
        return "<select name=\"" + getTagAttributeValue(name) + "\"" + getRawAttributes(attributes) + (disabled ? " disabled" : "") + ">\n";
    }

    private static final String getOption(final String text, final String value, final boolean selected, final String attributes) {
        return "<option value=\"" + getTagAttributeValue(value) + "\"" + sel(selected) + getRawAttributes(attributes) + ">" +
               getLiteralText(text) + "</option>\n";
    }

    private static final String getBeginOptionGroup(final String label, final String value, final String className) {
        return "<optgroup label=\"" + getTagAttributeValue(label) + "\"" +
               (value == null ? "" : " data-value=\"" + getTagAttributeValue(value) + "\"") +
               (StringUtils.isBlank(className) ? "" : " class=\"" + getTagAttributeValue(className) + "\"") + ">\n";
    }

    public static final void printBeginSelect(final PrintWriter out, final String name, final String attributes) {
        printBeginSelect(out, name, attributes, false);
    }

    public static final void printBeginSelect(final PrintWriter out, final String name, final String attributes, final boolean disabled) {
        out.print(getBeginSelect(name, attributes, disabled));
    }

    public static final void printEndSelect(final PrintWriter out) {
        out.print("</select>\n");
    }

    /** Prints an option whose value is its text. */
    public static final void printOption(final PrintWriter out, final String text, final boolean selected) {
        printOption(out, text, text, selected, null);
    }

    public static final void printOption(final PrintWriter out, final String text, final String value, final boolean selected) {
        printOption(out, text, value, selected, null);
    }

    public static final void printOption(final PrintWriter out, final String text, final String value, final boolean selected,
                                         final String attributes) {
        out.print(getOption(text, value, selected, attributes));
    }

    public static final void printBeginOptionGroup(final PrintWriter out, final String label, final String value, final String className) {
        out.print(getBeginOptionGroup(label, value, className));
    }

    public static final void printEndOptionGroup(final PrintWriter out) {
        out.print("</optgroup>\n");
    }

    public static final void writeBeginSelect(final Appendable out, final String name, final String attributes) throws IOException {
        writeBeginSelect(out, name, attributes, false);
    }

    public static final void writeBeginSelect(final Appendable out, final String name, final String attributes, final boolean disabled)
        throws IOException {
        out.append(getBeginSelect(name, attributes, disabled));
    }

    public static final void writeEndSelect(final Appendable out) throws IOException {
        out.append("</select>\n");
    }

    public static final void writeOption(final Appendable out, final String text, final boolean selected) throws IOException {
        writeOption(out, text, text, selected, null);
    }

    public static final void writeOption(final Appendable out, final String text, final String value, final boolean selected)
        throws IOException {
        writeOption(out, text, value, selected, null);
    }

    public static final void writeOption(final Appendable out, final String text, final String value, final boolean selected,
                                         final String attributes) throws IOException {
        out.append(getOption(text, value, selected, attributes));
    }

    public static final void writeBeginOptionGroup(final Appendable out, final String label, final String value, final String className)
        throws IOException {
        out.append(getBeginOptionGroup(label, value, className));
    }

    public static final void writeEndOptionGroup(final Appendable out) throws IOException {
        out.append("</optgroup>\n");
    }
}
