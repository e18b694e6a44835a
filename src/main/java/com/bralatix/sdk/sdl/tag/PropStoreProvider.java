package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Provides instances of PropStore.
 * 
 */
public interface PropStoreProvider
{
    /**
     * Get the PropStore to use.
     * 
     * @param tag
     *            The tag requesting the PropStore.
     * @param scope
     *            Current scope.
     * @return The PropStore.
     * @throws AuthenticationException
     *             Whenever user authentication is needed.
     */
    public PropStore getPropertyStore(Tag tag, Scope scope)
        throws AuthenticationException;
}
