/*
 * Supplies the user who created the current file to AbstractUserTag through the overridden
 * getUser.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

public final class File_CreatedBy extends AbstractUserTag
{

    public File_CreatedBy(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    protected final User getUser(Scope scope) 
    {
        // null is the third argument given to the helper, together with the creator lookup.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().getCreatedBy(), null);
    }

}
