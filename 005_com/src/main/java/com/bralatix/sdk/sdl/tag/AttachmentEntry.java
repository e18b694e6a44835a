/*
 * Condition tag that looks up the entry owning the scope's current attachment and makes it the
 * current entry; it is true only when such an entry is found.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

public final class AttachmentEntry extends BooleanScopeTag
{
    public AttachmentEntry(Configuration config)
    {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        Entry entry = null;
        // An AuthenticationException is swallowed, which leaves entry null, so the tag is false
        // and the current entry is not changed.
        try
        {
            Attachment a = scope.getCurrentAttachment();
            if (a != null)
            {
                entry = a.getEntry(scope.getCurrentJournalRequest());
                scope.setCurrentEntry(entry);
            }
        }
        catch (AuthenticationException ignore) { }
        return entry != null;
    }
}
