/*
 * Writes the id of the Project linked to the current LabelName's TractionId.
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
 * <b>Id</b> the id of this Project.
 *
 */
public final class LabelName_TractionId_Project_Id extends Tag
{
    public LabelName_TractionId_Project_Id(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // String.valueOf turns the id into text before the helper sees it, so an id of 42 is
        // handed on as the string 42; the conversion runs inside the lambda like the rest of the
        // chain.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> String.valueOf(scope.getCurrent(LabelName.class).getTractionId().getProject().getId()));
    }
}
