/*
 * Supplies the form framework with a new IPSetupForm for the given context and form definition,
 * passing this factory's configuration to the base FormFactory.
 */
package com.bralatix.cisystem.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

/**
 * Creates an {@link IPSetupForm}.
 *
 */
public final class IPSetupFormFactory extends FormFactory {

   /**
    * @param config the factory configuration
    */
   public IPSetupFormFactory(final Configuration config) {
      super(config);
   }

   @Override
   public Form createForm(Context ctx,
                          FormDefinition layout) {
      return new IPSetupForm(ctx, layout);
   }

}
