package com.bralatix.sdk.iter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An {@link Iterator} whose next value is loaded only when {@link #hasNext()} or {@link #next()}
 * asks for it. Subclasses give {@link #loadNextValue()}, which returns null once there are no more
 * values (so null can't be a value).
 *
 * @param <T> the type of the values.
 */
public abstract class AbstractLazyLoadingIterator<T> implements Iterator<T> {

    /** The value loaded ahead by hasNext, if {@link #loaded}. */
    private T nextValue;

    /** Whether nextValue holds the result of the last loadNextValue call not yet handed out. */
    private boolean loaded;

    protected AbstractLazyLoadingIterator() {
    }

    /**
     * @return the next value, or null when there are no more.
     */
    protected abstract T loadNextValue();

    @Override
    public boolean hasNext() {
        if (!loaded) {
            nextValue = loadNextValue();
            loaded = true;
        }
        return nextValue != null;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final T ret = nextValue;
        nextValue = null;
        loaded = false;
        return ret;
    }

    /**
     * Forgets a value loaded ahead, for subclasses that restart their source.
     */
    protected final void clearLoadedValue() {
        nextValue = null;
        loaded = false;
    }
}
