package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

public final class AttachmentFile extends BooleanScopeTag
{
    /*
     * Sets the current Attachment in use as the current file.
     */
    public final boolean isTrue(Scope scope)
    {
        Attachment currentAttachment = scope.getCurrentAttachment();
        if(currentAttachment == null)
        {
            return false;
        }
        
        // Makes the attachment the current file, then reports true.
        FileTag.setCurrentFile(scope, currentAttachment);
        
        return true;
    }
}
