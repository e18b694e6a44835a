/*
 * Tests whether the creator of the scope's current file is a named account, supplying a BooleanTag
 * condition through isTrue.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_CreatedBy_NamedAccount extends BooleanTag
{

    public File_CreatedBy_NamedAccount(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final boolean isTrue(Scope scope) 
    {
		// false is passed as the helper's third argument.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().getCreatedBy().isNamedAccount(), false);
    }
}
