package com.bralatix.sdk.util;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * This code uses an LCS algorithm to compute diffs.
 */
public class Diff {

	/**
	 * Maximum number of characters to process the word diff for (for both A and B parts).
	 * <p>
	 * Above this size consecutive added and removed lines are not collapsed into
	 * changed lines, to avoid the cost of a word-level LCS over very long text.
	 * </p>
	 */
	private static final int MAX_CHARACTER_DIFF = 10_000;

	/**
	 * Options for controlling the difference format.
	 */
	public static final class Options {

		/**
		 * Creates options with one line of context and a minimum correlation of one.
		 */
		public Options() {
			context = 1;
			minCorrelation = 1;
		}

		public String beforeChange = "<span class=\"diff-change\">";
		public String afterChange = "</span>";

		/**
		 * Amount of context (in number of lines) to show before and after the delta.
		 * A negative value will show all lines.
		 */
		public int context;

		/**
		 * Minimum number of shared words for an added and a removed line to be paired as a change.
		 */
		public int minCorrelation;

	}

	/**
	 * Represents an ordered pair of sequences that we want to compute
	 * the difference for.
	 */
	public interface Sequences {

		/**
		 * @return Number of items in the "before" sequence.
		 */
		public int getM();

		/**
		 * @return Number of items in the "after" sequence.
		 */
		public int getN();

		/**
		 * @param i Index in the "before" sequence to compare.
		 * @param j Index in the "after" sequence to compare.
		 * @return True if the items at indexes i and j are the same.
		 */
		public boolean areEqual(int i, int j);

	}

	/**
	 * Utility main to test out the difference of two files.
	 */
	public static final void main(String[] args) throws IOException {
		try {
			compute(new FileReader(args[0]),
					new FileReader(args[1]),
					new Options());
		} catch (Error ex) {
			ex.printStackTrace();
		}
	}
        
	public static final Difference computePropertyDiff(String A, String B,
			boolean isList) {
		Difference ret;

		// Blank or whitespace-only values count as absent, so "" versus "  " yields an empty SAME
		// instance rather than a change.
		A = StringUtils.trimToNull(A);
		B = StringUtils.trimToNull(B);

		if ((A == null) && (B == null)) {
			ret = Difference.createEmptyInstance();
		} else if (A == null) {
			ret = Difference.createInstance(null, B, Difference.Type.ADDED);
		} else if (B == null) {
			ret = Difference.createInstance(A, null, Difference.Type.REMOVED);
		} else if (!isList) {
			if (A.equals(B)) {
				ret = Difference.createInstance(A, B, Difference.Type.SAME);
			} else {
				ret = Difference.createInstance(A, B, Difference.Type.CHANGED);
			}
		} else {

			ArrayList<String> listA = asList(A);
			ArrayList<String> listB = asList(B);
			// Items present in both lists are dropped from each, so the result shows only what is
			// unique to each side; order within a list is ignored.
			removeDuplicates(listA, listB);
			String uniqueA = NativeTypeConversion.list2string(listA, true);
			String uniqueB = NativeTypeConversion.list2string(listB, true);

			// Both lists emptied means every item matched, so the values hold the same items and
			// are reported SAME with their trimmed text.
			if (listA.isEmpty()) {
				if (listB.isEmpty()) {
					ret = Difference.createInstance(A, B, Difference.Type.SAME);
				} else {
					ret = Difference.createInstance(uniqueA, uniqueB,
							Difference.Type.ADDED);
				}
			} else if (listB.isEmpty()) {
				ret = Difference.createInstance(uniqueA, uniqueB,
						Difference.Type.REMOVED);
			} else {
				ret = Difference.createInstance(uniqueA, uniqueB,
						Difference.Type.CHANGED);
			}
		}

		return ret;
	}

	private static final String getRenderedUTCDisplayDate(UTCDisplayDate d, Function<UTCDisplayDate, String> dateFormatter) {
		if (d == null) {
			return (null);
		}

		return (dateFormatter.apply(d));
	}

