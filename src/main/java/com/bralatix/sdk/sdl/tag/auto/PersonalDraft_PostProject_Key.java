/*
 * Template tag that writes the key of the post project attached to the current PersonalDraft,
 * using the base class's non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_PostProject_Key extends Tag
{
    /******************/
    /* Public Methods */
    /******************/

    public PersonalDraft_PostProject_Key(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        // Any exception from getCurrent or getPostProject is thrown while the helper runs this
        // lambda, not at this call site.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                    () -> scope.getCurrent(PersonalDraft.class)
                            .getPostProject()
                            .getKey());
    }
}
