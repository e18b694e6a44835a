/*
 * Binds the generic file-template editor to ConfiguredElement templates and names ConfigFile as
 * the default element type.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;

import tsi.config.ConfigFile;

public class FileTemplateEdit
	extends
		AbstractFileTemplateEdit<ConfiguredElement>
{
	public FileTemplateEdit(final Context context, final Configuration config)
	{
		super(context, config);
	}

	@Override
	protected final Class<ConfiguredElement> getElementSuperType()
	{
		return ConfiguredElement.class;
	}

	@Override
	protected final Class<? extends ConfiguredElement> getElementDefaultType()
	{
		return ConfigFile.class;
	}
}
