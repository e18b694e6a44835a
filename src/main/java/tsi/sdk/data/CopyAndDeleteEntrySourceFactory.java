/*
 * Factory that builds CopyAndDeleteEntrySource instances. It passes along its own configuration
 * and the default parameters derived from the context, form source config and form definition.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public class CopyAndDeleteEntrySourceFactory extends EntrySourceFactory {

  public CopyAndDeleteEntrySourceFactory(final Configuration factoryConfig) {
    super(factoryConfig);
  }

  @Override
  public CopyAndDeleteEntrySource createSource(final Context ctx, final GetProperty formSourceConfig,
      final FormDefinition formDefinition) throws AuthenticationException {
    // The default parameters are used unwrapped, unlike factories that decorate them.
    return new CopyAndDeleteEntrySource(ctx, getConfiguration(), formDefinition, formSourceConfig,
        createDefaultParameters(ctx, formSourceConfig, formDefinition));
  }
}
