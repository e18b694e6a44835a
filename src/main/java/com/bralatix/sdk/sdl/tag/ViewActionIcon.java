package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

/**
 * Boolean attribute support for determining if a valid icon will go with the
 * current ViewAction.
 */
public class ViewActionIcon extends BooleanTag {
    public ViewActionIcon(Configuration config) {
        super(config);
    }


    @Override
    public boolean isTrue(final Scope scope) {
        // Reads the wrapper the view-action tags store as the current ViewActionDisplayWrapper.
        final ViewActionDisplayWrapper va = scope.getCurrent(ViewActionDisplayWrapper.class);
        return (va != null) && (va.getIcon() != null);
    }

}
