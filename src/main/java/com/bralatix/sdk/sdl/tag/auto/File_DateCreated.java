/*
 * Supplies the creation date of the scope's current file to DateTag through the overridden
 * getDate.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class File_DateCreated extends DateTag
{

    public File_DateCreated(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    protected final Date getDate(Scope scope) 
    {
		// null is passed to the helper as its third argument, beside the date lookup.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().getDateCreated(), null);
    }
}
