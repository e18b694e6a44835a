/*
 * Lets the data framework create an IPSetupSource from the context, this factory's configuration
 * and the form definition; the per-source configuration argument is not passed on.
 */
package com.bralatix.cisystem.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * Creates {@link IPSetupSource} objects.
 *
 */
public final class IPSetupSourceFactory extends DataSourceFactory {

   /**
    * @param config config to use for this factory's configuration
    */
   public IPSetupSourceFactory(final Configuration config) {
      super(config);
   }

   @Override
   public DataSource createSource(Context ctx,
                                  GetProperty sourceConfig,
                                  FormDefinition def)
      throws AuthenticationException, LicenseException, MessageException {
      // Each call returns a new source; none is cached.
      return new IPSetupSource(ctx, getConfiguration(), def);
   }

}
