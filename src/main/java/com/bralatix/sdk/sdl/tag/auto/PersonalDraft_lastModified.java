/*
 * Date template tag whose getDate override returns the lastModified date of the current
 * PersonalDraft in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class PersonalDraft_lastModified extends DateTag
{
    /******************/
    /* Public Methods */
    /******************/

    public PersonalDraft_lastModified(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    protected final Date getDate(Scope scope)
    {
        // null is the helper's third argument, beside the supplier that reads lastModified from
        // the scope's current draft.
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrent(PersonalDraft.class)
                        .lastModified(), null);
    }
}
