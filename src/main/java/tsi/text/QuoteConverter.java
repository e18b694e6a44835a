/*
 * Turns plain-text mail with quote markers into HTML, wrapping each quote level in a blockquote
 * element of class mailquote. getLines splits the text and, for each line, counts the quote
 * characters in its leading run of quote characters and whitespace, then strips that run. Both
 * convert methods walk those lines, opening or closing blockquote tags by the change in depth from
 * the previous line, joining lines of equal depth with <BR>, escaping text through HtmlUtil and
 * closing every level still open at the end.
 */
package tsi.text;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.StringWriteUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class QuoteConverter {
    /**
     * Holds one input line after its quote prefix is removed, together with how many quote
     * characters that prefix held.
     */
    private static final class Line {
        private final String text;
        private final int quoteDepth;

        private Line(String text, int quoteDepth) {
            this.text = text;
            this.quoteDepth = quoteDepth;
        }

        public final String getText() {
            return text;
        }

        public final int getQuoteDepth() {
            return quoteDepth;
        }
    }

    private final Set<Character> quoteStartCharacters;

    /**
     * Guava's copyOf takes a snapshot, so later changes to the caller's set do not affect this
     * converter; a null element makes it throw.
     */
    public static final QuoteConverter getInstance(Set<Character> quoteStartCharacters) {
        return new QuoteConverter(ImmutableSet.copyOf(quoteStartCharacters));
    }

    public static final QuoteConverter getDefaultInstance() {
        return new QuoteConverter(ImmutableSet.of('>', '|'));
    }

    private QuoteConverter(Set<Character> quoteStartCharacters) {
        this.quoteStartCharacters = quoteStartCharacters;
    }

    /**
     * Streams the HTML into out; null or empty text writes nothing. For "a\n> b\nc" the lines are
     * (a,0), (b,1), (c,0), giving a, a newline and opening tag, b, a closing tag and newline, then
     * c.
     */
    public final void convert(CharSequence text, Appendable out) {
        if (StringUtils.isEmpty(text)) {
            return;
        }

        int lastDepth = 0;
        // Set once output exists, so the first opening tag gets no leading newline and <BR> only
        // goes between lines; an empty first line at depth zero leaves it unset.
        boolean hasWritten = false;
        for (Line line : getLines(text)) {
            int depth = line.getQuoteDepth();
            int depthDifference = depth - lastDepth;
            if (depthDifference < 0) {
                depthDifference = Math.abs(depthDifference);
                for (int i = 0; i < depthDifference; i++) {
                    StringWriteUtil.safeAppend(out, "</blockquote>\n");
                }
                // Closing tags count as output, so a later same-depth line gets a <BR>.
                if (!hasWritten) {
                    hasWritten = true;
                }
            } else if (depthDifference > 0) {
                for (int i = 0; i < depthDifference; i++) {
                    if (hasWritten) {
                        StringWriteUtil.safeAppend(out, "\n<blockquote class=\"mailquote\">");
                    } else {
                        StringWriteUtil.safeAppend(out, "<blockquote class=\"mailquote\">");
                        hasWritten = true;
                    }
                }
            } else {
                if (hasWritten) {
                    StringWriteUtil.safeAppend(out, "<BR>");
                }
            }

            HtmlUtil.printLiteralText(out, line.getText());
            hasWritten |= !line.getText().isEmpty();
            lastDepth = depth;
        }
        for (int i = 0; i < Math.max(0, lastDepth); i++) {
            StringWriteUtil.safeAppend(out, "</blockquote>\n");
        }
    }

    /**
     * Same rendering built in memory, but blank input, including null or whitespace only, is
     * returned unchanged, and the buffer being non-empty takes the place of the written flag.
     */
    public final String convert(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }

        int lastDepth = 0;
        StringBuilder result = new StringBuilder();
        for (Line line : getLines(text)) {
            int depth = line.getQuoteDepth();
            int depthDifference = depth - lastDepth;
            if (depthDifference < 0) {
                depthDifference = Math.abs(depthDifference);
                result.append("</blockquote>\n".repeat(Math.max(0, depthDifference)));
            } else if (depthDifference > 0) {
                for (int i = 0; i < depthDifference; i++) {
                    if (!result.isEmpty()) {
                        result.append('\n');
                    }
                    result.append("<blockquote class=\"mailquote\">");
                }
            } else {
                if (!result.isEmpty()) {
                    result.append("<BR>");
                }
            }

            result.append(HtmlUtil.getLiteralText(line.getText()));
            lastDepth = depth;
        }
        result.append("</blockquote>\n".repeat(Math.max(0, lastDepth)));
        return result.toString();
    }

    private final List<Line> getLines(CharSequence text) {
        Iterator<String> textLines = StringUtil.getLines(text.toString()).iterator();

        List<Line> lines = new ArrayList<>();
        while (textLines.hasNext()) {
            String lineText = textLines.next();

            // Depth counts only quote characters in the prefix. For " > > hi" the prefix is five
            // characters, depth is 2 and the text becomes "hi".
            int depth = 0;
            int len = lineText.length();
            // Ends as the index of the last prefix character, so the prefix length is this plus
            // one.
            int lastQuoteChar = -1;
            for (int i = 0; i < len; ) {
                char c = lineText.charAt(i);
                if (Character.isWhitespace(c)) {
                    lastQuoteChar++;
                    i++;
                } else if (quoteStartCharacters.contains(c)) {
                    depth++;
                    lastQuoteChar++;
                    i++;
                } else {
                    break;
                }
            }

            // Lines with no quote character keep their leading whitespace.
            if (depth == 0) {
                lines.add(new Line(lineText, 0));
            } else {
                int start = lastQuoteChar + 1;
                // A line made only of prefix becomes empty text at its depth.
                if (start == len) {
                    lineText = "";
                } else {
                    lineText = lineText.substring(lastQuoteChar + 1);
                }

                lines.add(new Line(lineText, depth));
            }
        }
        return lines;
    }
}
