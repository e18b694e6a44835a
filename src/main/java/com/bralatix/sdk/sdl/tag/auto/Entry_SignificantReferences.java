/*
 * Boolean template tag reporting whether the current entry has significant references, with the
 * check wrapped in a lambda so BooleanTag's helper runs it, alongside false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_SignificantReferences extends BooleanTag {

    public Entry_SignificantReferences(Configuration configuration) {
        super(configuration);
    }

    @Override
    public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().hasSignificantReferences(),
                false);
    }

}
