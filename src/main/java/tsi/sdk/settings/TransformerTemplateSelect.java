/*
 * Lets users pick a transformer from saved ".properties" templates. Editing saved files requires
 * server-admin permission, and the parent receives a set containing only
 * CompoundTransformer.class. getElements loads transformers from file templates through a
 * configured-element filter, then appends the no-op transformer.
 */
package tsi.sdk.settings;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.Transformer;

import java.util.List;

import tsi.text.CompoundTransformer;

public 
final 
class TransformerTemplateSelect
extends
FileTemplateSelect<Transformer>
{
	public TransformerTemplateSelect(Configuration cfg)
	{
		super(
			cfg,
			ImmutableSet
				.of(
					CompoundTransformer.class
				)
		);
	}

	@Override
	protected final Permission getEditSavedFilesPermission(SettingContainer container)
	{
		return Permission.SERVERADMIN;
	}

	@Override
	protected final String getExtension(SettingContainer container)
	{
		return ".properties";
	}

	@Override
	protected final List<Transformer> getElements(SettingContainer container, String directory, String extension, String templateDirectoryPath)
	{
		// The no-op transformer is added after loading, so the list returned by
		// getElementsFromFileTemplates must be modifiable.
		List<Transformer> available
			= 
			getElementsFromFileTemplates(
				container,
				directory,
				extension,
				templateDirectoryPath,
				getConfiguredElementFilterRequest(Transformer.class, container, directory, extension, templateDirectoryPath)
			);
		
		// Always offer the no-op transformer.
		available.add(Transformer.NO_OP);
		
		return available;
	}
}
