/*
 * A readable value of type T that update may replace.
 */
package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

@Beta
public interface UpdateableValue<T>
{
    T value();

	boolean update(T value);
}
