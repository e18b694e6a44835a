/*
 * Exposes, as a boolean tag, whether the entry class of the scope's current personal draft is
 * eligible for normal list membership, looked up afresh on each evaluation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class PersonalDraft_EntryClass_EligibleForNormalListMembership
   extends BooleanTag
{
    public PersonalDraft_EntryClass_EligibleForNormalListMembership(Configuration config)
    {
        super(config);
    }

   @Override
   public final boolean isTrue(Scope scope)
   {
      // The lookup is handed to the inherited helper as a lambda, so it runs inside that helper,
      // which also receives false as its third argument.
      return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PersonalDraft.class).getEntryClass().isEligibleForNormalListMembership(), false);
   }
}
