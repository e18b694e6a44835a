// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// The Traction content parser: reads an entry's HTML and reports, in order, items (the elements
// named by itemizeElement, their tags kept as text in the item; an item's id and labels come from
// its traction_rs attribute "[[0N]][[label]]..."; text outside them goes into an implied item,
// with id 0 or the id of a leading "[[0N]]", which a blank line ends), markup (as
// text), white space, images, and in the text: wiki links "[[[...]]]", rapid selectors
// "[[...]]", quoted text "\"...\"", URLs ("scheme://..." or implied "www...."), mentions
// ("@name" or "@\"Full Name\"", when the Notifiable knows the user) and entry references (a
// recognized project name followed by an entry number, see EntryReference). It reads HTML
// leniently and does not use the document type (ODT) file.
package com.jaxo.traction;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.jaxo.jasp.element.Attr;
import com.jaxo.jasp.element.Tag;

public class Parser {

    private static final String[] URL_SCHEMES = { "http://", "https://", "ftp://", "file://", "news:", "mailto:" };
    /** A leading item marker "[[0N]]". */
    private static final java.util.regex.Pattern ITEM_MARKER = java.util.regex.Pattern.compile("^\\[\\[\\s*0(\\d{1,9})\\s*\\]\\]");

    private final PrintWriter log;
    private final String odtPath;
    private final String encoding;
    private final Set<String> itemizeElements = new LinkedHashSet<String>();

    /**
     * @param log where messages go, or null
     * @param odtPath the document type file (not read by this parser)
     * @param encoding the default input encoding
     */
    public Parser(PrintWriter log, String odtPath, String encoding) {
        this.log = log;
        this.odtPath = odtPath;
        this.encoding = encoding;
    }

    /** Makes elements of the name (any case) items. */
    public void itemizeElement(String elementName) {
        this.itemizeElements.add(elementName.toUpperCase());
    }

    /**
     * Parses the input, in the given encoding (the default one when null), reporting to the
     * notifiable. A {@link ParsingCompleteException} from the notifiable ends the parse early
     * without error.
     */
    public void parse(InputStream input, Notifiable notifiable, String encodingName) throws IOException {
        final String name = (encodingName != null) ? encodingName : this.encoding;
        final Charset charset = (name != null) ? Charset.forName(name) : Charset.defaultCharset();
        final String text = new String(input.readAllBytes(), charset);
        try {
            new Run(text, notifiable).run();
        } catch (ParsingCompleteException e) {
            if (this.log != null) {
                this.log.println("Parsing completed early: " + e.getMessage());
            }
        }
    }

    @Override
    public String toString() {
        return "Parser[" + this.odtPath + ", items=" + this.itemizeElements + "]";
    }

    /** One parse. */
    private final class Run {

        private final String text;
        private final Notifiable n;
        private Item item;
        /** The open itemize elements of the current item, innermost first. */
        private final java.util.ArrayDeque<String> open = new java.util.ArrayDeque<String>();

        private Run(String text, Notifiable n) {
            this.text = text;
            this.n = n;
        }

        private void run() {
            this.n.notifyStartEntry();
            final int len = this.text.length();
            int segmentStart = 0;
            int pos = 0;
            while (pos < len) {
                if (this.text.charAt(pos) != '<') {
                    pos++;
                    continue;
                }
                if (this.text.startsWith("<!--", pos)) {
                    final int close = this.text.indexOf("-->", pos + 4);
                    final int end = (close < 0) ? len : (close + 3);
                    parseText(this.text.substring(segmentStart, pos));
                    ensureItem();
                    this.n.notifyText(this.text.substring(pos, end));
                    segmentStart = pos = end;
                    continue;
                }
                final Tag tag = Tag.read(this.text, pos);
                if (tag == null) {
                    pos++;
                    continue;
                }
                parseText(this.text.substring(segmentStart, pos));
                handleTag(tag);
                pos += tag.toStringAsIs().length();
                segmentStart = pos;
            }
            parseText(this.text.substring(segmentStart));
            endItem();
            this.n.notifyEndEntry();
        }

