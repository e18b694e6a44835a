package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * Convenience version of the more general
 * {@link com.bralatix.sdk.query.tag.Entries} tag that sets the <code>type</code>
 * attribute to <em>related</em> and uses the current entry as the
 * focus for the relationship.
 */
public class EntryRelatedEntries extends Entries {

  /**
   * {@inheritDoc}
   * 
   * Always set the type of the relationship.
   */
  @Override
  protected String getType(Scope scope) {
    // Fixes the query type, so any type attribute in the template does not apply here.
    return "related";
  }

  /**
   * {@inheritDoc}
   * 
   * Always use the current entry as the focus of the relationship.
   */
  @Override
  protected Entry getRelatedFocusEntry(Scope scope) {
    // May be null when no entry is in scope; the query tag handles that case.
    return scope.getCurrentEntry();
  }
}
