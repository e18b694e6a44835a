/*
 * Builds ItemMeetingAssociatedEntrySetupForm instances for the forms framework: the constructor
 * hands the configuration to FormFactory, and createForm wraps each context and layout in a new
 * form.
 */
package com.bralatix.standardmeetings.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

/**
 * See {@link ItemMeetingAssociatedEntrySetupForm}
 */
public final class ItemMeetingAssociatedEntrySetupFormFactory extends FormFactory {

  public ItemMeetingAssociatedEntrySetupFormFactory(Configuration config) {
    super(config);
  }

  /**
   * Called once per form; each call builds a new, independent form.
   */
  @Override
  public final ItemMeetingAssociatedEntrySetupForm createForm(Context context_,
                                                              FormDefinition layout_) {
    // Only the context and layout reach the form; the factory's configuration is not passed on.
    return new ItemMeetingAssociatedEntrySetupForm(context_, layout_);
  }

}
