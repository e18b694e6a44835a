/*
 * Supplies EntryClassTag with the entry class that the current form definition expects, resolved
 * against the scope's context.
 */
package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.EntryClassTag;

public final class FormExpectedEntryClass extends EntryClassTag {

  public FormExpectedEntryClass(Configuration config) {
    super(config);
  }

  @Override
  protected final EntryClass getEntryClass(Scope scope) {
    FormDefinition def = scope.getCurrent(FormDefinition.class);
    // Without a form there is no class to report, so a warning is logged and null is returned.
    if (def == null) {
      logMissingObjectWarning(scope, FormDefinition.class);
      return null;
    }
    return def.getExpectedEntryClass(scope.getContext());
  }

}
