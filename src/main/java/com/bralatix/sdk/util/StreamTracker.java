package com.bralatix.sdk.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of the streams created for one owner (named by description), so that they can all be closed
 * together and so that the owner can tell whether any is still open.
 */
public abstract class StreamTracker<T extends Closeable> implements AutoCloseable {

    /** Creates the real stream. */
    @FunctionalInterface
    public interface StreamCreator<T> {
        T create() throws IOException;
    }

    private final String description;
    private final Map<T, Boolean> open = new IdentityHashMap<>();

    protected StreamTracker(final String description) {
        this.description = description;
    }

    /** Wraps the real stream so that closing it removes it from this tracker. */
    protected abstract T wrap(T real, Runnable onClose);

    /** Creates a stream through creator and tracks it until it is closed. */
    public final T createTrackedStream(final StreamCreator<? extends T> creator) throws IOException {
        final T real = creator.create();
        final Object[] holder = new Object[1];
        @SuppressWarnings("unchecked")
        final T wrapped = wrap(real, () -> removed((T) holder[0]));
        holder[0] = wrapped;
        synchronized (open) {
            open.put(wrapped, Boolean.TRUE);
        }
        return wrapped;
    }

    private final void removed(final T stream) {
        synchronized (open) {
            open.remove(stream);
        }
    }

    public final boolean hasAnyStreams() {
        synchronized (open) {
            return !open.isEmpty();
        }
    }

    /** Closes all streams still open. */
    @Override
    public final void close() {
        final List<T> streams;
        synchronized (open) {
            streams = new ArrayList<>(open.keySet());
        }
        IOException failure = null;
        for (final T stream : streams) {
            try {
                stream.close();
            } catch (final IOException e) {
                if (failure == null) failure = e;
            }
        }
        if (failure != null) throw new java.io.UncheckedIOException("Could not close the streams of " + description, failure);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + description + "]";
    }
}
