package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.SectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Section;

import java.util.List;

/**
 * A section tag that exposes the sections on the current entry being rendered.
 * If there is no current entry, no sections are exposed.
 */
public class EntrySections extends SectionsTag {
    public EntrySections(Configuration config) {
        super(config);
    }


  /**
   * Static so other tags can share it, logging the warning against the calling tag. With no entry
   * it returns an empty list, not null.
   */
  public static final List<? extends Section> getEntrySections(Tag tag, Scope scope) {
    Entry entry = scope.getCurrentEntry();
    if (entry == null) {
      tag.logMissingObjectWarning(scope, Entry.class);
      return ImmutableList.of();
    }
    return entry.getSections().get();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected final Iterable<? extends Section> getSections(Scope scope) {
    return getEntrySections(this, scope);
  }
  
}
