/*
 * Template tag that writes the URL of the current PersonalDraft's post project, passing the
 * scope's URL generator and the tag's type attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_PostProject_Url extends Tag
{
    /******************/
    /* Public Methods */
    /******************/

    public PersonalDraft_PostProject_Url(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        // The type attribute is read on each evaluation with null as the third argument of
        // getAttributeValue, and its result goes unchanged to getUrl.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                    () -> scope.getCurrent(PersonalDraft.class)
                            .getPostProject()
                            .getUrl(scope.getCurrentUrlGenerator(),
                                    getAttributeValue("type", scope, null)));
    }
}
