package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true if there is a server-generated view error available with
 * this view - to have the error message itself, use &lt;viewErrorMessage&gt;
 * and/or &lt;viewErrorMessages&gt;.
 */
public final class ViewError extends BooleanScopeTag {
    public ViewError(Configuration config) {
        super(config);
    }


    /**
     * {@inheritDoc}
     */
    public final boolean isTrue(Scope scope) {
        // Reports only whether an error is present. The message tags print the text.
        return scope.getContext().getTractionView().hasViewError();
    }
}
