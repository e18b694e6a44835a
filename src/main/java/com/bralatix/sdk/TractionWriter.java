package com.bralatix.sdk;

import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Writer used for rendering output, which can also be adapted to a
 * {@link PrintWriter}.
 */
public interface TractionWriter extends Flushable, Appendable {

    /**
     * print a string
     * 
     * @param s
     *            String to print
     */
    void print(String s) throws IOException;

    /**
     * print an int
     * 
     * @param i
     *            int to print
     */
    void print(int i) throws IOException;

    /**
     * print a long
     * 
     * @param l
     *            long to print
     */
    void print(long l) throws IOException;

    /**
     * print a newline
     */
    void println() throws IOException;

    /**
     * print a string and a newline
     * 
     * @param s
     *            String to print
     */
    void println(String s) throws IOException;

    /**
     * print an int and a newline
     * 
     * @param i
     *            int to print
     */
    void println(int i) throws IOException;

    /**
     * print a long and a newline
     * 
     * @param l
     *            long to print
     */
    void println(long l) throws IOException;

    /** Like printf, see {@link PrintWriter#format(String, Object...)} */
    TractionWriter format(String format, Object... args);

    /** Like printf, see {@link PrintWriter#format(String, Object...)} */
    TractionWriter format(Locale locale, String format, Object... args);

    @Override
    void flush() throws IOException;

    /**
     * Delegates with autoflush set to false, so output is written out only when flushed
     * explicitly.
     */
    default PrintWriter asPrintWriter() {
        return asPrintWriter(false);
    }

    /**
     * When autoflush is true, the returned writer flushes according to the usual PrintWriter
     * rules.
     */
    PrintWriter asPrintWriter(boolean autoflush);

}
