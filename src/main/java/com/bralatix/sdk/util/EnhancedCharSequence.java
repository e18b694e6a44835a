package com.bralatix.sdk.util;

import java.util.Arrays;

/** A CharSequence with a few String-like queries, and compact implementations for fixed character sets. */
public interface EnhancedCharSequence extends CharSequence {

    /** Whether the sequence holds the text. */
    default boolean contains(final CharSequence text) {
        return toString().contains(text);
    }

    /** Whether the sequence is empty or holds only white space. */
    default boolean isBlank() {
        for (int i = 0; i < length(); i++) {
            if (!Character.isWhitespace(charAt(i))) return false;
        }
        return true;
    }

    /** A sequence of the characters (copied). */
    static EnhancedCharSequence getInstance(final char[] chars) {
        return new ArraySequence(chars.clone(), 0, chars.length);
    }

    static EnhancedCharSequence getSingletonSequence(final char c) {
        return new ArraySequence(new char[] { c }, 0, 1);
    }

    /** A sequence of count copies of c. */
    static EnhancedCharSequence getRepeatingSequence(final char c, final int count) {
        final char[] chars = new char[Math.max(0, count)];
        Arrays.fill(chars, c);
        return new ArraySequence(chars, 0, chars.length);
    }

    /** A sequence over part of a char array. */
    final class ArraySequence implements EnhancedCharSequence {
        private final char[] chars;
        private final int start;
        private final int length;

        ArraySequence(final char[] chars, final int start, final int length) {
            this.chars = chars;
            this.start = start;
            this.length = length;
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public char charAt(final int index) {
            if (index < 0 || index >= length) throw new IndexOutOfBoundsException(index);
            return chars[start + index];
        }

        @Override
        public CharSequence subSequence(final int from, final int to) {
            if (from < 0 || to > length || from > to) throw new IndexOutOfBoundsException(from + ".." + to);
            return new ArraySequence(chars, start + from, to - from);
        }

        @Override
        public String toString() {
            return new String(chars, start, length);
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof ArraySequence s && toString().equals(s.toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }
    }
}
