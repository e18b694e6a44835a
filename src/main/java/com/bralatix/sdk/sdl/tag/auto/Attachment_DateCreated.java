/*
 * Supplies the current attachment's creation date to the DateTag base through getDate.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

/**
 * SDL: &lt;attachment:dateCreated/&gt;
 */
public final class Attachment_DateCreated extends DateTag
{
    public Attachment_DateCreated(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    protected final Date getDate(Scope scope)
    {
        // The date lookup runs inside the helper through the lambda, and null is passed as the
        // helper's last argument.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getDateCreated(), null);
    }
}
