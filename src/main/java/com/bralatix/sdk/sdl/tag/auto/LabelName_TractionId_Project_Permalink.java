/*
 * Writes the permalink of the Project reached from the current LabelName through its TractionId,
 * built with the scope's URL generator.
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
 * <b>Permalink</b> the permalink URL to this Project.
 *
 */
public final class LabelName_TractionId_Project_Permalink extends Tag
{
    public LabelName_TractionId_Project_Permalink(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // The URL generator is fetched from the scope within the lambda, so the link is built with
        // the generator that is current at evaluation time, and any failure in getting it is left
        // to the helper.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getTractionId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
    }
}
