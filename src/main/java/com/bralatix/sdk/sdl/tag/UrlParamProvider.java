package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Fetches property values from the current context's URL.
 */
public final class UrlParamProvider implements ConfigProvider
{
    /**
     * Returns the current context's URL.
     */
    @Override
    public final GetProperty getConfig(Tag _unused, Scope scope)
    {
        // The tag argument is ignored; the result depends only on the scope's current context, so
        // callers see any URL swapped in by an enclosing tag.
        return scope.getContext().getUrl();
    }
}
