/*
 * A boolean tag that is true when the current view carries a confirmation message, exposing that
 * message and the message list as scope variables.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true if the current view has a confirmation message, and sets
 * view.confirmation.message and view.confirmation.messages.
 */
public class ViewConfirmation extends BooleanScopeTag {
    public ViewConfirmation(Configuration config) {
        super(config);
    }



    /**
     * {@inheritDoc}
     */
    public boolean isTrue(Scope scope) {
        String confirmation = scope.getContext().getTractionView().getViewConfirmationMsg();

        // Both variables are set only on true; a null message leaves them untouched and returns
        // false.
        if (confirmation != null) {
          scope.setVariable("view.confirmation.message", confirmation);
          scope.setVariable("view.confirmation.messages", scope.getContext().getTractionView().getViewConfirmationMsgs());
          return true;
        }

        return false;
    }

}