        private void handleTag(Tag tag) {
            final String name = tag.getName();
            if (Parser.this.itemizeElements.contains(name)) {
                if (tag.isEndTag()) {
                    ensureItem();
                    this.n.notifyText(tag.toStringAsIs());
                    if (this.open.contains(name)) {
                        while (!this.open.pop().equals(name)) {
                            // elements left open inside it end with it
                        }
                        if (this.open.isEmpty()) {
                            endItem();
                        }
                    }
                } else {
                    // a new block ends the item when none is open, or when the item is an open P
                    if (this.open.isEmpty() || ((this.open.size() == 1) && "P".equals(this.open.peek()))) {
                        endItem();
                        final String rs = getRs(tag);
                        final int id = getItemId(rs);
                        startItem(new Item(id, name));
                        this.n.notifyText(withoutRs(tag));
                        notifyRsBlocks((id > 0) ? rs.substring(rs.indexOf("]]") + 2) : rs);
                    } else {
                        this.n.notifyText(withoutRs(tag));
                        notifyRsBlocks(getRs(tag));
                    }
                    if (!tag.isEmptyElement()) {
                        this.open.push(name);
                    } else if (this.open.isEmpty()) {
                        endItem();
                    }
                }
            } else if (!tag.isEndTag() && name.equals("IMG")) {
                ensureItem();
                this.n.notifyStartImage(tag);
            } else {
                ensureItem();
                this.n.notifyText(tag.toStringAsIs());
            }
        }

        /** The value of the tag's traction_rs attribute ("[[02]][[label]]..."), or "". */
        private String getRs(Tag tag) {
            final Attr attr = tag.getAttlist().getAttr("traction_rs");
            return ((attr == null) || (attr.getRawValue() == null)) ? "" : attr.getRawValue().trim();
        }

        /** The tag as written, less its traction_rs attribute. */
        private String withoutRs(Tag tag) {
            return tag.toStringAsIs().replaceFirst("(?i)\\s+traction_rs\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", "");
        }

        /** Reports the "[[...]]" blocks of a traction_rs value as rapid selectors. */
        private void notifyRsBlocks(String rs) {
            int i = rs.indexOf("[[");
            while (i >= 0) {
                final int close = rs.indexOf("]]", i + 2);
                if (close < 0) {
                    break;
                }
                this.n.notifyRsExpression(new RapidSelector(rs.substring(i, close + 2)));
                i = rs.indexOf("[[", close + 2);
            }
        }

        /** The item id of a leading item marker "[[0N]]" of a traction_rs value, or 0. */
        private int getItemId(String rs) {
            final java.util.regex.Matcher m = ITEM_MARKER.matcher(rs);
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        }

        private void startItem(Item newItem) {
            this.item = newItem;
            this.n.notifyStartItem(newItem);
        }

        private void ensureItem() {
            if (this.item == null) {
                startItem(new Item(0, "#IMPLIED"));
            }
        }

        private void endItem() {
            if (this.item != null) {
                final Item ended = this.item;
                this.item = null;
                this.open.clear();
                this.n.notifyEndItem(ended);
            }
        }

        /** Reports the text between two tags. */
        private void parseText(String s) {
            final int len = s.length();
            int plainStart = 0;
            int i = 0;
            while (i < len) {
                final char c = s.charAt(i);
                int end;
                if (Character.isWhitespace(c)) {
                    end = i;
                    while ((end < len) && Character.isWhitespace(s.charAt(end))) {
                        end++;
                    }
                    flushPlain(s, plainStart, i);
                    this.n.notifyWhiteSpaces(s.substring(i, end));
                    // outside block elements a blank line ends the item
                    if (this.open.isEmpty() && (s.substring(i, end).replace("\r", "").indexOf("\n\n") >= 0)) {
                        endItem();
                    }
                } else if (s.startsWith("[[", i) && (s.indexOf("]]", i + 2) > i)) {
                    flushPlain(s, plainStart, i);
                    end = tryBrackets(s, i);
                } else if ((c == '"') && ((end = s.indexOf('"', i + 1)) > i)) {
                    flushPlain(s, plainStart, i);
                    end++;
                    ensureItem();
                    this.n.notifyQuotedExpression(new QuotedExpression(s.substring(i, end)));
                } else if (atWordStart(s, i) && mayStartSpecial(s, i)) {
                    flushPlain(s, plainStart, i);
                    plainStart = i;
                    end = tryUrl(s, i);
                    if (end == i) {
                        end = tryMention(s, i);
                    }
                    if (end == i) {
                        end = tryEntryReference(s, i);
                    }
                    if (end == i) {
                        i++;
                        continue;
                    }
                } else {
                    i++;
                    continue;
                }
                i = end;
                plainStart = end;
            }
            flushPlain(s, plainStart, len);
        }

        private void flushPlain(String s, int start, int end) {
            if (end > start) {
                ensureItem();
                this.n.notifyText(s.substring(start, end));
            }
        }

        private boolean atWordStart(String s, int i) {
            if (i == 0) {
                return true;
            }
            final char p = s.charAt(i - 1);
            return Character.isWhitespace(p) || ("([{>'\"".indexOf(p) >= 0);
        }

        /** Whether a URL, mention or entry reference may start here. */
        private boolean mayStartSpecial(String s, int i) {
            final char c = s.charAt(i);
            return (c == '@') || Character.isLetter(c);
        }

