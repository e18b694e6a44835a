package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;

/**
 * Called by the compiler to generate an {@link Include} object for a given
 * template reference request.
 */
@Beta
@FunctionalInterface
public interface IncludeStrategy {

    /**
     * Analyzes the current include request and generates a template instance based
     * on the template specification request.
     *
     * @param request the request to analyze.
     *
     * @return the non-null include.
     */
    public Include getInclude(IncludeRequest request);
}
