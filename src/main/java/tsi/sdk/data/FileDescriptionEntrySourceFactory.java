/*
 * Creates FileDescriptionEntrySource objects through the static
 * FileDescriptionEntrySource.createInstance, giving it the factory's configuration together with
 * the context, source properties and form definition; this factory adds no checks of its own.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * Creates {@link FileDescriptionEntrySource} instances.
 */
public final class FileDescriptionEntrySourceFactory extends ProxyEntrySourceFactory {

	public FileDescriptionEntrySourceFactory(Configuration config) {
		super(config);
	}

	@Override
	public final FileDescriptionEntrySource createSource(Context ctx, GetProperty formSourceProps, FormDefinition formDef) throws AuthenticationException  {
		return FileDescriptionEntrySource.createInstance(ctx, super.getConfiguration(), formSourceProps, formDef);
	}
}
