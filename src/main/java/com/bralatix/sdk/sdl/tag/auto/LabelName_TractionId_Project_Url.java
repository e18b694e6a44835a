package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Context = {@link LabelName}
 * <br>
 * <b>attribute: type, optional</b> The type of URL to return.
 * <br>
 * <b>Url</b> a URL to this Project.
 *
 */
public final class LabelName_TractionId_Project_Url extends Tag
{
    public LabelName_TractionId_Project_Url(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // The optional "type" attribute is read from the scope with null as its default, so an
        // absent attribute passes null to getUrl together with the scope's current URL generator;
        // failures go through default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getTractionId().getProject().getUrl(scope.getCurrentUrlGenerator(),
                                                                                                                                        getAttributeValue("type", scope, null)));
    }
}
