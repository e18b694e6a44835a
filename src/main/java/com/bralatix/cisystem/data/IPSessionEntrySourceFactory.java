package com.bralatix.cisystem.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

/**
 * This class manages IP session form data source. This class instantiates IP
 * form entry source objects.
 *
 */
public final class IPSessionEntrySourceFactory extends EntrySourceFactory {

   /**
    * @param config config to use for this factory's configuration
    */
   public IPSessionEntrySourceFactory(final Configuration config) {
      super(config);
   }

   /**
    * Narrows the return type to IPSessionEntrySource so callers get the concrete type without a
    * cast.
    */
   @Override
   public final IPSessionEntrySource createSource(final Context ctx,
                                                  final GetProperty sourceConfig,
                                                  final FormDefinition def)
      throws AuthenticationException {
      // Each call builds a new source from this factory's configuration and default parameters
      // derived from the context, source config and form definition, so sources share no per-call
      // state.
      return new IPSessionEntrySource(ctx,
         getConfiguration(),
         def,
         sourceConfig,
         createDefaultParameters(ctx, sourceConfig, def));

   }

}
