package com.bralatix.sdk.util;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A streaming JSON writer (objects, arrays, names and values, optional indentation) whose steps before names and
 * values and whose line breaks can be extended by subclasses.
 */
public class ExtensibleJsonWriter implements Closeable, Flushable {

    private enum Scope { EMPTY_DOCUMENT, NONEMPTY_DOCUMENT, EMPTY_OBJECT, DANGLING_NAME, NONEMPTY_OBJECT, EMPTY_ARRAY, NONEMPTY_ARRAY }

    protected final Writer out;
    private final Deque<Scope> stack = new ArrayDeque<>();
    private String indent;
    private String deferredName;

    public ExtensibleJsonWriter(final Writer out) {
        this.out = out;
        stack.push(Scope.EMPTY_DOCUMENT);
    }

    /** Indentation for each level (e.g. "  "); null or "" writes everything on one line. */
    public final void setIndent(final String indent) {
        this.indent = indent == null || indent.isEmpty() ? null : indent;
    }

    public ExtensibleJsonWriter beginObject() throws IOException {
        return open(Scope.EMPTY_OBJECT, '{');
    }

    public ExtensibleJsonWriter endObject() throws IOException {
        return close(Scope.EMPTY_OBJECT, Scope.NONEMPTY_OBJECT, '}');
    }

    public ExtensibleJsonWriter beginArray() throws IOException {
        return open(Scope.EMPTY_ARRAY, '[');
    }

    public ExtensibleJsonWriter endArray() throws IOException {
        return close(Scope.EMPTY_ARRAY, Scope.NONEMPTY_ARRAY, ']');
    }

    public ExtensibleJsonWriter name(final String name) throws IOException {
        if (name == null) throw new NullPointerException("name");
        if (deferredName != null) throw new IllegalStateException("A name is already waiting for its value");
        final Scope top = stack.peek();
        if (top != Scope.EMPTY_OBJECT && top != Scope.NONEMPTY_OBJECT) throw new IllegalStateException("A name outside an object");
        deferredName = name;
        return this;
    }

    public ExtensibleJsonWriter value(final String value) throws IOException {
        if (value == null) return nullValue();
        writeDeferredName();
        beforeValue();
        string(value);
        return this;
    }

    public ExtensibleJsonWriter value(final boolean value) throws IOException {
        return raw(value ? "true" : "false");
    }

    public ExtensibleJsonWriter value(final Boolean value) throws IOException {
        return value == null ? nullValue() : value(value.booleanValue());
    }

    public ExtensibleJsonWriter value(final long value) throws IOException {
        return raw(Long.toString(value));
    }

    public ExtensibleJsonWriter value(final double value) throws IOException {
        if (Double.isNaN(value) || Double.isInfinite(value)) throw new IllegalArgumentException("Numeric values must be finite: " + value);
        return raw(Double.toString(value));
    }

    public ExtensibleJsonWriter value(final Number value) throws IOException {
        if (value == null) return nullValue();
        final String s = value.toString();
        if ("NaN".equals(s) || s.contains("Infinity")) throw new IllegalArgumentException("Numeric values must be finite: " + s);
        return raw(s);
    }

    public ExtensibleJsonWriter nullValue() throws IOException {
        return raw("null");
    }

    private final ExtensibleJsonWriter raw(final String text) throws IOException {
        writeDeferredName();
        beforeValue();
        out.write(text);
        return this;
    }

    private final ExtensibleJsonWriter open(final Scope empty, final char c) throws IOException {
        writeDeferredName();
        beforeValue();
        stack.push(empty);
        out.write(c);
        return this;
    }

    private final ExtensibleJsonWriter close(final Scope empty, final Scope nonempty, final char c) throws IOException {
        final Scope top = stack.peek();
        if (top != empty && top != nonempty) throw new IllegalStateException("Nesting problem");
        if (deferredName != null) throw new IllegalStateException("Dangling name: " + deferredName);
        stack.pop();
        if (top == nonempty) newline();
        out.write(c);
        return this;
    }

    private final void writeDeferredName() throws IOException {
        if (deferredName != null) {
            beforeName();
            string(deferredName);
            deferredName = null;
        }
    }

    /** Writes what comes before a name: the comma after the previous member and the line break. */
    protected void beforeName() throws IOException {
        final Scope top = stack.pop();
        if (top == Scope.NONEMPTY_OBJECT) {
            out.write(',');
        } else if (top != Scope.EMPTY_OBJECT) {
            throw new IllegalStateException("Nesting problem");
        }
        stack.push(Scope.DANGLING_NAME);
        newline();
    }

    /** Writes what comes before a value: the separator after a name or the previous element. */
    protected void beforeValue() throws IOException {
        final Scope top = stack.pop();
        switch (top) {
            case EMPTY_DOCUMENT -> stack.push(Scope.NONEMPTY_DOCUMENT);
            case NONEMPTY_DOCUMENT -> throw new IllegalStateException("A JSON document has only one top-level value");
            case EMPTY_ARRAY -> {
                stack.push(Scope.NONEMPTY_ARRAY);
                newline();
            }
            case NONEMPTY_ARRAY -> {
                stack.push(Scope.NONEMPTY_ARRAY);
                out.write(',');
                newline();
            }
            case DANGLING_NAME -> {
                stack.push(Scope.NONEMPTY_OBJECT);
                out.write(indent == null ? ":" : ": ");
            }
            default -> throw new IllegalStateException("Nesting problem");
        }
    }

    /** Writes a line break and the indentation of the current level (nothing without indentation). */
    protected void newline() throws IOException {
        if (indent == null) return;
        out.write('\n');
        final int levels = stack.size() - 1;
        for (int i = 0; i < levels; i++) out.write(indent);
    }

    private final void string(final String value) throws IOException {
        out.write('"');
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '"' -> out.write("\\\"");
                case '\\' -> out.write("\\\\");
                case '\n' -> out.write("\\n");
                case '\r' -> out.write("\\r");
                case '\t' -> out.write("\\t");
                case '\b' -> out.write("\\b");
                case '\f' -> out.write("\\f");
                case '\u2028', '\u2029' -> out.write(String.format("\\u%04x", (int) c));
                default -> {
                    if (c < 0x20) out.write(String.format("\\u%04x", (int) c));
                    else out.write(c);
                }
            }
        }
        out.write('"');
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
        if (stack.size() > 1 || stack.peek() != Scope.NONEMPTY_DOCUMENT) throw new IOException("Incomplete document");
    }
}
