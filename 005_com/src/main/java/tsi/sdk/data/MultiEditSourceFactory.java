/*
 * A data source factory that creates a MultiEditSource for each form from its own configuration
 * and the form's source settings; unlike the move factory, it supplies no fqid key.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public class MultiEditSourceFactory extends DataSourceFactory {

  public MultiEditSourceFactory() {
    super();
  }

  @Override
  public DataSource createSource(Context context, GetProperty formSourceConfig,
      FormDefinition form) throws AuthenticationException {
    return new MultiEditSource(context, getConfiguration(), formSourceConfig, form);
  }

}
