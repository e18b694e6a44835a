/*
 * Gives tags their configuration from the skin attached to the context's view assembly.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class SkinConfigProvider implements ConfigProvider {

    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
        // The tag argument and any Skin held in the scope play no part here.
        return scope.getContext().getViewAssembly().getSkin().getConfiguration();
    }

}
