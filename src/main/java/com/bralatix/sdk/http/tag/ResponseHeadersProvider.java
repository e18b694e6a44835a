/*
 * Exposes the headers of the current response to tags in two forms: a writable PropStore for tags
 * that set headers, and a read-only view for tags that only read them. Both come from
 * getResponsePropStore, so they show the same headers.
 */
package com.bralatix.sdk.http.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.PropStoreProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Tag context variable that exposes the ``headers`` of the outgoing response as a
 * {@link PropStore} (or a read-only {@link GetProperty}).
 */
public final class ResponseHeadersProvider implements ConfigProvider,
        PropStoreProvider {


    public static final PropStore getResponsePropStore(
            final Scope scope) {
        return scope.getContext().getResponse().getHeadersAsPropStore();
    }



    @Override
    public final GetProperty getConfig(final Tag tag,
            final Scope scope) {
        // toReadOnly keeps a config-style read from changing the response headers.
        return getResponsePropStore(scope).toReadOnly();
    }


    @Override
    public final PropStore getPropertyStore(final Tag tag,
            final Scope scope)
            throws AuthenticationException {
        return getResponsePropStore(scope);
    }

}
