// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// A tag read from the input: its name, whether it ends an element, its attributes and its text as
// it stood in the input. Also holds the lenient tag reader used by the parsers of this stand-in.
package com.jaxo.jasp.element;

public class Tag {

    private final String name;
    private final boolean endTag;
    private final boolean emptyElement;
    private final Attlist attlist;
    private final String asIs;

    public Tag(String name, boolean endTag, boolean emptyElement, Attlist attlist, String asIs) {
        this.name = name;
        this.endTag = endTag;
        this.emptyElement = emptyElement;
        this.attlist = attlist;
        this.asIs = asIs;
    }

    /** The element name in upper case. */
    public String getName() {
        return this.name;
    }

    public boolean isEndTag() {
        return this.endTag;
    }

    /** Whether the tag was written as "<name ... />". */
    public boolean isEmptyElement() {
        return this.emptyElement;
    }

    public Attlist getAttlist() {
        return this.attlist;
    }

    /** The tag exactly as it stood in the input. */
    public String toStringAsIs() {
        return this.asIs;
    }

    @Override
    public String toString() {
        return this.asIs;
    }

    /**
     * Reads the tag that starts at text[start] (a '<' followed by a name or '/'), or returns null
     * when there is no well-formed tag there. The tag ends at the first '>' outside a quoted
     * attribute value.
     */
    public static Tag read(String text, int start) {
        final int n = text.length();
        int pos = start + 1;
        boolean end = false;
        if ((pos < n) && (text.charAt(pos) == '/')) {
            end = true;
            pos++;
        }
        final int nameStart = pos;
        while ((pos < n) && isNameChar(text.charAt(pos))) {
            pos++;
        }
        if ((pos == nameStart) || !Character.isLetter(text.charAt(nameStart))) {
            return null;
        }
        final String name = text.substring(nameStart, pos).toUpperCase();
        final Attlist attlist = new Attlist();
        boolean empty = false;
        while (pos < n) {
            final char c = text.charAt(pos);
            if (c == '>') {
                return new Tag(name, end, empty, attlist, text.substring(start, pos + 1));
            }
            if (Character.isWhitespace(c)) {
                pos++;
                continue;
            }
            if (c == '/') {
                empty = true;
                pos++;
                continue;
            }
            empty = false;
            final int attrStart = pos;
            while ((pos < n) && !Character.isWhitespace(text.charAt(pos)) && ("=>/".indexOf(text.charAt(pos)) < 0)) {
                pos++;
            }
            if (pos == attrStart) {
                pos++;
                continue;
            }
            final String attrName = text.substring(attrStart, pos);
            int p = pos;
            while ((p < n) && Character.isWhitespace(text.charAt(p))) {
                p++;
            }
            String value = null;
            if ((p < n) && (text.charAt(p) == '=')) {
                p++;
                while ((p < n) && Character.isWhitespace(text.charAt(p))) {
                    p++;
                }
                if ((p < n) && ((text.charAt(p) == '"') || (text.charAt(p) == '\''))) {
                    final char q = text.charAt(p);
                    final int close = text.indexOf(q, p + 1);
                    if (close < 0) {
                        return null;
                    }
                    value = text.substring(p + 1, close);
                    p = close + 1;
                } else {
                    final int vStart = p;
                    while ((p < n) && !Character.isWhitespace(text.charAt(p)) && (text.charAt(p) != '>')) {
                        p++;
                    }
                    value = text.substring(vStart, p);
                }
                pos = p;
            }
            attlist.add(new Attr(attrName, value));
        }
        return null;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || (c == '-') || (c == '_') || (c == ':') || (c == '.');
    }
}
