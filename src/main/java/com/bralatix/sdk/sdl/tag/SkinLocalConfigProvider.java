package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.tag.ViewSkin;

/**
 * Provide the configuration of the skin in scope, as found with
 * {@link ViewSkin#getCurrentSkin(Scope)}; null if there is none.
 */
public final class SkinLocalConfigProvider implements ConfigProvider
{
    /**
     * Uses the skin bound in scope, which can differ from the view assembly's skin.
     */
    public final GetProperty getConfig(Tag tag, Scope scope)
    {
        Skin skin = scope.getCurrentSkin();
        if (skin == null) {
            return null;
        }
        return skin.getConfiguration();
    }
}
