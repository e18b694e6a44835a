/*
 * Tests whether the current view has warnings and, if so, publishes its single warning message and
 * its message list as scope variables for the tag body.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.view.TractionView;

/**
 * return true if a warning message was set on the current view
 */
public final class ViewWarning extends BooleanScopeTag {

    public ViewWarning(final Configuration configuration) {
        super(configuration);
    }

    /**
     * Are there warnings?
     */
    @Override
    public final boolean isTrue(final Scope scope) {
        final TractionView view = scope.getContext().getTractionView();
        if (view != null && view.hasWarnings()) {
            // The variables are set only when the tag is true, so a false result leaves any
            // earlier values in place.
            scope.setVariable("view.warning.message", view.getWarningMessage());
            scope.setVariable("view.warning.messages", view.getWarningMessages());
            return true;
        }
        return false;
    }
}
