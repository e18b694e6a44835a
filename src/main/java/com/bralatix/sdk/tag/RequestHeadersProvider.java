package com.bralatix.sdk.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Provides access to the Http Request Headers.
 */
public final class RequestHeadersProvider implements ConfigProvider {

    /**
     * Retrieves the Properties of Http Request Headers
     *
     * @param scope Local data scope.
     * @return The Http Request Headers.
     */
    public static final GetProperty getRequestGetProperty2(final Scope scope) {
        // Exposes the current request's HTTP headers as a property source.
        return scope.getContext().getRequest().getRequestHeadersAsGetProperty();
    }

    /**
     * The tag argument is ignored, so every tag sees the same request headers.
     */
    @Override
    public final GetProperty getConfig(final Tag tag, final Scope scope) {
        return getRequestGetProperty2(scope);
    }
}
