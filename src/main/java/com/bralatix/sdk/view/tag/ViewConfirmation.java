/*
 * Tests whether the current view has confirmations and, if so, publishes its single message and
 * its message list as scope variables for the tag body.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.view.TractionView;

/**
 * return true if a confirmation message was set on the current view
 */
public class ViewConfirmation extends BooleanScopeTag {

    public ViewConfirmation(final Configuration configuration) {
        super(configuration);
    }

    /**
     * Are there confirmations?
     */
    @Override
    public boolean isTrue(final Scope scope) {
        final TractionView view = scope.getContext().getTractionView();
        if (view != null && view.hasConfirmations()) {
            // Both variables are set only on the true path, so when there is no view or no
            // confirmation, earlier values are left untouched.
            scope.setVariable("view.confirmation.message", view.getConfirmationMessage());
            scope.setVariable("view.confirmation.messages", view.getConfirmationMessages());
            return true;
        }
        return false;
    }
}
