/*
 * Creates a QuickFileNameSearchSource for a form, passing on the caller's context and form
 * definition together with this factory's own configuration.
 */
package com.bralatix.extsearch.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public class QuickFileNameSearchSourceFactory extends DataSourceFactory {

   @SuppressWarnings("synthetic-access")
   @Override
   public final QuickFileNameSearchSource createSource(
         final Context context,
         final GetProperty formSourceConfig,
         final FormDefinition definition)
               throws AuthenticationException, LicenseException, MessageException
   {
      // A new source is built on every call, and getConfiguration() supplies its source factory
      // configuration.
      return new QuickFileNameSearchSource(
            context,
            getConfiguration(),
            definition);
   }
}
