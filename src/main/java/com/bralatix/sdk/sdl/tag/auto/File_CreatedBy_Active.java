/*
 * Tests whether the creator of the scope's current file is active, giving a BooleanTag its
 * condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_CreatedBy_Active extends BooleanTag
{

    public File_CreatedBy_Active(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final boolean isTrue(Scope scope) 
    {
		// A null creator makes isActive throw NullPointerException inside the lambda; false is the
		// helper's third argument.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().getCreatedBy().isActive(), false);
    }
}
