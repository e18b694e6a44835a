package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.original.fqid
 * @category Reference
 * @response Return the original full ID of the target.
 */
public final class Reference_TargetId_Original_Fqid extends Tag
{
    public Reference_TargetId_Original_Fqid(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // This reads from the original id, not the target itself. String.valueOf turns a null full
        // id into "null", which is written because it is not empty.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> String.valueOf(aScope.getCurrentReference().getTargetId().getOriginal().getFqid()));
    }
}
