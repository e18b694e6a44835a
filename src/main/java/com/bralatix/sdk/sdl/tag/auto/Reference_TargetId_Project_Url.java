package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.project.url
 * @category Reference
 * @response Return the URL, of the requested "type", of the project the target of the current Reference resides in.
 * @see com.bralatix.sdk.Project
 */
public final class Reference_TargetId_Project_Url extends Tag
{
    public Reference_TargetId_Project_Url(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The "type" attribute is read on each evaluation with null as its default. It is passed
        // to getUrl together with the scope's current URL generator, which builds the URL.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> aScope.getCurrentReference().getTargetId().getProject().getUrl(aScope.getCurrentUrlGenerator(), getAttributeValue("type", aScope, null)));
    }
}
