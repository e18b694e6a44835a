/*
 * Builds a new FileDescriptionEntryForm on each createForm call from the context and definition
 * alone; the factory's configuration is handed to FormFactory through the constructor.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

/** Creates {@link FileDescriptionEntryForm} instances. */
public final class FileDescriptionEntryFormFactory extends FormFactory
{
	public FileDescriptionEntryFormFactory( Configuration config ) {
		super( config );
	}


	@Override
	public Form createForm(Context ctx, FormDefinition formDef) {
		return new FileDescriptionEntryForm(ctx, formDef);
	}
}
