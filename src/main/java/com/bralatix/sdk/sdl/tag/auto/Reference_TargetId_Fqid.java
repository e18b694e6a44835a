/*
 * Writes the full id of the current reference's target to the output, handing the lookup to the
 * inherited write helper as a lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.fqid
 * @category Reference
 * @response Return the full ID of the target.
 */
public final class Reference_TargetId_Fqid extends Tag
{
    public Reference_TargetId_Fqid(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The reference, target id and fqid are fetched only when the helper calls the lambda, and
        // String.valueOf turns the result into text.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> String.valueOf(aScope.getCurrentReference().getTargetId().getFqid()));
    }
}
