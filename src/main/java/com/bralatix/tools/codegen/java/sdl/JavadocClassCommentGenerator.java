/*
 * Wraps prose into Javadoc comment lines and prints them. splitLines reads the block's code points
 * through a peeking iterator, and Token.readNext groups them into words, keeping an inline {...}
 * tag and its inner spaces together as one token. LineBuffer then packs the tokens, joined by
 * single spaces, into lines of at most 117 code points. printSplitLines writes each of these lines
 * after the " * " prefix. Implementers supply the three abstract print methods, and main prints a
 * sample split.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.util.StringUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.PrimitiveIterator;

interface JavadocClassCommentGenerator {

	static final String COMMENT_START_LINE = " * ";
	static final String COMMENT_BLANK_LINE = " *\n";
	/**
	 * Paragraph break: an empty " *" line followed by a " * <p>" line.
	 */
	static final String COMMENT_BLOCK_SEPARATOR = COMMENT_BLANK_LINE + " * <p>\n";
	static final String COMMENT_LINE_PREFIX = COMMENT_START_LINE;
	/**
	 * Width left for text after the prefix: 120 - 3 = 117 code points per line.
	 */
	static final int COMMENT_LINE_TEXT_SIZE = 120 - COMMENT_LINE_PREFIX.length();

	/**
	 * Decides from the first letter only: "Foo" gives "a", "Object" gives "an".
	 */
	static String indefiniteArticle(String s) {
		if (StringUtil.startsWithAny(s, 'A', 'E', 'I', 'O', 'U', 'a', 'e', 'i', 'o', 'u')) {
			return "an";
		}
		return "a";
	}

	/**
	 * An empty block writes nothing, since splitLines returns no lines when there are no code
	 * points.
	 */
	static void printSplitLines(PrintWriter out, String block) {
		splitLines(block)
			.forEach(line -> printLine(out, line));
	}

	static void printLine(PrintWriter out, String line) {
		out.print(COMMENT_LINE_PREFIX);
		out.print(line);
		out.print('\n');
	}

	static void printSeeLine(PrintWriter out, String methodSpec) {
		out.print(COMMENT_LINE_PREFIX);
		out.print("@see ");
		out.print(methodSpec);
		out.print('\n');
	}

	/**
	 * Collects one output line; size counts the code points of the added tokens plus the
	 * separating spaces, not the builder's char length.
	 */
	static class LineBuffer {

		private final StringBuilder line;
		private int size;

		private LineBuffer() {
			this(new StringBuilder(COMMENT_LINE_TEXT_SIZE), 0);
		}

		private LineBuffer(StringBuilder line, int size) {
			this.line = line;
			this.size = size;
		}

		public final String get() {
			return line.toString();
		}

		public final int remaining() {
			return Math.max(0, COMMENT_LINE_TEXT_SIZE - size);
		}

		public final boolean isEmpty() {
			return size == 0;
		}

		/**
		 * The first token always goes in even when it is wider than the line, so an overlong word
		 * still ends up on a line of its own.
		 */
		public final boolean add(Token token) {
			if (isEmpty()) {
				line.append(token.value);
				size += token.size;
				return true;
			}
			if (fits(token)) {
				line.append(' ');
				++size;
				line.append(token.value);
				size += token.size;
				return true;
			}
			return false;
		}

		/**
		 * Example: with 110 used, remaining is 7, so a 7-point token needs 8 and is refused, which
		 * starts a new line.
		 */
		private final boolean fits(Token token) {
			//+1 for space
			if (token.size + 1 <= remaining()) {
				return true;
			}
			return false;
		}
	}

	static class PeekingIntIterator implements PrimitiveIterator.OfInt {

		private final PrimitiveIterator.OfInt values;
		/**
		 * Holds a value already taken from values but not yet returned; null means nothing is
		 * pending.
		 */
		private Integer peeked = null;

		private PeekingIntIterator(PrimitiveIterator.OfInt values) {
			this.values = values;
		}

		/**
		 * Returns -1 once exhausted; readNext checks hasNext before every peek.
		 */
		public final int peek() {
			if (peeked == null) {
				if (!values.hasNext()) {
					return -1;
				}
				peeked = values.next();
			}
			return peeked.intValue();
		}

		@Override
		public final boolean hasNext() {
			// A pending peeked value still counts as remaining after values runs out.
			if (peeked == null && !values.hasNext()) {
				return false;
			}
			return true;
		}

		@Override
		public final int nextInt() {
			if (peeked != null) {
				final int ret = peeked.intValue();
				peeked = null;
				return ret;
			}
			return values.nextInt();
		}
	}

	public static void main(String[] args) {
		final String example = "This {@link %s} attempts to retrieve %s {@link %s} by calling {@code %s}. If the result is not null, it becomes the current %s and the tag's true block is evaluated. Otherwise, the scope is not modified and the tag's else block, if any, is evaluated."
				.formatted("FooTag", indefiniteArticle("Foo"), "Foo", "scope.getCurrentFoo()", "Foo");
		System.out.println("Splitting:");
		System.out.println(example);
		System.out.println(" -> ");
		splitLines(example).forEach(System.out::println);
	}

	static class Token {

		private final String value;
		private final int size;

		static final Token readNext(PeekingIntIterator codePoints) {
			if (!codePoints.hasNext()) {
				return null;
			}
			final StringBuilder buff = new StringBuilder();
			int p, c;
			boolean braces;
			int size = 0;
			while (codePoints.hasNext()) {
				p = codePoints.peek();
				if (!Character.isWhitespace(p)) {
					break;
				}
				codePoints.next();
			}
			braces = false;
			while (codePoints.hasNext()) {
				c = codePoints.nextInt();
				if (braces) {
					buff.appendCodePoint(c);
					++size;
					if (c != '}') {
						continue;
					}
					if (codePoints.hasNext()) {
						p = codePoints.peek();
						switch (p) {
						case '.':
						case ',':
						case ';':
							buff.appendCodePoint(codePoints.next());
							break;
						}
					}
					break;
				}
				if (Character.isWhitespace(c)) {
					break;
				}
				buff.appendCodePoint(c);
				++size;
				if (c == '{') {
					braces = true;
				}
			}
			return new Token(buff.toString(), size);
		}

		private Token(String value, int size) {
			this.value = value;
			this.size = size;
		}
	}

	/**
	 * Each outer pass fills one line. The token that overflows it seeds the next line through
	 * leftOver, and a leftOver still pending when input ends is added after the loop.
	 */
	public static Iterable<String> splitLines(String block) {
		final List<String> lines = new ArrayList<>(3);
		final PeekingIntIterator codePoints = new PeekingIntIterator(block.codePoints().iterator());
		Token token;
		LineBuffer current, leftOver;

		leftOver = null;
		while (codePoints.hasNext()) {
			if (leftOver == null) {
				current = new LineBuffer();

			} else {
				current = leftOver;
				leftOver = null;
			}
			for (token = Token.readNext(codePoints); token != null; token = Token.readNext(codePoints)) {
				if (!current.add(token)) {
					leftOver = new LineBuffer();
					leftOver.add(token);
					break;
				}
			}
			lines.add(current.get());
		}
		if (leftOver != null) {
			lines.add(leftOver.get());
		}
		return lines;
	}

	void printTagDescription(PrintWriter out);

	void printExtra(PrintWriter out);

	void printSee(PrintWriter out);
}
