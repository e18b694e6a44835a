package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.skin.Skin;

/**
 * Provides the {@link Skin} of the current view assembly.
 */
public final class ViewSkin extends AbstractSkinTag {

    public ViewSkin(final Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final Skin getSkin(Scope scope) {
        return scope.getContext().getViewAssembly().getSkin();
    }

}
