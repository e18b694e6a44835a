/*
 * Creates a new MeetingProfileEntryForm per call from the given context and layout. The class is
 * not final, but createForm is, so subclasses cannot change the form type.
 */
package com.bralatix.standardmeetings.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public class MeetingProfileEntryFormFactory extends EntryFormFactory {

  public MeetingProfileEntryFormFactory(Configuration config) {
    super(config);
  }

  @Override
  public final MeetingProfileEntryForm createForm(Context context_, FormDefinition layout_) {
    return new MeetingProfileEntryForm(context_, layout_);
  }

}
