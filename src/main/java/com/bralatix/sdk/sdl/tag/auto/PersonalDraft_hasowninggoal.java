/*
 * Boolean template tag whose value comes from the current PersonalDraft's hasOwningGoal, evaluated
 * through BooleanTag's helper with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class PersonalDraft_hasowninggoal extends BooleanTag
{
    /******************/
    /* Public Methods */
    /******************/

    public PersonalDraft_hasowninggoal(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        final boolean defaultTrue = false;
        // The supplier is not run here; isTrueWithDefaultErrorHandling receives it together with
        // the local false.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrent(PersonalDraft.class)
                        .hasOwningGoal(), defaultTrue);
    }
}
