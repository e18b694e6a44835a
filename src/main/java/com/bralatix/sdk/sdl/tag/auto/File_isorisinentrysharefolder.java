/*
 * Boolean template tag that is true when the current file either is an entry share folder or lies
 * inside one; false is the value passed for a failed check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_isorisinentrysharefolder extends BooleanTag {

    public File_isorisinentrysharefolder(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentFile().isOrIsInEntryShareFolder(),
                false);
    }
}
