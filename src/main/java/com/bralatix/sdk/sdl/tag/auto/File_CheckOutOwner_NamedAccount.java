/*
 * Tests whether the current file's checkout owner is a named account, giving a BooleanTag its
 * condition through isTrue.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_CheckOutOwner_NamedAccount extends BooleanTag
{

    public File_CheckOutOwner_NamedAccount(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final boolean isTrue(Scope scope) 
    {
		// false goes to the inherited helper as its third argument, next to the owner lookup.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().getCheckOutOwner().isNamedAccount(), false);
    }
}
