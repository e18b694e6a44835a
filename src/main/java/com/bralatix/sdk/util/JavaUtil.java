package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.lang.ref.Cleaner;
import java.util.Collection;
import java.util.Map;

import com.bralatix.sdk.util.meter.Meter;

/** Java language helpers: resource cleanup through a shared Cleaner, string literals, size estimates. */
public class JavaUtil {

    /** The Cleaner shared by all objects that release resources when they become unreachable. */
    public static final Cleaner RESOURCE_CLEANER = Cleaner.create();

    /** A character that must be escaped inside a Java string literal, with its escape sequence. */
    public enum CharacterRequiringEscaping {
        BACKSPACE('\b', "\\b"),
        TAB('\t', "\\t"),
        NEWLINE('\n', "\\n"),
        FORM_FEED('\f', "\\f"),
        CARRIAGE_RETURN('\r', "\\r"),
        QUOTATION_MARK('"', "\\\""),
        APOSTROPHE('\'', "\\'"),
        BACKSLASH('\\', "\\\\");

        private final char c;
        private final String escapeSequence;

        private CharacterRequiringEscaping(final char c, final String escapeSequence) {
            this.c = c;
            this.escapeSequence = escapeSequence;
        }

        public final char getCharacter() {
            return c;
        }

        public final String getEscapeSequence() {
            return escapeSequence;
        }

        public final boolean isQuotationMark() {
            return this == QUOTATION_MARK;
        }

        /** Returns the entry for c, or null if c needs no escaping. */
        public static final CharacterRequiringEscaping get(final char c) {
            for (final CharacterRequiringEscaping e : values()) {
                if (e.c == c) return e;
            }
            return null;
        }
    }

    /**
     * Holds a closeable target for an owner, and closes the target when close is called or, at the latest,
     * when the owner becomes unreachable.
     */
    public static final class CleanupTargetWrapper<T extends AutoCloseable> implements AutoCloseable {

        private final T target;
        private final Cleaner.Cleanable cleanable;

        private CleanupTargetWrapper(final Object owner, final T target) {
            this.target = target;
            this.cleanable = registerCloseCleanerAction(owner, target);
        }

        public static final <T extends AutoCloseable> CleanupTargetWrapper<T> create(final Object owner, final T target) {
            return new CleanupTargetWrapper<>(owner, target);
        }

        public final T get() {
            return target;
        }

        /** Closes the target (once). */
        @Override
        public final void close() {
            cleanable.clean();
        }

        @Override
        public final String toString() {
            return String.valueOf(target);
        }
    }

    private static final class CloseAction implements Runnable {
        private final AutoCloseable resource;

        CloseAction(final AutoCloseable resource) {
            this.resource = resource;
        }

        @Override
        public final void run() {
            try {
                resource.close();
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            } catch (final RuntimeException e) {
                throw e;
            } catch (final Exception e) {
                throw new IllegalStateException("Could not close " + resource, e);
            }
        }
    }

    /** Registers the closing of resource for when owner becomes unreachable; clean() closes it at once. */
    public static final Cleaner.Cleanable registerCloseCleanerAction(final Object owner, final AutoCloseable resource) {
        return RESOURCE_CLEANER.register(owner, new CloseAction(resource));
    }

    /** Starts the meter for owner and registers its end for when owner is cleaned or becomes unreachable. */
    public static final Cleaner.Cleanable startMeterAndRegisterEndCleanupAction(final Object owner, final Meter meter) {
        final long start = meter.start();
        return RESOURCE_CLEANER.register(owner, () -> meter.end(start));
    }

    /** Returns the text escaped for use inside a Java string literal (without the quotes). */
    public static final String getStringLiteral(final String text) {
        if (text == null) return null;
        final StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            final CharacterRequiringEscaping e = CharacterRequiringEscaping.get(c);
            if (e != null) {
                sb.append(e.getEscapeSequence());
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static final void printStringLiteral(final PrintWriter out, final String text) {
        if (text != null) out.print(getStringLiteral(text));
    }

    /** An estimate of the heap bytes the value holds (strings, arrays, collections and maps of them). */
    public static final int getApproximateInternalByteSize(final Object value) {
        if (value == null) return 0;
        if (value instanceof CharSequence s) return 40 + 2 * s.length();
        if (value instanceof byte[] a) return 16 + a.length;
        if (value instanceof char[] a) return 16 + 2 * a.length;
        if (value instanceof int[] a) return 16 + 4 * a.length;
        if (value instanceof long[] a) return 16 + 8 * a.length;
        if (value instanceof Object[] a) {
            int size = 16 + 4 * a.length;
            for (final Object o : a) size += getApproximateInternalByteSize(o);
            return size;
        }
        if (value instanceof Collection<?> c) {
            int size = 32 + 16 * c.size();
            for (final Object o : c) size += getApproximateInternalByteSize(o);
            return size;
        }
        if (value instanceof Map<?, ?> m) {
            int size = 48 + 32 * m.size();
            for (final Map.Entry<?, ?> e : m.entrySet()) {
                size += getApproximateInternalByteSize(e.getKey()) + getApproximateInternalByteSize(e.getValue());
            }
            return size;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character) return 16;
        return 16;
    }
}
