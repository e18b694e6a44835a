/*
 * Tests whether the current form definition names a usable expected edit target and, when it does,
 * loads that entry from the journal and makes it the scope's current entry. A missing form, a
 * missing or invalid id, or a load failure each yields false.
 */
package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

public final class FormExpectedEditTarget extends BooleanScopeTag {

  public FormExpectedEditTarget(Configuration config) {
    super(config);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    FormDefinition def = scope.getCurrent(FormDefinition.class);
    if (def == null) {
      logMissingObjectWarning(scope, FormDefinition.class);
      return false;
    }
    Context ctx = scope.getContext();
    TractionId id = def.getExpectedEditTarget(ctx);
    if (id == null || !id.isValid()) {
      return false;
    }
    try {
      // The entry is fetched with the scope's current journal request, and setCurrentEntry runs
      // only after the load succeeds.
      scope.setCurrentEntry(ctx.getJournal().getEntry(id,
          scope.getCurrentJournalRequest()));
      return true;
    } catch (AuthenticationException | JournalException e) {
      Debug.logWarning(Debug.sdl, e, "Failed to load form edit target " + id);
      return false;
    }
  }

}
