package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;

/**
 * Loads all labels for the item that represents the title of the current entry.
 */
public abstract class AbstractEntryTitleItemLabels
  extends AbstractItemLabels
{
  public AbstractEntryTitleItemLabels(Configuration config) {
    super(config);
  }

  /**
   * A missing current entry logs a warning and returns null, so the labels tag gets no labels.
   */
  @Override
  protected Item getItem(Scope scope) {
    Entry entry = scope.getCurrentEntry();
    if (entry == null) {
      logMissingObjectWarning(scope, Entry.class);
      return null;
    } else {
      return entry.getTitleItem();
    }
  }
}
