/*
 * Boolean template tag reporting whether the current entry is text only, with isTextOnly evaluated
 * lazily inside BooleanTag's error-handling helper, passed false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_TextOnly extends BooleanTag {

    public Entry_TextOnly(Configuration configuration) {
        super(configuration);
    }

    @Override
    public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().isTextOnly(),
                false);
    }

}
