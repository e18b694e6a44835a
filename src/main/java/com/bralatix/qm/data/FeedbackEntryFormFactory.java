package com.bralatix.qm.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

/**
 * Factory which creates {@link FeedbackEntryForm} instances which automatically populate some standard properties for
 * new feedback entries.
 */
public final class FeedbackEntryFormFactory extends EntryFormFactory {

   /**
    * Creates forms that prefill defaults for new feedback entries.
    */
   public FeedbackEntryFormFactory (Configuration context) {
      super(context);
   }
   
   @Override
   public FeedbackEntryForm createForm (Context context, FormDefinition layout) {
      // Returns the concrete FeedbackEntryForm type so callers need no cast.
      return new FeedbackEntryForm(context, layout);
   }
   
}
