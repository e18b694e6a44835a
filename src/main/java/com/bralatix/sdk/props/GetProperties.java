package com.bralatix.sdk.props;

import java.util.Collection;

/**
 * Looks up several values of type T stored under one name.
 */
public interface GetProperties<T> {    
    
    /** Fill the target Collection with all values that are matched by name.  If target allows duplicates, such as the common use of ArrayList, it might have duplicates after the call. */
    public boolean getProperties(String name, Collection<? super T> target);
}
