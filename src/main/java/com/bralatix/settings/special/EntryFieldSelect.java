/*
 * A select of configured elements that offers the entry fields the server's entry field factory
 * reports as selectable.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.token.EntryField;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;

public final class EntryFieldSelect
  extends ConfiguredElementSelect<EntryField>
{
  // -------------------------------------------------------------------------
  // CONFIGURATION
  // -------------------------------------------------------------------------
  public EntryFieldSelect(Configuration config) {
    super(config);
  }

  // -------------------------------------------------------------------------
  // BEHAVIOUR
  // -------------------------------------------------------------------------
  @Override
  protected final Collection<? extends EntryField> getElements(Context context) {
    // The context is not used; the choices come from the global ServerConfiguration and are the
    // same for every caller.
    return CollectionsUtil.arrayList(ServerConfiguration.getInstance().getEntryFieldFactory().
                                     getSelectableEntryFields());
  }
}
