package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.view.TractionView;

/**
 * return true if the current view has error to display
 */
public final class ViewError extends BooleanScopeTag {

    public ViewError(final Configuration configuration) {
        super(configuration);
    }

    /**
     * Are there errors?
     */
    @Override
    public final boolean isTrue(final Scope scope) {
        final TractionView view = scope.getContext().getTractionView();
        // A null view counts as no errors.
        if (view != null && view.hasErrors()) {
            return true;
        }
        return false;
    }
}
