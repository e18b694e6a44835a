package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.EntryTypeFilters;

import core.traction.sdk.AbstractEntry;

import java.util.Collections;
import java.util.List;

/**
 * Filter object for things related to the current entry (if any). This object
 * will provide a restricted foreach list containing the index entry types
 * which claim the current entry.
 * 
 */
public final class EntryIndexEntryTypes extends EntryTypeFilters {

  public EntryIndexEntryTypes(Configuration config) {
    super(config);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * tsi.sdk.sdl.tag.EntryTypeFilters#getIndexEntryTypes(com.bralatix.sdk.sdl.Scope
   * )
   */
  @Override
  protected final List<IndexEntryType> getIndexEntryTypes(Scope scope) {
    // The cast assumes the scope's current entry is always an AbstractEntry, so another Entry
    // implementation would throw ClassCastException.
    AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry = (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) scope.getCurrentEntry();
    // With no current entry the result is an empty list, so the foreach yields nothing instead of
    // failing.
    if (entry == null) {
      return Collections.emptyList();
    } else {
      return entry.getClaimingIndexEntryTypes();
    }
  }
}
