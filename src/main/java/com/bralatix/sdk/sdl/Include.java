package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;

/**
 * Indicates that a template is going to be included into another template.
 */
@Beta
public interface Include {

    /**
     * Gets the resolved template.
     *
     * @return the template or possibly null.
     */
    public Template getTemplate();

    /**
     * Indcates that this include can be cached.
     *
     * @return true or false.
     */
    public boolean isCacheable();

    /**
     * Indicates if this inclusion was successful.
     *
     * @return true or false
     */
    public boolean wasSuccessful();

    /**
     * Indicates if this inclusion attempt was a failure.
     *
     * @return true or false
     */
    public default boolean failed() {
        // This is defined purely as the negation of wasSuccessful, so implementations override
        // only that method.
        return !wasSuccessful();
    }

    /**
     * Gets the error associated with a failed template inclusion.
     *
     * @return the error or null
     */
    public Exception getError();
}
