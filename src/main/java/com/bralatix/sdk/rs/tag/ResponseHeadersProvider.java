package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.PropStoreProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Makes the context <i>response</i> headers available as a property store
 * and, <i>read-only</i>, as local configuration properties.
 */
public final class ResponseHeadersProvider implements ConfigProvider, PropStoreProvider {

    /**
     * Retrieves the headers of the context response as a PropStore.
     * @param scope <i>must not</i> be {@code null}
     */
    public static final PropStore getResponsePropStore(Scope scope){
        // The store reflects the live response headers, so writes through getPropertyStore change
        // the response.
        return scope.getContext().getResponse().getHeadersAsPropStore();
    }

    @Override
    public final GetProperty getConfig (Tag tag, Scope scope) {
        // Configuration readers get a read-only view of the same headers.
        return getResponsePropStore(scope).toReadOnly();
    }

    @Override
    public final PropStore getPropertyStore (Tag tag, Scope scope) throws AuthenticationException {
        return getResponsePropStore(scope);
    }

}
