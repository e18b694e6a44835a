/*
 * A data source factory that gives each form a new MoveSource, built from the factory's own
 * configuration together with that form's source settings and definition.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public class MoveSourceFactory extends DataSourceFactory {

  public MoveSourceFactory() {
    super();
  }

  @Override
  public DataSource createSource(Context context, GetProperty formSourceConfig,
      FormDefinition form) throws AuthenticationException {
    // Unlike MultiEditSourceFactory, this passes a fixed "fqid" key string to the source it
    // creates.
    return new MoveSource(context, getConfiguration(), formSourceConfig, "fqid", form);
  }

}