	public static final Difference computeUTCDisplayDateDiff(UTCDisplayDate A, UTCDisplayDate B, Function<UTCDisplayDate, String> dateFormatter) {
		// Both sides are rendered before the null checks; the formatter is only called for
		// non-null dates.
		final String renderedA = getRenderedUTCDisplayDate(A, dateFormatter);
		final String renderedB = getRenderedUTCDisplayDate(B, dateFormatter);

		if ((A == null) && (B == null)) {
			return (Difference.createEmptyInstance());
		}

		if (A == null) {
			return (Difference.createInstance(null, renderedB, Difference.Type.ADDED));
		} else if (B == null) {
			return (Difference.createInstance(renderedA, null, Difference.Type.REMOVED));
		} else if (A.equals(B)) {
			return (Difference.createInstance(renderedA, renderedB, Difference.Type.SAME));
		} else {
			return (Difference.createInstance(renderedA, renderedB, Difference.Type.CHANGED));
		}

	}

	private static final String allDayYesNo(UTCCalendarDateRange r) {
		if (r.isAllDay()) {
			return (i18n.core("Yes"));
		} else {
			return (i18n.core("No"));
		}
	}

	public static final Difference computeUTCCalendarDateRangeAllDayDiff(UTCCalendarDateRange A, UTCCalendarDateRange B) {
		if ((A == null) && (B == null)) {
			return (Difference.createEmptyInstance());
		}

		if (A == null) {
			return (Difference.createInstance(null, allDayYesNo(B), Difference.Type.ADDED));
		} else if (B == null) {
			return (Difference.createInstance(allDayYesNo(A), null, Difference.Type.REMOVED));
		} else if (A.isAllDay() == B.isAllDay()) {
			return (Difference.createInstance(allDayYesNo(A), allDayYesNo(B), Difference.Type.SAME));
		} else {
			return (Difference.createInstance(allDayYesNo(A), allDayYesNo(B), Difference.Type.CHANGED));
		}
	}

	private static final String getRenderedStartDate(UTCCalendarDateRange r, Function<UTCDisplayDate, String> dateFormatter) {
		if (r == null) {
			return (null);
		}

		// The start and end are re-typed as standard start and end dates before formatting, so the
		// two renderings can differ for the same instant.
		return (dateFormatter.apply(SimplestUTCDisplayDate.getWithNewType(r.getStart(), Entry.STANDARD_DATE_START)));
	}

	private static final String getRenderedEndDate(UTCCalendarDateRange r, Function<UTCDisplayDate, String> dateFormatter) {
		if (r == null) {
			return (null);
		}

		return (dateFormatter.apply(SimplestUTCDisplayDate.getWithNewType(r.getEnd(), Entry.STANDARD_DATE_END)));
	}

	public static final Difference computeUTCCalendarDateRangeEndDateDiff(UTCCalendarDateRange A, UTCCalendarDateRange B, Function<UTCDisplayDate, String> dateFormatter) {
		final String renderedA = getRenderedEndDate(A, dateFormatter);
		final String renderedB = getRenderedEndDate(B, dateFormatter);

		if ((A == null) && (B == null)) {
			return (Difference.createEmptyInstance());
		}

		if (A == null) {
			return (Difference.createInstance(null, renderedB, Difference.Type.ADDED));
		} else if (B == null) {
			return (Difference.createInstance(renderedA, null, Difference.Type.REMOVED));
		} else if (StringUtils.equals(renderedA, renderedB)) {
			return (Difference.createInstance(renderedA, renderedB, Difference.Type.SAME));
		} else {
			return (Difference.createInstance(renderedA, renderedB, Difference.Type.CHANGED));
		}
	}

