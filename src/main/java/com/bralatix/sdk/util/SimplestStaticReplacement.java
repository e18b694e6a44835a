/*
 * Immutable Replacement that pairs a current value with a new one. The constructor is private, so
 * instances come only from createInstance, and a null value for either argument is stored as is.
 */
package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

@Beta
public final class SimplestStaticReplacement<T> implements Replacement<T> {

    private final T currentValue, newValue;
            
    public static final <T> SimplestStaticReplacement<T> createInstance(T currentValue, T newValue) {
        return new SimplestStaticReplacement<T>(currentValue, newValue);
    }
    
    private SimplestStaticReplacement(T currentValue, T newValue) {
        this.currentValue = currentValue;
        this.newValue = newValue;
    }

    @Override public final T getCurrent() { return currentValue; }
    @Override public final T getNew() { return newValue; }

}
