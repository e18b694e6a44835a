package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * Entry source implementation that works with the description entry
 * associated with a specific file.
 */
public final class FileDescriptionEntrySource
    extends ProxyEntrySource
{
  /**
   * Creates a new file description entry source backed by a
   * {@link DescribeFileOperation}.
   *
   * @param context
   *   The current Traction execution context.
   * @param factoryConfig
   *   The source factory configuration.
   * @param formDataSource
   *   The form data source configuration.
   * @param definition
   *   The form definition that supports the data source.
   * @return The new source.
   * @throws AuthenticationException
   *   If the current context does not have sufficient
   *   credentials to create this source.
   */
  public static final FileDescriptionEntrySource createInstance(final Context context,
                                                                final Configuration factoryConfig,
                                                                final GetProperty formDataSource,
                                                                final FormDefinition definition)
  throws AuthenticationException
  {
    // The operation is resolved before construction, so an AuthenticationException means no source
    // is created.
    return new FileDescriptionEntrySource(context,
                                          factoryConfig,
                                          formDataSource,
                                          definition,
                                          DescribeFileOperation.createInstance(context,
                                                                               formDataSource,
                                                                               definition));
  }

  /**
   * The resolved operation used to support this entry source.
   */
  private final DescribeFileOperation resolved;

  /**
   * Creates a new file description data source.
   * @param context
   *   The current Traction execution context.
   * @param sourceFactoryConfig
   *   The source factory configuration.
   * @param formDataSource
   *   The form data source configuration.
   * @param definition
   *   The form definition that supports the data source.
   * @param resolved
   *   The resolved file description operation for the form.
   */
  private FileDescriptionEntrySource(final Context context,
                                     final Configuration sourceFactoryConfig,
                                     final GetProperty formDataSource,
                                     final FormDefinition definition,
                                     final DescribeFileOperation resolved)
  {
    // "fqid" is the parameter name used for the target record, matching
    // EntrySourceFactory.KEY_FQID.
    super(context, sourceFactoryConfig, formDataSource, "fqid", definition);
    this.resolved = resolved;
  }

  /**
   * Returns the id of the {@link DescribeFileOperation#getDescriptionEntry() description entry},
   * or {@code null} if there is none.
   */
  @Override
  protected final TractionId getTargetId()
  {
    // A null result means the file has no description entry yet.
    final Entry entry = resolved.getDescriptionEntry();
    if (entry == null)
      return null;
    // else
    return entry.getTractionId();
  }

  /**
   * @return
   *   The proxy entry of the resolved operation.
   */
  @Override
  protected final Entry getTargetProxyEntry()
  {
    return resolved.getProxyEntry();
  }



}
