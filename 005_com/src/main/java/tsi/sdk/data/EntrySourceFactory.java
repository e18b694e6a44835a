package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.entry.DefaultParameters;

/**
 * Builds an EntrySource that uses the reserved "fqid" and "exact" parameter names.
 */
public class EntrySourceFactory
    extends DataSourceFactory
{
  /**
   * Default reserved name for the entry-to-update FQID.
   */
  public static final String KEY_FQID = "fqid";

  /**
   * Default reserved name for the "exact" parameter.
   */
  public static final String KEY_EXACT = "exact";

  /**
   * Creates a new default parameter object for entry data source
   * implementations that require the basic functionality provided
   * by this class. Default settings for data source
   * parameters are used.
   */
  public static final DefaultParameters createDefaultParameters(final Context context,
                                                                final GetProperty formSourceConfig,
                                                                final FormDefinition definition)
  {
    // The parameters read the form definition's own properties, and the two reserved keys name the
    // fqid and exact parameters within them.
    return new DefaultParameters(context,
                                 formSourceConfig,
                                 definition.getFormProperties(),
                                 KEY_FQID,
                                 KEY_EXACT);
  }

  /**
   * Creates an {@link EntrySource} with the default parameters.
   * @param context
   *   The current Traction execution context.
   * @param definition
   *   The form definition associated with the data source implementation.
   * @param formSourceConfig
   *   The form source configuration for the selected data source implementation,
   *   or {@code null} if only required keys are to be used.
   * @return The new data source implementation.
   */
  @Override
  public DataSource createSource(final Context context,
                                 final GetProperty formSourceConfig,
                                 final FormDefinition definition)
      throws AuthenticationException
  {
    // A fresh default parameter object is built for every source created.
    return new EntrySource(context,
                           getConfiguration(),
                           definition,
                           formSourceConfig,
                           createDefaultParameters(context, formSourceConfig, definition));
  }
}
