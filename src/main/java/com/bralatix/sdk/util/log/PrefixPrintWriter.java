/*
 * A PrintWriter that puts a fixed prefix in front of the text of each println call that takes a
 * value. Each of these overloads joins the prefix and the value into one string before passing it
 * to the wrapped writer. For example, with the prefix "[app] ", println(42) writes "[app] 42".
 * Plain print calls and the no-argument println are not overridden and get no prefix.
 */
package com.bralatix.sdk.util.log;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * A class that will prepend a log prefix to each log line
 */
public final class PrefixPrintWriter extends PrintWriter {
    private final String prefix;

    /**
     * constructor
     *
     * @param pw     the underlying writer
     * @param prefix the log prefix or '' if null
     */
    public PrefixPrintWriter(PrintWriter pw,
                             String prefix) {
        super(pw);
        // A null prefix becomes the empty string, so lines are then written unchanged instead of
        // starting with "null".
        this.prefix = StringUtils.defaultString(prefix);
    }

    @Override
    public final void println(boolean x) {
        super.println(this.prefix + x);
    }

    @Override
    public final void println(char x) {
        super.println(this.prefix + x);
    }

    @Override
    public final void println(int x) {
        super.println(this.prefix + x);
    }

    @Override
    public final void println(long x) {
        super.println(this.prefix + x);
    }

    @Override
    public final void println(float x) {
        super.println(this.prefix + x);
    }

    @Override
    public final void println(double x) {
        super.println(this.prefix + x);
    }

    @Override
    public final void println(char[] x) {
        // String.valueOf turns the characters into their text; joining the array directly with +
        // would print the array's identity instead.
        super.println(this.prefix + String.valueOf(x));
    }

    @Override
    public final void println(String x) {
        super.println(this.prefix + x);
    }

    @Override
    public final void println(Object x) {
        super.println(this.prefix + x);
    }
}
