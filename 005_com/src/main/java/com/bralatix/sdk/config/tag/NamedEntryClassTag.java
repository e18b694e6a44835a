/*
 * Finds an entry class by name and makes it the current configured element and current EntryClass
 * for the child content; a missing class skips that content.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

public class NamedEntryClassTag extends ConfiguredElementTag<EntryClass>
{
  @Override
  protected EntryClass getConfiguredElement(Scope scope, String name)
  {
    return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(name);
  }

  @Override
  protected void modifyScope(Scope scope, EntryClass entryClass)
  {
    scope.setCurrent(EntryClass.class, entryClass);
  }
}
