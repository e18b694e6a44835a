/*
 * Template tag that writes the name of the post project attached to the current PersonalDraft,
 * using the base class's non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_PostProject_Name extends Tag
{
    /******************/
    /* Public Methods */
    /******************/

    public PersonalDraft_PostProject_Name(Configuration configuration)
    {
        // The class holds no fields, so the configuration goes straight to the Tag constructor.
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                    () -> scope.getCurrent(PersonalDraft.class)
                            .getPostProject()
                            .getName());
    }
}
