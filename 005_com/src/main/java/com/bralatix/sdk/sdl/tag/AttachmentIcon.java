/*
 * True only when the scope has a current attachment and that attachment has an icon.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class AttachmentIcon extends BooleanTag
{
    public AttachmentIcon(Configuration config)
    {
        super(config);
    }

 
    @Override
    public boolean isTrue(Scope scope)
    {
        // The short-circuit && keeps getIcon from being called when there is no current
        // attachment.
        return scope.getCurrentAttachment() != null &&
               scope.getCurrentAttachment().getIcon() != null;
    }
}
