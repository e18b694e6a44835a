/*
 * Boolean tag answered by isTrueWithDefaultErrorHandling from a lambda that reads whether the
 * current entry's entry class is eligible for normal list membership, with false as the helper's
 * third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_EntryClass_EligibleForNormalListMembership extends BooleanTag
{
    public Entry_EntryClass_EligibleForNormalListMembership (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    public final boolean isTrue (final Scope scope)
    {
        return isTrueWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentEntry().getEntryClass().isEligibleForNormalListMembership(),
                false
            );
    }
}
