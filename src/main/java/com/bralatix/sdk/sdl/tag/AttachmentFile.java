/*
 * Boolean tag that is true only when the scope has a current attachment, and then makes that
 * attachment the current file for FileTag.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.FileTag;

public final class AttachmentFile extends BooleanScopeTag
{
    public AttachmentFile(Configuration config)
    {
        super(config);
    }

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
        
        // The file is set only on the true branch, so a false result leaves the current file
        // unchanged.
        FileTag.setCurrentFile(scope, currentAttachment);
        
        return true;
    }
}