	public static final Difference computeUTCCalendarDateRangeStartDateDiff(UTCCalendarDateRange A, UTCCalendarDateRange B, Function<UTCDisplayDate, String> dateFormatter) {
		final String renderedA = getRenderedStartDate(A, dateFormatter);
		final String renderedB = getRenderedStartDate(B, dateFormatter);

		if ((A == null) && (B == null)) {
			return (Difference.createEmptyInstance());
		}

		if (A == null) {
			return (Difference.createInstance(null, renderedB, Difference.Type.ADDED));
		} else if (B == null) {
			return (Difference.createInstance(renderedA, null, Difference.Type.REMOVED));
		} else if (StringUtils.equals(renderedA, renderedB)) {
			return (Difference.createInstance(renderedA, renderedB, Difference.Type.SAME));
		} else {
			return (Difference.createInstance(renderedA, renderedB, Difference.Type.CHANGED));
		}

	}

	private static final String yesNo(boolean b) {
		if (b) {
			return (i18n.core("Yes"));
		} else {
			return (i18n.core("No"));
		}
	}

	public static final Difference computeBooleanYesNoDiff(Boolean A, Boolean B) {
		if ((A == null) && (B == null)) {
			return (Difference.createEmptyInstance());
		}

		if (A == null) {
			return (Difference.createInstance(null, yesNo(B), Difference.Type.ADDED));
		} else if (B == null) {
			return (Difference.createInstance(yesNo(A), null, Difference.Type.REMOVED));
		} else if (A.equals(B)) {
			return (Difference.createInstance(yesNo(A), yesNo(B), Difference.Type.SAME));
		} else {
			return (Difference.createInstance(yesNo(A), yesNo(B), Difference.Type.CHANGED));
		}
	}

	/**
	 * Split str into list and return.
	 */
	private static final ArrayList<String> asList(String str) {
		ArrayList<String> ret = new ArrayList<String>();

		NativeTypeConversion.string2list(str, ret);

		return ret;
	}

	/**
	 * Before: [a, b, c, d] [b, m, d, n]
	 * <p>
	 * After: [a, c] [m, n]
	 */
	private static final void removeDuplicates(List<?> A, List<?> B) {

		// Each common item is removed once from each list, so duplicates pair off one by one: [a,
		// a] against [a] leaves [a] and [].
		for (int i = 0; i < A.size(); i++) {
			Object a = A.get(i);
			if (B.contains(a)) {
				B.remove(a);
				A.remove(i);
				// Step back because removing index i shifts the next item into slot i.
				i--;
			}
		}
	}

	/**
	 * Computes the difference between the two strings provided.
	 * 
	 * @return A set of diff operations on each line.
	 */
	public static final Difference[] compute(String A, String B, Options options) {
		return compute(new StringReader(A), new StringReader(B), options);
	}

	/**
	 * Computes the difference between the two input streams provided.
	 * 
	 * @return A set of diff operations on each line.
	 */
	public static final Difference[] compute(Reader A, Reader B,
			Options options) {
		// No need to compute hash codes here, the lines are compared as strings.
		LineSequences lines = new LineSequences(readlines(A), readlines(B));
		int[][] lcs = LCS(lines);

		ArrayList<Difference> ops = new ArrayList<Difference>();

		int M = lines.getM();
		int N = lines.getN();

		int i = 0, j = 0;
		// Walk the LCS table: equal lines advance both sides; otherwise step the side whose skip
		// keeps the longer common subsequence, preferring removals on ties so removals come before
		// additions.
		while (i < M && j < N) {
			if (lines.areEqual(i, j)) {
				ops.add(Difference.createInstance(i, lines.A.get(i++),
						j, lines.B.get(j++),
						Difference.Type.SAME));
			} else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
				// lcs could be ties right now too (when L[i+1][j] == L[i][j+1])... should we do something to break ties?
				ops.add(Difference.createInstance(i, lines.A.get(i++),
						j, "",
						Difference.Type.REMOVED));
			} else {
				ops.add(Difference.createInstance(i, "",
						j, lines.B.get(j++),
						Difference.Type.ADDED));
			}
		}
		// One side is exhausted; the rest of the other side is all removals or all additions.
		while (i < M || j < N) {
			if (j == N) {
				ops.add(Difference.createInstance(i, lines.A.get(i++),
						j, "",
						Difference.Type.REMOVED));
			} else {
				ops.add(Difference.createInstance(i, "",
						j, lines.B.get(j++),
						Difference.Type.ADDED));
			}
		}

