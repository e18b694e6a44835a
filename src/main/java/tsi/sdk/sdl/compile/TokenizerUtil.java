package tsi.sdk.sdl.compile;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

public class TokenizerUtil {

	/** the default maximum line length before we start dropping characters */
	private static final int MAX_LINE = 76;

	/**
	 * shows the pointer at the error location from the array of chars using the default MAX_LINE
	 * 
	 * @param out
	 * @param c
	 * @param p
	 * @throws IOException
	 */
	public static final void printPointer(Appendable out, char[] c, int p) throws IOException {
		printPointer(out, c, p, MAX_LINE);
	}

	/**
	 * shows the pointer at the error location from the array of chars using the specified max line length
	 * 
	 * @param out
	 * @param c
	 * @param p
	 * @throws IOException
	 */
	public static final void printPointer(Appendable out, char[] c, int p, int maxline) throws IOException {
		// Splits maxline between the two sides, giving the odd character to the leading side; with
		// 76 both sides get 38, with 75 the lead gets 38 and the trail 37.
		int maxtrail = maxline / 2;
		printPointer(out, c, p, maxline, maxline - maxtrail, maxtrail);
	}

	/**
	 * shows the pointer at the error location from the array of chars using the specified max line length and the
	 * maximum number of leading and trailing characters that should be included
	 * 
	 * @param out
	 * @param c
	 * @param p
	 * @throws IOException
	 */
	public static final void printPointer(Appendable out, char[] c, int p, int maxline, int maxlead, int maxtrail)
			throws IOException {
		// Clamps p into the array so the scans below stay in bounds. An empty array still leaves p
		// at -1, and the String built later then throws.
		if (p < 0)
			p = 0;
		if (p > c.length - 1)
			p = c.length - 1;

		int leading = 0;
		// Counts back from p to the start of the line, stopping at a line break or once maxlead
		// characters have been taken.
		for (int i = p - 1; i >= 0 && c[i] != '\n' && c[i] != '\r'; i--) if (++leading == maxlead) {
			break;
		}
		// Leading room that the line did not use is handed to the trailing side, so a pointer near
		// the line start still shows about maxlead + maxtrail characters.
		maxtrail += maxlead - leading;
		int trailing = 0;
		// Counts forward from p itself, so the pointed-at character is part of the trailing run;
		// trailing is at least 1 unless c[p] is a line break.
		for (int i = p; i < c.length && c[i] != '\n' && c[i] != '\r'; i++) if (++trailing == maxtrail) {
			break;
		}
		// If the trail hit a line end early while the lead was full, the unused trailing room goes
		// back to the lead, and the second backward scan below carries on from where the first one
		// stopped.
		if (leading == maxlead && trailing < maxtrail) {
			maxlead += maxtrail - trailing;
		}
		for (int i = p - leading - 1; i >= 0 && c[i] != '\n' && c[i] != '\r'; i--) if (++leading == maxlead) {
			break;
		}
		out.append(new String(c, p - leading, leading + trailing)).append(System.lineSeparator());
		// The caret sits under index p because exactly leading characters come before p on the
		// printed line.
		out.append(nchars(leading, ' ')).append(String.valueOf('^')).append(System.lineSeparator());
	}

	/**
	 * shows the range in the array of chars using the default MAX_LINE
	 * 
	 * @param out
	 * @param c
	 * @param start
	 * @param end
	 * @throws IOException
	 */
	public static final void printRange(Appendable out, char[] c, int start, int end) throws IOException {
		printRange(out, c, start, end, MAX_LINE);
	}

	/**
	 * shows the range in the array of chars using the specified max line length
	 * 
	 * @param out
	 * @param c
	 * @param start
	 * @param end
	 * @param maxline
	 * @throws IOException
	 */
	public static final void printRange(Appendable out, char[] c, int start, int end, int maxline) throws IOException {
		printRange(out, c, start, end, maxline, 5, 5);
	}

