/*
 * Template tag that writes the id of the current PersonalDraft's post project as text, using the
 * base class's non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_PostProject_Id extends Tag
{
    /******************/
    /* Public Methods */
    /******************/

    public PersonalDraft_PostProject_Id(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        // String.valueOf turns the id into text inside the lambda; a null object reference would
        // become the text null rather than null itself.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                    () -> String.valueOf(scope.getCurrent(PersonalDraft.class)
                            .getPostProject()
                            .getId()));
    }
}
