/*
 * Boolean tag that asks an inherited helper to evaluate a lambda reporting whether the current
 * file is historic, with false as the extra argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_Historic extends BooleanTag {

    /**
     * Constructor
     */
    public File_Historic(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns evaluation of the boolean expression.
     */
    public final boolean isTrue(Scope scope) {
        // No state is kept between calls; each isTrue call captures only the scope it is given.
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentFile().isHistoric(),
            false
        );
    }
}
