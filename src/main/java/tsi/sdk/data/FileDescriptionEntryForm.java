package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewCompleteException;

/**
 * Entry form that provides a special set of rules for
 * forms that manage metadata associated with a single target
 * file.
 */
public final class FileDescriptionEntryForm
    extends EntryForm
{
  /**
   * Creates a new form.
   * @param context
   *   The current Traction execution context.
   * @param definition
   *   The form definition.
   */
  public FileDescriptionEntryForm(final Context context, final FormDefinition definition)
  {
    super(context, definition);
  }

  /**
   * Sets the base form values from the file description operation
   * before the data sources are created.
   * @throws ConfigurationException
   *   if the form has no file description data source.
   */
  @Override
  public void onBeforeCreateSources(final GetPutProperty values)
  {
    // The configuration is needed first, because the operation that seeds the base values is built
    // from it.
    final GetProperty sourceConfig = getFileDescriptionSourceConfig();
    if (sourceConfig == null)
      throw new ConfigurationException("Missing required data source for this form.");

    final DescribeFileOperation operation;
    try
    {
      operation = DescribeFileOperation.createInstance(context, sourceConfig, definition);
    }
    catch (final AuthenticationException ae)
    {
      // After the login prompt is sent, ViewCompleteException ends processing of this view.
      TractionSecurityException.sendLoginPrompt(ae, context);
      throw new ViewCompleteException();
    }
    // Seeds the values before any data source exists, so the sources start from these base values.
    operation.setBaseFormValues(values, getFormPropertyDefaults());
  }

  /**
   * Returns the form properties for parameters found in the "target" namespace.
   */
  private final GetPutProperty getTargetFormProperties()
  {
    return  formProperties().getNamespace("target");
  }

  /**
   * Returns the source configuration for the source whose factory is
   * defined by {@link FileDescriptionEntrySourceFactory}.
   * @return The source configuration, or {@code null} if no definition
   *         is found.
   */
  private final GetProperty getFileDescriptionSourceConfig()
  {
    final DataFactory factory = getDataFactory();
    // Sources are checked in definition order and the first one built by a
    // FileDescriptionEntrySourceFactory wins.
    for (final String sourceName : definition.getSourcesInDefinition())
    {
      final DataSourceFactory sourceFactory = factory.getDataSourceFactory(sourceName);
      if (sourceFactory instanceof FileDescriptionEntrySourceFactory)
        return definition.getFormFactory().getConfiguration().getNamespace(sourceName);
    }
    return null;
  }
}
