/*
 * Supplies the user holding the current file's checkout to AbstractUserTag through the overridden
 * getUser.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

public final class File_CheckOutOwner extends AbstractUserTag
{

    public File_CheckOutOwner(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    protected final User getUser(Scope scope) 
    {
        // null is passed as the helper's third argument, alongside the deferred owner lookup.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().getCheckOutOwner(), null);
    }

}
