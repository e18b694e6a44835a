/*
 * Writes the display name of the Project reached from the current LabelName through its
 * TractionId.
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
 * <b>DisplayName</b> the Project DisplayName value.
 *
 */
public final class LabelName_TractionId_Project_DisplayName extends Tag
{
    public LabelName_TractionId_Project_DisplayName(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // The lookup is passed as a lambda, not as a value, so the helper decides when to run it
        // and what happens to any exception thrown on a missing link before anything reaches the
        // writer.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getTractionId().getProject().getDisplayName());
    }
}
