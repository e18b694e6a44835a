package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

import java.util.function.Supplier;

/**
 * {@link ValueHolder} abstracts the idea of a holder of a value.
 * 
 * @param <T>
 *            The type of value held.
 */
@Beta
public interface ValueHolder<T> extends Supplier<T> {

    /**
     * Sets the value of this holder.
     * 
     * @param newValue
     *            The new value.
     * @return true if the value was changed.
     */
    boolean set(T newValue);
}
