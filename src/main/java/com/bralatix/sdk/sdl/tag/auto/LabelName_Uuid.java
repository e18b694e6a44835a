/*
 * Writes the uuid of the current LabelName in the scope as text.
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
 * <b>Uuid</b> the LabelName uuid
 *
 */
public final class LabelName_Uuid extends Tag
{
    public LabelName_Uuid(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // String.valueOf converts the uuid to text inside the lambda, so the helper receives a
        // String whatever type getUuid returns.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> String.valueOf(scope.getCurrent(LabelName.class).getUuid()));
    }
}
