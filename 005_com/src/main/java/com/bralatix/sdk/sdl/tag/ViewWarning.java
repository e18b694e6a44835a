package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true if there is a server-generated view warning available with
 * this view, and sets view.warning.message and view.warning.messages.
 */
public final class ViewWarning extends BooleanScopeTag {
    public ViewWarning(Configuration config) {
        super(config);
    }


    /**
     * {@inheritDoc}
     */
    public final boolean isTrue(Scope scope) {
      // The messages list is set only when the single warning is non-null.
      String warning = scope.getContext().getTractionView().getViewWarningMsg();

        if (warning != null) {
          scope.setVariable("view.warning.message", warning);
          scope.setVariable("view.warning.messages", scope.getContext().getTractionView().getViewWarningMsgs());
          return true;
        }

        return false;
    }
}
