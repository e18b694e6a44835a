package com.bralatix.sdk;

import com.google.common.annotations.Beta;

/**
 * Loads a value, failing with a {@link DocumentLoadFailedException}.
 *
 * @param <R> the type of element that the loader loads
 * @param <X> the type of {@link DocumentLoadFailedException} instance that is
 *            thrown when the loader fails
 */
@FunctionalInterface
@Beta
public interface Loader<R, X extends DocumentLoadFailedException> {

    /**
     * May throw AuthenticationException besides the loader's own failure type X.
     */
    public R load() throws AuthenticationException, X;
}
