/*
 * Supplies the current attachment's last-modified date to the DateTag base through getDate.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

/**
 * SDL: &lt;attachment:dateLastModified/&gt;
 */
public final class Attachment_DateLastModified extends DateTag
{
    public Attachment_DateLastModified(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    protected final Date getDate(Scope scope)
    {
        // The attachment is read from the scope on every call, so the date follows whichever
        // attachment is current; null is the helper's last argument.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getDateLastModified(), null);
    }
}
