/*
 * Tests whether the scope's current file is checked out, passing the call as a lambda to the
 * inherited boolean helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_CheckedOut extends BooleanTag
{

    public File_CheckedOut(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final boolean isTrue(Scope scope) 
    {
		// The file is taken from the scope at call time, not kept in a field.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().isCheckedOut(), false);
    }
}
