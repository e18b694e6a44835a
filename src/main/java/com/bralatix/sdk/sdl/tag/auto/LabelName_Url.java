package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Context = {@link LabelName}
 * <br>
 * <b>attribute: status, optional</b> The kind of URL to build.
 * <br>
 * <b>Url</b> the URL of this LabelName for the given status.
 *
 */
public final class LabelName_Url extends Tag
{
    public LabelName_Url(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // The optional "status" attribute is read from the scope with null as its default, so
        // without it getUrl receives null along with the current URL generator; the lookup runs
        // under default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getUrl(scope.getCurrentUrlGenerator(),
                                                                                                            getAttributeValue("status", scope, null)));
    }
}
