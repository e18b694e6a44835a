/*
 * Boolean template tag that is true when the current file is itself a project share folder; false
 * is passed to the helper as the value for a failed check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_isprojectsharefolder extends BooleanTag {

    public File_isprojectsharefolder(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentFile().isProjectShareFolder(),
                false);
    }
}
