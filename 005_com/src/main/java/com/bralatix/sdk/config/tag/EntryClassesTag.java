/*
 * Loops over the selectable entry classes, sorted unless the sort attribute says otherwise; the
 * base loop already makes each class the current configured element, so no extra scope change is
 * needed.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;

import tsi.config.ConfigurationManager;

/**
 * To loop over available entry classes for the current context.
 */
public final class EntryClassesTag extends ConfiguredElementsTag<EntryClass>
{
  @Override
  protected final Iterable<? extends EntryClass> getValues(Scope scope, Scope parentScope)
  {
    return getSorted(scope, ConfigurationManager.getEntryClasses().getSelectableEntryClasses());
  }

  @Override
  protected final void modifyScopeForElement(Scope scope, EntryClass entryClass)
  {
  }
}
