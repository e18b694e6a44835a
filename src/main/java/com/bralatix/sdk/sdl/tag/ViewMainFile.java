package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.FileTag;

/**
 * Returns true if the view has a main file, and makes it the current file.
 */
public final class ViewMainFile extends BooleanScopeTag {
    public ViewMainFile(Configuration config) {
        super(config);
    }


    /**
     * {@inheritDoc}
     */
    public final boolean isTrue(Scope scope) {
        // Makes the view's main file the current file only when one exists. Otherwise the current
        // file is not changed.
        File main = scope.getContext().getTractionView().getMainFile();
        if (main != null) {
          FileTag.setCurrentFile(scope, main);
          return true;
        } else {
          return false;
        }
    }
}
