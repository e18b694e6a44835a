/*
 * Template tag that writes the display name of the post project attached to the current
 * PersonalDraft in the scope, using the base class's non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_PostProject_DisplayName extends Tag
{
    /******************/
    /* Public Methods */
    /******************/

    public PersonalDraft_PostProject_DisplayName(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        // The lookup is a lambda, so it runs only when the helper calls it, not before the call.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                    () -> scope.getCurrent(PersonalDraft.class)
                            .getPostProject()
                            .getDisplayName());
    }
}
