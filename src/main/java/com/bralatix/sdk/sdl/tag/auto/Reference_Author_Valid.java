package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * @sdl.tag
 * @name reference.author.valid
 * @category Reference
 * @response Return true if the author of a reference is valid.
 * @sample <sdl:reference.author.valid>ok</sdl:reference.author.valid>
 */
public final class Reference_Author_Valid extends BooleanTag
{
    public Reference_Author_Valid(Configuration aConfiguration)
    {
        super(aConfiguration);
    }
    
    @Override
    public final boolean isTrue(Scope aScope)
    {
        // The lambda defers the whole getter chain until the helper runs it, so a failure on the
        // current reference or its author happens inside the helper; false is the default passed.
        return isTrueWithDefaultErrorHandling(aScope,
                () -> aScope.getCurrentReference().getAuthor().isValid(),
                false);
    }
}
