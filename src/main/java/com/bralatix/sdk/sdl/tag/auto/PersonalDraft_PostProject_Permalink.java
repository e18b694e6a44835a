/*
 * Template tag that writes the permalink of the current PersonalDraft's post project, built with
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_PostProject_Permalink extends Tag
{
    /******************/
    /* Public Methods */
    /******************/

    public PersonalDraft_PostProject_Permalink(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        // getCurrentUrlGenerator is called inside the lambda, so the generator is read from the
        // scope at evaluation time, not when the tag is built.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                    () -> scope.getCurrent(PersonalDraft.class)
                            .getPostProject()
                            .getPermalink(scope.getCurrentUrlGenerator()));
    }
}
