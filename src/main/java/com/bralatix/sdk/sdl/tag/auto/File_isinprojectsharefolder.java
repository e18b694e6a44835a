/*
 * Boolean template tag that is true when the current file lies inside a project share folder, with
 * false passed to the helper as the value for a failed check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_isinprojectsharefolder extends BooleanTag {

    public File_isinprojectsharefolder(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentFile().isInProjectShareFolder(),
                false);
    }
}
