/*
 * Gives tags configuration from the Skin object that the current scope holds.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.Skin;

public final class SkinLocalConfigProvider implements ConfigProvider {

    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
        Skin skin = scope.getCurrent(Skin.class);
        // With no skin in scope, the tag logs a missing-object warning and the caller receives
        // null.
        if (skin==null) {
            tag.logMissingObjectWarning(scope, Skin.class);
            return null;
        }
        else {
            return skin.getConfiguration();
        }
    }

}
