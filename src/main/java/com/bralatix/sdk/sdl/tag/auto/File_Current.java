/*
 * Tests whether the scope's current file reports isCurrent as true, answering a BooleanTag
 * condition from one call on the file.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_Current extends BooleanTag
{

    public File_Current(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final boolean isTrue(Scope scope) 
    {
		// false is passed to the helper as its third argument.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().isCurrent(), false);
    }
}