        /** Wiki links and rapid selectors; returns the end, or i when there is none. */
        private int tryBrackets(String s, int i) {
            if (s.startsWith("[[[", i)) {
                final int close = s.indexOf("]]]", i + 3);
                if (close > i) {
                    ensureItem();
                    this.n.notifyRsExpression(new WikiLink(s.substring(i + 3, close)));
                    return close + 3;
                }
            }
            if (s.startsWith("[[", i)) {
                final int close = s.indexOf("]]", i + 2);
                final int markerId = ((close > i) && (this.item == null)) ? getItemId(s.substring(i, close + 2)) : 0;
                if (markerId > 0) {
                    // an item marker "[[0N]]" opening a plain-text item gives the item its id
                    startItem(new Item(markerId, "#IMPLIED"));
                    return close + 2;
                }
                if (close > i) {
                    ensureItem();
                    this.n.notifyRsExpression(new RapidSelector(s.substring(i, close + 2)));
                    return close + 2;
                }
            }
            return i;
        }

        private int tryUrl(String s, int i) {
            boolean implied = false;
            int bodyStart = -1;
            for (String scheme : URL_SCHEMES) {
                if (s.regionMatches(true, i, scheme, 0, scheme.length())) {
                    bodyStart = i + scheme.length();
                    break;
                }
            }
            if ((bodyStart < 0) && s.regionMatches(true, i, "www.", 0, 4)) {
                implied = true;
                bodyStart = i + 4;
            }
            if (bodyStart < 0) {
                return i;
            }
            int end = bodyStart;
            while ((end < s.length()) && !Character.isWhitespace(s.charAt(end)) && ("\"<>".indexOf(s.charAt(end)) < 0)) {
                end++;
            }
            while ((end > bodyStart) && (".,;:!?)]}'".indexOf(s.charAt(end - 1)) >= 0)) {
                end--;
            }
            if (end == bodyStart) {
                return i;
            }
            ensureItem();
            this.n.notifyURL(new URL(s.substring(i, end), implied));
            return end;
        }

        private int tryMention(String s, int i) {
            if ((s.charAt(i) != '@') || (i + 1 >= s.length())) {
                return i;
            }
            final String name;
            int end;
            if (s.charAt(i + 1) == '"') {
                final StringBuilder b = new StringBuilder();
                end = i + 2;
                while ((end < s.length()) && (s.charAt(end) != '"')) {
                    if ((s.charAt(end) == '\\') && (end + 1 < s.length())) {
                        end++;
                    }
                    b.append(s.charAt(end));
                    end++;
                }
                if (end >= s.length()) {
                    return i;
                }
                end++;
                name = b.toString();
            } else {
                end = i + 1;
                while ((end < s.length()) && Mention.isBareNameChar(s.charAt(end))) {
                    end++;
                }
                while ((end > i + 1) && Mention.isTrailingPunctuation(s.charAt(end - 1))) {
                    end--;
                }
                name = s.substring(i + 1, end);
            }
            if (name.isEmpty()) {
                return i;
            }
            final int userId = this.n.getUserId(name);
            if (userId < 0) {
                return i;
            }
            ensureItem();
            this.n.notifyMention(new Mention(name, userId, s.substring(i, end)));
            return end;
        }

        private int tryEntryReference(String s, int i) {
            final List<String> projects = EntryReference.projectsLongestFirst();
            for (String project : projects) {
                if (!s.startsWith(project, i)) {
                    continue;
                }
                int p = i + project.length();
                final int numStart = p;
                while ((p < s.length()) && Character.isDigit(s.charAt(p))) {
                    p++;
                }
                if ((p == numStart) || (p - numStart > 9)) {
                    continue;
                }
                final int entryId = Integer.parseInt(s.substring(numStart, p));
                int itemId = -1;
                int attachNum = -1;
                if ((p + 1 < s.length()) && ((s.charAt(p) == '.') || (s.charAt(p) == '@')) && Character.isDigit(s.charAt(p + 1))) {
                    final char sep = s.charAt(p);
                    int q = p + 1;
                    while ((q < s.length()) && Character.isDigit(s.charAt(q)) && (q - p <= 9)) {
                        q++;
                    }
                    final int number = Integer.parseInt(s.substring(p + 1, q));
                    if (sep == '.') {
                        itemId = number;
                    } else {
                        attachNum = number;
                    }
                    p = q;
                }
                if ((p < s.length()) && Character.isLetterOrDigit(s.charAt(p))) {
                    continue;
                }
                ensureItem();
                this.n.notifyEntryReference(new EntryReference(s.substring(i, p), EntryReference.indexOfProject(project),
                        entryId, itemId, attachNum));
                return p;
            }
            return i;
        }
    }
}
