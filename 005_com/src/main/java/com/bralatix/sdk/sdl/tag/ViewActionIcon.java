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
        // Reads the wrapper stored by the view-action loop tags. Any other object stored under
        // this name throws ClassCastException.
        final ViewActionDisplayWrapper va = (ViewActionDisplayWrapper) scope.getVariable("current.ViewAction");
        return (va != null) && (va.getIcon() != null);
    }

}
