/*
 * Creates a new MeetingEntryForm per call from the given context and layout; that form sets
 * meeting profile defaults when it has no edit target.
 */
package com.bralatix.standardmeetings.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class MeetingEntryFormFactory extends EntryFormFactory {

  public MeetingEntryFormFactory(Configuration config) {
    super(config);
  }

  @Override
  public MeetingEntryForm createForm(Context context_, FormDefinition layout_) {
    return new MeetingEntryForm(context_, layout_);
  }

}
