/*
 * Creates a new MoveSource for each request from this factory's configuration and the form's
 * source configuration, passing the fixed key "fqid" as its fqidKey argument.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public class MoveSourceFactory extends DataSourceFactory {

   public MoveSourceFactory(Configuration config) {
      super(config);
   }

   @Override
   public DataSource createSource(Context context, GetProperty formSourceConfig, FormDefinition form) throws AuthenticationException {
      // Any AuthenticationException thrown while constructing the source propagates to the caller.
      return new MoveSource(context, getConfiguration(), formSourceConfig, "fqid", form);
   }
}
