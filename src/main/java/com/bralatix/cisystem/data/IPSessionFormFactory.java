package com.bralatix.cisystem.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

/**
 * This class manages IP session form data. This contains the factory, etc. This
 * class instantiates IP form objects.
 *
 */
public final class IPSessionFormFactory extends EntryFormFactory {

   /**
    * @param config config to use for this factory's configuration
    */
   public IPSessionFormFactory(Configuration config) {
      super(config);
   }

   @Override
   public IPSessionForm createForm(Context ctx,
                                   FormDefinition layout) {
      // Returns a new form on every call; the factory holds only its configuration.
      return new IPSessionForm(ctx, layout);
   }

}
