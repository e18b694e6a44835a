package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

/**
 * @sdl.tag
 * @name reference.date
 * @category Reference
 * @response Return the date of the current Reference.
 */
public final class Reference_Date extends DateTag
{
    public Reference_Date(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    protected final Date getDate(Scope aScope)
    {
        // The lambda defers the getter chain to the helper, and null is passed as the default.
        return getObjectWithDefaultErrorHandling(aScope,
                () -> aScope.getCurrentReference().getDate(),
                null);
    }
}
