/*
 * Writes the name of the Project tied to the current LabelName's TractionId, which is separate
 * from the display name tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Context = {@link LabelName}
 * <br>
 * <b>Name</b> the Project Name value.
 *
 */
public final class LabelName_TractionId_Project_Name extends Tag
{
    public LabelName_TractionId_Project_Name(final Configuration configuration)
    {
        super(configuration);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // The current LabelName is looked up from the scope on each evaluation inside the lambda,
        // so the output follows whatever object the scope holds at that moment, and the tag itself
        // keeps no fields.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getTractionId().getProject().getName());
    }
}
