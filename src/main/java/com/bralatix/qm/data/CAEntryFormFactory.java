/*
 * Creates a CAEntryForm for each requested form definition, passing the request's context and
 * layout straight through.
 */
package com.bralatix.qm.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

/**
 * Change Action form factory.
 */
public final class CAEntryFormFactory extends FormFactory {
   
   public CAEntryFormFactory (Configuration context) {
      super(context);
   }
   
   @Override
   public Form createForm (Context context, FormDefinition layout) {
      return new CAEntryForm(context, layout);
   }
   
}
