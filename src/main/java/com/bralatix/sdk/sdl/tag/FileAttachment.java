/*
 * Boolean scope tag that is true when the scope's current file is an attachment, and then also
 * stores that file as the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

public final class FileAttachment
        extends BooleanScopeTag 
{
    public FileAttachment(Configuration config)
    {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        File file = scope.getCurrentFile();
        // A null or non-attachment file gives false and leaves the scope's current attachment
        // unchanged.
        if (file instanceof Attachment)
        {
            scope.setCurrentAttachment((Attachment)file);
            return true;
        }
        else
        {
            return false;
        }
    }
}
