package com.bralatix.sdk.props;

import java.util.function.BiFunction;

/**
 * interface to convert a string value into a value populated in a property store. 
 */
public interface PropertyLoader<T> extends BiFunction<String, String, T> {
    /**
     * convert a string value into a value of another type using a scheme that allows
     * for parameterization.
     * 
     * @param str   the string to convert into another type of value
     * @param param control parameter
     * @return the converted value
     */
    @Override
    public T apply(String str, String param);
    
    /**
     * convert any object to the parameterized type for this {@code PropertyLoader}
     * @param in    the object to transform into the parameterized type of this {@code PropertyLoader}.
     * 
     * @return the converted value
     */
    public T cast(Object in);
}
