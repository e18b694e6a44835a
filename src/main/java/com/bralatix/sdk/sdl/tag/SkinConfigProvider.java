package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Provide the configuration of the current view assembly's skin to
 * {@link com.bralatix.sdk.sdl.tag.PropertyTag}. Works regardless of the
 * current location in the SDL file.
 */
public final class SkinConfigProvider implements ConfigProvider
{
    public final GetProperty getConfig(Tag tag, Scope scope)
    {
        // Always the assembly's skin, not the one bound in scope.
        return scope.getContext().getViewAssembly().getSkin().getConfiguration();
    }
}
