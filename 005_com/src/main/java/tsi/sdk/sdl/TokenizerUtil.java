package tsi.sdk.sdl;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Helpers for showing a position or span of a char buffer in diagnostics, as one source line
 * followed by a marker line underneath.
 */
public class TokenizerUtil {

    private static final int MAX_LINE = 76;

    public static final void printPointer(Appendable out, char[] c, int p) throws IOException {

        printPointer(out, c, p, MAX_LINE);
    }

    public static final void printPointer(Appendable out, char[] c, int p, int maxline) throws IOException {

        // With the default 76 this gives 38 characters before the pointer and 38 from it onward.
        int maxtrail = maxline / 2;

        printPointer(out, c, p, maxline, maxline - maxtrail, maxtrail);
    }

    public static final void printPointer(Appendable out, char[] c, int p, int maxline, int maxlead, int maxtrail)
            throws IOException {

        // The position is clamped into the buffer, so an out-of-range pointer marks the first or
        // last character instead of throwing.
        if (p < 0) p = 0;
        if (p > c.length - 1) p = c.length - 1;

        // first see if can get our leading characters
        int leading = 0;
        // Counting stops at a line break, so the printed excerpt never spans more than the line
        // holding the pointer.
        for (int i = p - 1; i >= 0 && c[i] != '\n' && c[i] != '\r'; i--) {
            if (++leading == maxlead) break;
        }

        // we failed to get to the leang so compensate
        maxtrail += (maxlead - leading);

        // get trailing characters
        int trailing = 0;
        // Trailing counts the pointer character itself, so the excerpt includes the marked
        // character.
        for (int i = p; i < c.length && c[i] != '\n' && c[i] != '\r'; i++) {
            if (++trailing == maxtrail) break;
        }

        // if leading was too small and we have room on the right, add they to the left
        if (leading == maxlead && trailing < maxtrail) {
            // Room unused on the right is handed to the left, keeping the excerpt near maxline
            // wide at the end of a line.
            maxlead += (maxtrail - trailing);
        }

        // get the remainder of the leading chars
        for (int i = p - leading - 1; i >= 0 && c[i] != '\n' && c[i] != '\r'; i--) {
            if (++leading == maxlead) break;
        }

        // The caret goes under column "leading", which is exactly the marked character since the
        // excerpt starts leading characters before it.
        out.append(new String(c, p - leading, (leading + trailing))).append(System.lineSeparator());
        out.append(nchars(leading, ' ')).append(String.valueOf('^')).append(System.lineSeparator());
    }

    public static final void printRange(Appendable out, char[] c, int start, int end) throws IOException {

        printRange(out, c, start, end, MAX_LINE);
    }

    public static final void printRange(Appendable out, char[] c, int start, int end, int maxline) throws IOException {

        // Five characters of context on each side by default; the rest of maxline goes to the
        // range itself.
        printRange(out, c, start, end, maxline, 5, 5);
    }

    public static final void printRange(Appendable out, char[] c, int start, int end, int maxline, int maxlead, int maxtrail)
            throws IOException {

        // Reversed bounds are swapped, so callers may pass the span in either order.
        if (start > end) {
            int t = start;
            start = end;
            end = t;
        }

        // normalize for bounds
        if (start < 0) start = 0;
        if (end > c.length - 1) end = c.length - 1;
        if (start > end) start = end;

        // A single-character span is shown as a pointer rather than a bracketed range.
        if (start == end) {
            printPointer(out, c, start, maxline, maxlead, maxtrail);
            return;
        }

        // get the range trying to be within the maxrange
        int maxrange = maxline - maxlead - maxtrail;
        String range = formrange(c, start, end, maxrange);

        // check for extra room and add it to leading trail
        int extra = maxrange - range.length();
        // Space the range left unused is split evenly between both sides; an odd leftover
        // character is dropped.
        if (extra > 0) {
            maxlead += extra / 2;
            maxtrail += extra / 2;
        }

        // first see if can get our leading characters
        int leading = 0;
        for (int i = start - 1; i >= 0 && c[i] != '\n' && c[i] != '\r'; i--) {
            if (++leading == maxlead) break;
        }

        // we failed to get to the leang so compensate
        maxtrail += (maxlead - leading);

        // get trailing characters
        int trailing = 0;
        // The loop starts at end, which the range already contains, so trailing is one more than
        // the characters shown after it.
        for (int i = end; i < c.length && c[i] != '\n' && c[i] != '\r'; i++) {
            if (++trailing == maxtrail) break;
        }

        // if leading was too small and we have room on the right, add they to the left
        if (leading == maxlead && trailing < maxtrail) {
            maxlead += (maxtrail - trailing);
        }

        // get the remainder of the leading chars
        for (int i = start - leading - 1; i >= 0 && c[i] != '\n' && c[i] != '\r'; i--) {
            if (++leading == maxlead) break;
        }

        // turn it in to strings and build
        String lead = new String(c, start - leading, leading);
        // One less than trailing is taken to skip the end character already printed in the range.
        String trail = new String(c, end + 1, (trailing == 0 ? 0 : trailing - 1));

        // Tabs become single spaces so the marker line, padded with spaces, stays aligned with the
        // text above.
        lead = StringUtil.findReplace(lead, "\t", " ");
        trail = StringUtil.findReplace(trail, "\t", " ");

        // output
        out.append(lead).append(range).append(trail).append(System.lineSeparator());
        // The marker spans the range as |---|, two bars plus length minus two dashes; a range
        // shorter than two still gets both bars.
        out.append(nchars(leading, ' ')).append(String.valueOf('|')).append(nchars(range.length() - 2, '-')).append("|")
                .append(System.lineSeparator());
    }

