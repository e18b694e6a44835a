/*
 * Boolean tag delegating to an inherited helper with a lambda that tests whether the current file
 * is an image.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_Image extends BooleanTag {

    /**
     * Constructor
     */
    public File_Image(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns evaluation of the boolean expression.
     */
    public final boolean isTrue(Scope scope) {
        // isTrue catches nothing itself; any exception from getCurrentFile or isImage propagates
        // out of the helper's call to the lambda.
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentFile().isImage(),
            false
        );
    }
}
