/*
 * Tests whether the creator of the scope's current file is valid, giving a BooleanTag its
 * condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_CreatedBy_Valid extends BooleanTag
{

    public File_CreatedBy_Valid(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final boolean isTrue(Scope scope) 
    {
		// The creator is fetched from the scope again on each evaluation.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().getCreatedBy().isValid(), false);
    }
}
