package com.bralatix.qm;

import com.bralatix.sdk.Configuration;

/**
 * QM entry class for feedback entries.
 */
public final class FeedbackEntryClass extends QMTaskEntryClass {

   
   /**
    * Adds nothing to the QM task behaviour; the configuration passes straight to the superclass.
    */
   public FeedbackEntryClass(Configuration config) {
      super(config);
   }
   
}
