/*
 * Supplies file description entry sources; FileDescriptionEntryForm finds its source configuration
 * by checking for a factory of this type.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * Creates file description entry sources.
 */
public final class FileDescriptionEntrySourceFactory
    extends ProxyEntrySourceFactory
{
  /**
   * {@inheritDoc}
   */
  @Override
  public final DataSource createSource(final Context context,
                                       final GetProperty formSourceConfig,
                                       final FormDefinition form)
      throws AuthenticationException
  {
    // createInstance resolves the DescribeFileOperation before the source exists, so an
    // AuthenticationException from that lookup leaves this method uncaught.
    return FileDescriptionEntrySource.createInstance(context,
                                                     getConfiguration(),
                                                     formSourceConfig,
                                                     form);
  }
}
