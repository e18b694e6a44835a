package com.bralatix.sdk.http.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Tag context variable that exposes the ``headers`` of an incoming request as a
 * {@link GetProperty}.
 */
public final class RequestHeadersProvider implements ConfigProvider {


    /**
     * Returns the request headers as a read-only property view from the scope's current request.
     */
    public static final GetProperty getRequestGetProperty2(
            final Scope scope) {
        return scope.getContext().getRequest().getRequestHeadersAsGetProperty();
    }



    /**
     * The tag argument is ignored; the headers depend only on the scope.
     */
    @Override
    public final GetProperty getConfig(Tag tag, final Scope scope) {
        return getRequestGetProperty2(scope);
    }
    
}