    /**
     * This is a pretty messy way of trimming the formated range to fit the given max length but it does the job
     * somewhat efficiently. It does the following once it has the original range: -> removes any '\n' or '\r' and replaces them
     * with a space character -> if length of range still exceeds max it tries to find contiguous blocks of whitespace of at least
     * 5 and combine them in to a '...' -> if this still exceeds the length it will half remove the formed center section leaving
     * ... -> return
     */
    private static final String formrange(char[] c, int start, int end, int max) {

        // Both bounds are inclusive, so end - start + 1 characters are taken.
        String range = new String(c, start, (end - start) + 1);

        // clean the range from free line endings
        char[] r = range.toCharArray();
        for (int i = 0; i < r.length; i++) {
            if (r[i] == '\n' || r[i] == '\r') r[i] = ' ';
        }

        // does it now fit
        if (r.length <= max) {
            return new String(r);
        }

        // looks for runs of at least 5 whitespaces to replace with ...
        int spaces = 0;
        int last = 0;
        StringBuilder smaller = new StringBuilder();
        int i;
        // The first and last characters are never counted as whitespace, so the range keeps its
        // visible ends.
        for (i = 1; i < r.length - 1; i++) {
            if (r[i] == ' ') {
                spaces++;
            } else {
                if (spaces >= 5) {
                    // The copy stops before the whitespace run, which the following "..." stands
                    // in for.
                    smaller.append(new String(r, last, (i - last - spaces)));
                    smaller.append("...");
                    last = i;
                }
                spaces = 0;
            }
        }

        // check for edge case at end
        if (spaces >= 5) {
            smaller.append(new String(r, last, (i - last - spaces)));
            smaller.append("...");
            last = i;
        }

        // append last
        smaller.append(new String(r, last, (r.length - last)));

        // does it now fit
        if (smaller.length() <= max) {
            return smaller.toString();
        }

        int ll, lr;
        // For even max, say 20: 9 + 3 + 8 = 20; for odd max, say 21: 9 + 3 + 9 = 21.
        if (max % 2 == 0) {
            ll = (max / 2) - 1;
            lr = (max / 2) - 2;
        } else {
            ll = ((max - 1) / 2) - 1;
            lr = ((max - 1) / 2) - 1;
        }

        // we still didn't get it small enough so cut it out
        String left = smaller.substring(0, ll);
        String right = smaller.substring(smaller.length() - lr);

        return left + "..." + right;
    }

    private static final String nchars(int n, char c) {
        StringBuilder ret = new StringBuilder();
        // Negative counts give an empty string.
        ret.append(String.valueOf(c).repeat(Math.max(0, n)));
        return ret.toString();
    }

    /**
     * Only spaces and tabs are skipped; line breaks end the skip. Returns c.length if only
     * whitespace remains.
     */
    public static final int skipWhitespace(char[] c, int index) {
        int i = index;
        while (i < c.length) {
            switch (c[i]) {
                case ' ', '\t' -> {
                    i++;
                    continue;
                }
                default -> {
                    return i; // not whitespaces so done
                }
            }
        }

        return i;
    }

    /**
     * Only the plain space character counts; tabs and line breaks do not stop the scan.
     */
    public static final int getNextSpaceCharacterOrEnd(char[] c, int start) {
        int i = start;
        final int len = c.length;
        while (i < len) {
            if (c[i] == ' ') {
                break;
            }

            i++;
        }

        return i;
    }

    public static void logRange(PrintWriter log, char[] chars, int start, int end) {
        StringBuilder buff = new StringBuilder();
        // Any IOException is handled by runIOOperationSafe; appending to a StringBuilder does not
        // itself raise one.
        IOUtil.runIOOperationSafe(() -> TokenizerUtil.printRange(buff, chars, start, end));
        StringUtil.getLines(buff.toString()).forEach(log::println);
    }
}
