/*
 * Writes the key of the Project that belongs to the current LabelName's TractionId into the
 * template output.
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
 * <b>Key</b> the key of this Project.
 *
 */
public final class LabelName_TractionId_Project_Key extends Tag
{
    public LabelName_TractionId_Project_Key(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // Unlike the id tag, no conversion is done here, and getKey's result goes to the helper as
        // it is; a missing TractionId or Project fails inside the lambda.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getTractionId().getProject().getKey());
    }
}