	/**
	 * shows the range in the array of chars using the specified max line length including the maximum number of leading
	 * and trailing characters that should be included
	 * 
	 * @param out
	 * @param c
	 * @param start
	 * @param end
	 * @param maxline
	 * @throws IOException
	 */
	public static final void printRange(Appendable out, char[] c, int start, int end, int maxline, int maxlead,
			int maxtrail) throws IOException {
		// Accepts start and end in either order.
		if (start > end) {
			int t = start;
			start = end;
			end = t;
		}
		if (start < 0)
			start = 0;
		if (end > c.length - 1)
			end = c.length - 1;
		if (start > end)
			start = end;

		// A one-character range is shown with the caret form instead of a bracket.
		if (start == end) {
			printPointer(out, c, start, maxline, maxlead, maxtrail);
			return;
		}

		// Room left for the range text once the lead and trail allowances are set aside; formrange
		// shortens the text to fit it.
		int maxrange = maxline - maxlead - maxtrail;
		String range = formrange(c, start, end, maxrange);
		int extra = maxrange - range.length();
		// Space the shortened range did not use is split evenly between lead and trail; with an
		// odd extra, one character is dropped.
		if (extra > 0) {
			maxlead += extra / 2;
			maxtrail += extra / 2;
		}

		int leading = 0;
		for (int i = start - 1; i >= 0 && c[i] != '\n' && c[i] != '\r'; i--) if (++leading == maxlead) {
			break;
		}
		maxtrail += maxlead - leading;
		int trailing = 0;
		for (int i = end; i < c.length && c[i] != '\n' && c[i] != '\r'; i++) if (++trailing == maxtrail) {
			break;
		}
		if (leading == maxlead && trailing < maxtrail) {
			maxlead += maxtrail - trailing;
		}
		for (int i = start - leading - 1; i >= 0 && c[i] != '\n' && c[i] != '\r'; i--) if (++leading == maxlead) {
			break;
		}
		String lead = new String(c, start - leading, leading);
		// The trailing count includes c[end], which is already inside range, so one is taken off
		// and the trail starts after end.
		String trail = new String(c, end + 1, trailing == 0 ? 0 : trailing - 1);

		// Tabs in the context become single spaces so the bracket line below keeps its columns.
		// Tabs inside range are left as they are.
		lead = StringUtil.findReplace(lead, "\t", " ");
		trail = StringUtil.findReplace(trail, "\t", " ");

		out.append(lead).append(range).append(trail).append(System.lineSeparator());
		// Draws |---| under the range, with its ends under the range's first and last printed
		// characters; for a range of length 2 no dashes are drawn.
		out.append(nchars(leading, ' ')).append(String.valueOf('|')).append(nchars(range.length() - 2, '-'))
				.append("|").append(System.lineSeparator());
	}

	/**
	 * shortens the range if it is too big and returns the formatted range as a String
	 * 
	 * @param c
	 * @param start
	 * @param end
	 * @param max
	 * @return
	 */
	private static final String formrange(char[] c, int start, int end, int max) {
		// Line breaks become spaces so the range prints on one line without changing its length.
		String range = new String(c, start, end - start + 1);
		char[] r = range.toCharArray();
		for (int i = 0; i < r.length; i++) {
			if (r[i] == '\n' || r[i] == '\r')
				r[i] = ' ';
		}
		if (r.length <= max)
			return new String(r);

		// find all runs of five or more spaces and replace them with ...
		int spaces = 0;
		int last = 0;
		StringBuilder smaller = new StringBuilder();
		int i;
		// Starts at 1 and stops before the last index, so the first and last characters are never
		// part of a collapsed run.
		for (i = 1; i < r.length - 1; i++) {
			if (r[i] == ' ') {
				spaces++;
			} else {
				if (spaces >= 5) {
					// Copies the text from the previous cut up to just before the run of spaces,
					// and the run is replaced by "...".
					smaller.append(new String(r, last, i - last - spaces));
					smaller.append("...");
					last = i;
				}
				spaces = 0;
			}
		}
		// Handles a run of spaces that reaches the second-to-last character.
		if (spaces >= 5) {
			smaller.append(new String(r, last, i - last - spaces));
			smaller.append("...");
			last = i;
		}
		smaller.append(new String(r, last, r.length - last));

		if (smaller.length() <= max) {
			return smaller.toString();
		}
		// keep the beginning and the end of the range and elide the middle
		int ll, lr;
		// The left and right parts plus the 3-character "..." make max - 3 characters for an even
		// max and max - 2 for an odd one; for max 10 the parts are 4 and 3, 7 characters in all.
		if (max % 2 == 0) {
			ll = (max / 2) - 1;
			lr = (max / 2) - 2;
		} else {
			ll = ((max - 1) / 2) - 1;
			lr = ((max - 1) / 2) - 1;
		}
		String left = smaller.substring(0, ll);
		String right = smaller.substring(smaller.length() - lr);
		return left + "..." + right;
	}

	/**
	 * returns a string composed of n chars of c
	 * 
	 * @param n
	 * @param c
	 * @return
	 */
	private static final String nchars(int n, char c) {
		StringBuilder ret = new StringBuilder();
		ret.append(String.valueOf(c).repeat(Math.max(0, n)));
		return ret.toString();
	}

	public static final int skipWhitespace(char[] c, int index) {
		int i = index;
		// Skips only spaces and tabs; line breaks stop the scan. Returns c.length if the rest of
		// the array is blank.
		computeIndex: while (i < c.length) {
			switch (c[i]) {
			case ' ':
			case '\t':
				i++;
				break;

			default:
				break computeIndex;
			}
		}
		return i;
	}

	/**
	 * Returns the index of the first character <code>' '</code> at or after the given <code>start</code> index, or
	 * {@code c.length} if there is none.
	 * 
	 * @param c
	 * @param start
	 */
	public static final int getNextSpaceCharacterOrEnd(char[] c, int start) {
		int i = start, len = c.length;
		for (; i < len && c[i] != ' '; i++);
		return i;
	}

	public static void logRange(PrintWriter log, char[] chars, int start, int end) {
		StringBuilder buff = new StringBuilder();
		// An IOException is not expected when appending to a StringBuilder; the output is then
		// written out one line at a time.
		IOUtil.runIOOperationSafe(() -> printRange(buff, chars, start, end));
		StringUtil.getLines(buff.toString()).forEach(log::println);
	}

}
