/*
 * Tests whether the current file's checkout owner is active, giving a BooleanTag its condition
 * through isTrue.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_CheckOutOwner_Active extends BooleanTag
{

    public File_CheckOutOwner_Active(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final boolean isTrue(Scope scope) 
    {
		// If getCheckOutOwner returns null, isActive throws NullPointerException when the helper
		// runs the lambda; false is the helper's third argument.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().getCheckOutOwner().isActive(), false);
    }
}
