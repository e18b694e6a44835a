/*
 * Tests whether the current file's checkout owner is valid, as a BooleanTag condition evaluated
 * through isTrue.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_CheckOutOwner_Valid extends BooleanTag
{

    public File_CheckOutOwner_Valid(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final boolean isTrue(Scope scope) 
    {
		// The owner is fetched from the scope's current file each time the helper runs this check.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().getCheckOutOwner().isValid(), false);
    }
}
