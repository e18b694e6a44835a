package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

/**
 * Replace {@link #getCurrent()} with {@link #getNew()}.
 */
@Beta
public interface Replacement<T> {

    public T getCurrent();

    public T getNew();

}
