/*
 * Supplies a tag's related entries as an iterator over at most one entry: the entry that owns the
 * current entry, looked up by a subtype read from configuration. setConfiguration must run before
 * getRelatedEntryIterator so that the subtype is available.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collections;

/**
 * An entry tag with a configurable iterator containing a single source entry.
 *
 */
@Beta
public class SingleEntryTagEntry extends SimpleCustomEntryRelatedEntries
{
  public static final String PROP_NAME_REQUIRED_ENTRY_TAG_SUBTYPE_CLASS = "required_entry_tag_subtype";

  /**
   * Volatile so that a value stored by setConfiguration is visible to other threads that later
   * build iterators.
   */
  private volatile String requiredEntryTagSubType;

  @Override
  public void setConfiguration(Configuration config)
  {
    super.setConfiguration(config);
    requiredEntryTagSubType = SimpleProperties.loadString(config, PROP_NAME_REQUIRED_ENTRY_TAG_SUBTYPE_CLASS);
  }

  @Override
  protected EntryIterator getRelatedEntryIterator(Scope scope, Entry currentEntry, CJournalRequest localjreq)
  {
    Entry entry = currentEntry.getOwningEntry(localjreq, getRequiredEntryTagSubType());
    // When no owning entry is found, an empty iterator is still returned, and it carries the
    // request's sort order, so callers see the same ordering either way.
    return entry == null
        ? EntryIterator.EmptyEntryIterator.withSortOrder(localjreq.getSortOrder())
        : new CollectionEntryIterator(Collections.singleton(entry), localjreq.getSortOrder());
  }

  /**
   * Overridable, so a subclass can supply a subtype other than the configured one.
   */
  protected String getRequiredEntryTagSubType()
  {
      return requiredEntryTagSubType;
  }


}