		// Order matters: collapse must run before highlighting, which only marks CHANGED lines,
		// and context trimming runs last so it counts the final list.
		collapseAddedRemoved(ops, options);
		highlightChanges(ops, options);
		obeyContext(ops, options);

		return ops.toArray(new Difference[ops.size()]);
	}

	/**
	 * Removes pairs of ADDED and REMOVED operations and changes them into a
	 * CHANGED operation.
	 */
	private static final void collapseAddedRemoved(ArrayList<Difference> ops, Options options) {
		int from = -1;
		boolean wasAdded = false;
		boolean wasRemoved = false;
		// A run of ADDED and REMOVED lines ends at the first SAME line; runs holding only one kind
		// are left alone.
		for (int x = 0; x < ops.size(); x++) {
			Difference line = ops.get(x);
			switch (line.type) {
				case ADDED:
					wasAdded = true;
					if (from == -1) {
						from = x;
					}
					break;
				case REMOVED:
					wasRemoved = true;
					if (from == -1) {
						from = x;
					}
					break;
				case CHANGED:
					break;
				default:
					if (wasAdded && wasRemoved) {
						// Continue from the index returned, since the run was replaced by a
						// possibly shorter list.
						x = collapseConsecutiveAddedRemoved(ops, from, x, options);
					}
					wasAdded = false;
					wasRemoved = false;
					from = -1;
					break;
			}
		}

		// A run reaching the end of the list has no SAME line to trigger it, so it is handled
		// here.
		if (wasAdded && wasRemoved && from != -1) {
			collapseConsecutiveAddedRemoved(ops, from, ops.size(), options);
		}
	}

	/**
	 * Pairs the removed and added lines in ops[from, to) that share enough
	 * words and replaces each pair with a single CHANGED operation.
	 *
	 * @return index of the last item processed
	 */
	private static final int collapseConsecutiveAddedRemoved(ArrayList<Difference> ops, int from, int to, Options options) {

		// use a string builder to collapse everything
		StringBuilder removed = new StringBuilder();
		StringBuilder added = new StringBuilder();

		int addedcount = 0;
		int removedcount = 0;

		for (int x = from; x < to; x++) {
			Difference line = ops.get(x);
			switch (line.type) {
				case ADDED:
					added.append(line.B);
					added.append('\n');
					addedcount++;
					break;
				case REMOVED:
					removed.append(line.A);
					removed.append('\n');
					removedcount++;
					break;
				default:
					// ignore everything else
					break;
			}
		}

		// Avoid doing this work if the strings are huge.
		if ((removed.length() > MAX_CHARACTER_DIFF) || (added.length() > MAX_CHARACTER_DIFF)) {

			// leave the lines as separate adds and removes
			return to;
		}

		// Rows are added lines and columns are removed lines; the count relies on every REMOVED
		// line of the run preceding every ADDED line, as the line walk produces.
		int[][] correlation = new int[addedcount][removedcount];

		// break up the strings for comparison
		WordSequences chars = new WordSequences(removed.toString(), added.toString());

		// compute the difference over words
		int[][] lcs = LCS(chars);

		int M = chars.getM();
		int N = chars.getN();

		// fill in the correlation matrix with the number of same words
		// per line that are correlated to each other
		int i = 0, j = 0;
		while (i < M && j < N) {
			if (chars.areEqual(i, j)) {
				// Whitespace-only matches are not counted, so shared blanks alone never pair two
				// lines.
				if (StringUtils.isNotBlank(chars.A.get(i))) {
					int lineB = linenum(chars.B, j);
					int lineA = linenum(chars.A, i);
					correlation[lineB][lineA]++;
				}
				i++;
				j++;
			} else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
				i++;
			} else {
				j++;
			}
		}

		ArrayList<Difference> modified = new ArrayList<Difference>();

		// walk the correlation table and look for plausible
		// changes (versus adds and removes)
		int modifiedcount = 0;
		int curremoved = 0;
		// Removed lines before each match are emitted first, which keeps the original relative
		// order of removes ahead of changes.
		for (int a = 0; a < correlation.length; a++) {
			int match = nextMatch(correlation, a, options);

			// copy the removes that come before the match
			while (curremoved < match) {
				int opsindex = from + curremoved++;
				modified.add(ops.get(opsindex));
			}

			// if at the end, copy remaining removes
			if (match == -1 && a == (correlation.length - 1)) {
				// With no match on the last row the remaining removes are copied before the final
				// add; with a match they follow it.
				for (int x = curremoved; x < correlation[0].length; x++) {
					int opsindex = from + curremoved++;
					modified.add(ops.get(opsindex));
				}
			}

			// are we changing?
			if (curremoved == match) {

				int opsindex_removed = from + curremoved++;
				// Added lines sit after all removed lines of the run, hence the removedcount
				// offset.
				int opsindex_added = from + removedcount + a;

				Difference old_removed = ops.get(opsindex_removed);
				Difference old_added = ops.get(opsindex_added);

				modified.add(Difference.createInstance(old_removed.A, old_added.B, Difference.Type.CHANGED));
				modifiedcount++;

			} else {
				// adds are copied to the end
				int opsindex = from + removedcount + a;
				modified.add(ops.get(opsindex));
			}

			// if at the end, copy remaining removes to the end
			if (match != -1 && a == (correlation.length - 1)) {
				for (int x = curremoved; x < correlation[0].length; x++) {
					int opsindex = from + curremoved++;
					modified.add(ops.get(opsindex));
				}
			}
		}

		if (to > from) {
			ops.subList(from, to).clear();
		}
		ops.addAll(from, modified);

		// Each pairing merges two operations into one, so the run shrinks by modifiedcount; e.g. 3
		// removes and 2 adds with 2 pairs end at to - 2.
		return to - modifiedcount;
	}

	/**
	 * Walks the correlation table and pick the best correlation for row
	 * provided. If one couldn't be found return -1;
	 */
	private static final int nextMatch(int[][] correlation, int row, Options options) {

		// Pick the removed line sharing the most words with this added line; the first highest
		// wins on ties.
		int max = 0;
		int index = 0;
		for (int i = 0; i < correlation[row].length; i++) {
			if (max < correlation[row][i]) {
				max = correlation[row][i];
				index = i;
			}
		}

		// If a later added line correlates more strongly with that removed line, this row gives it
		// up and returns -1.
		for (int i = row + 1; i < correlation.length; i++) {
			if (max < correlation[i][index]) {
				max = correlation[i][index];
				index = -1;
				break;
			}
		}

		// Below minCorrelation shared words the lines stay a separate remove and add.
		if (max < options.minCorrelation) {
			index = -1;
		}

		return index;

	}

	/**
	 * Returns the line number of the word number passed in.
	 */
	private static final int linenum(ArrayList<String> str, int index) {
		int count = 0;
		for (int i = 0; i < index; i++) {
			String cur = str.get(i);
			// Counts words ending in a newline before the index; that count is the line number of
			// the word.
			if (cur.endsWith("\n")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Finds the changes between the difference set.
	 */
	private static final void highlightChanges(ArrayList<Difference> ops, Options options) {
		for (Difference diff : ops) {
			if (diff.isChanged()) {

				StringBuilder A = new StringBuilder();
				StringBuilder B = new StringBuilder();

				// Removed and added word runs are each wrapped once in beforeChange and
				// afterChange, and the markup is closed before the next shared word.
				WordSequences chars = new WordSequences(diff.A.value, diff.B.value, ServerConfiguration.getInstance().getServer().getSettings().getFullTextParseLocale());
				int[][] lcs = LCS(chars);

				int M = chars.getM();
				int N = chars.getN();

				boolean wasChangeA = false;
				boolean wasChangeB = false;

				int i = 0, j = 0;
				while (i < M && j < N) {
					if (chars.areEqual(i, j)) {

						if (wasChangeA) {
							A.append(options.afterChange);
						}
						if (wasChangeB) {
							B.append(options.afterChange);
						}

						A.append(chars.A.get(i++));
						B.append(chars.B.get(j++));

						wasChangeA = false;
						wasChangeB = false;

					} else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
						if (!wasChangeA) {
							A.append(options.beforeChange);
						}
						A.append(chars.A.get(i++));
						wasChangeA = true;
					} else {
						if (!wasChangeB) {
							B.append(options.beforeChange);
						}
						B.append(chars.B.get(j++));
						wasChangeB = true;
					}
				}
				while (i < M || j < N) {
					if (j == N) {
						if (!wasChangeA) {
							A.append(options.beforeChange);
						}
						A.append(chars.A.get(i++));
						wasChangeA = true;
					} else {
						if (!wasChangeB) {
							B.append(options.beforeChange);
						}
						B.append(chars.B.get(j++));
						wasChangeB = true;
					}
				}

				if (wasChangeA) {
					A.append(options.afterChange);
				}
				if (wasChangeB) {
					B.append(options.afterChange);
				}

				diff.A.value = A.toString();
				diff.B.value = B.toString();
			}
		}
	}

	/**
	 * Removes the SAME lines that are not part of the diff context.
	 */
	private static final void obeyContext(ArrayList<Difference> ops, Options options) {
		boolean hasChange = false;
		if (options.context >= 0) {
			int lastChange = -1;
			int same = 0;
			for (int i = 0; i < ops.size(); i++) {
				Difference line = ops.get(i);
				if (line.isSame()) {
					same++;
				} else {
					hasChange = true;

					// Between two changes up to twice the context of SAME lines is kept, context
					// after the first and context before the second; before the first change only
					// context lines.
					int max = lastChange == -1 ? options.context : options.context * 2;
					if (same > max) {
						int del = same - max;
						for (int x = 0; x < del; x++) {
							// Deletes from the run just before the current change while keeping
							// the last context lines; e.g. context 1, 5 SAME lines then a change
							// at index 5: del 4, indexes 3, 2, 1, 0 are removed.
							ops.remove(i - options.context - 1 - x);
						}
						// Shift the index back by the number removed so it still points at the
						// current change.
						i -= del;
					}
					lastChange = i;
					same = 0;
				}
			}

			// Trailing SAME lines beyond the context after the last change are dropped.
			if (same > options.context) {
				int del = same - options.context;
				for (int x = 0; x < del; x++) {
					ops.removeLast();
				}
			}

			// With no change at all the result is empty, not just the context lines.
			if (!hasChange) {
				ops.clear();
			}
		}
	}

	/**
	 * Generate the longest common subsequence dynamic programming cache.
	 */
	private static final int[][] LCS(Sequences seq) {
		int M = seq.getM();
		int N = seq.getN();

		// Extra row and column of zeros give the empty-suffix base case; lcs[i][j] is the LCS
		// length of A[i..] and B[j..].
		int[][] lcs = new int[M + 1][N + 1];

		for (int i = M - 1; i >= 0; i--) {
			for (int j = N - 1; j >= 0; j--) {
				if (seq.areEqual(i, j)) {
					lcs[i][j] = lcs[i + 1][j + 1] + 1;
				} else {
					lcs[i][j] = Math.max(lcs[i + 1][j], lcs[i][j + 1]);
				}
			}
		}

		return lcs;
	}

	/**
	 * Read lines from reader.
	 */
	private static final ArrayList<String> readlines(Reader r) {
		ArrayList<String> ret = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(r);
			String s;
			// Line terminators are stripped, and a read failure yields only the lines read so far.
			while ((s = br.readLine()) != null) {
				ret.add(s);
			}
		} catch (IOException e) {
		}
		return ret;
	}

	/**
	 * There are two sets of lines (as strings) and we would like to know
	 * information when compared to each other.
	 */
	public static final class LineSequences implements Sequences {

		public ArrayList<String> A;
		public ArrayList<String> B;

		public LineSequences(ArrayList<String> A, ArrayList<String> B) {
			this.A = A;
			this.B = B;
		}

		@Override
		public int getM() {
			return A.size();
		}

		@Override
		public int getN() {
			return B.size();
		}

		@Override
		public boolean areEqual(int i, int j) {
			return line(A, i).equals(line(B, j));
		}

		private static final String line(ArrayList<String> seq, int num) {
			return seq.get(num);
		}

	}

	/**
	 * There are two sets of words (as strings) and we would like to know
	 * information when compared to each other.
	 */
	public static final class WordSequences implements Sequences {

		public ArrayList<String> A = new ArrayList<String>();
		public ArrayList<String> B = new ArrayList<String>();

		public WordSequences(String A, String B) {
			this(A, B, ServerConfiguration.getInstance().getServer().getSettings().getFullTextParseLocale());
		}

		public WordSequences(String A, String B, Locale locale) {
			fill(A, this.A, locale);
			fill(B, this.B, locale);
		}

		@Override
		public int getM() {
			return A.size();
		}

		@Override
		public int getN() {
			return B.size();
		}

		@Override
		public boolean areEqual(int i, int j) {
			return A.get(i).equals(B.get(j));
		}

		private BreakIterator getBreakIterator(Locale locale) {

			if (locale == null) {
				return BreakIterator.getWordInstance();
			} else {
				return BreakIterator.getWordInstance(locale);
			}
		}

		private void fill(String str, ArrayList<String> list, Locale locale) {

			BreakIterator words = getBreakIterator(locale);
			words.setText(str);

			int start = words.first();
			int end = words.next();

			
			/* WARNING: 

			   The following code is what it is to support the legitimate
			   change of strings like:
			   
			   "Hello &amp; this is a test;&lt; three entities here &gt; next"
			   
			   into 

			   "Hello &amp; this is a test;&lt; was three entities here &gt; next"

			   The diff "marks/tags" or spans highlighting the substitutions need
			   to look pristine, without any artifact like a standalone "&" or "&gt"
			   lying around, which does happen if we do "naive" tokenization (breaking
			   at whitespace and/or ignoring all punctuation). 
			*/

			boolean lastHadTrailingAmpersand = false;
			while (end != BreakIterator.DONE) {
				// A word ending in "&" gives the ampersand to the next word, so "&" joins with
				// "gt" into "&gt" rather than standing alone.
				boolean cHasTrailingAmpersand = str.charAt(end - 1) == '&';
				int startWord = (lastHadTrailingAmpersand) ? (start - 1) : start;
				int endWord = cHasTrailingAmpersand ? end - 1 : end;
				
				final String word = str.substring(startWord, endWord);
				addWord(list, word);
								
				// Advance to the next word
				start = end;
				end = words.next();
				lastHadTrailingAmpersand = cHasTrailingAmpersand;
			}
		}
		
		private final void addWord(ArrayList<String> list, final String word) {
			// A lone ";" following a token starting with "&" is joined to it, completing an entity
			// such as "&gt;" as one word.
			if (";".equals(word)) {
				int lastIdx = list.size()-1;
				if (lastIdx >= 0 && list.get(lastIdx).startsWith("&")) {
					list.set(lastIdx, list.get(lastIdx).concat(";"));
					return;
				} 
			}
			list.add(word);
		}
		
	}

	/**
	 * There are two sets of characters and we would like to know information
	 * when compared to each other.
	 */
	public static final class CharSequences implements Sequences {

		public char[] A;
		public char[] B;

		public CharSequences(char[] A, char[] B) {
			this.A = A;
			this.B = B;
		}

		@Override
		public int getM() {
			return A.length;
		}

		@Override
		public int getN() {
			return B.length;
		}

		@Override
		public boolean areEqual(int i, int j) {
			return A[i] == B[j];
		}

	}

}
