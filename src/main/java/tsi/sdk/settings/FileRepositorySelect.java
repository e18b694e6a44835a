/*
 * A select setting whose choices are the file repositories that the configuration manager marks as
 * selectable. The base ConfiguredElementSelect builds the options from them.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.Arrays;
import java.util.Collection;

import tsi.config.ConfigurationManager;

public final class FileRepositorySelect extends ConfiguredElementSelect<FileRepository> {

	public FileRepositorySelect( Configuration config ) {
		super( config );
	}


	@Override
	protected Collection<? extends FileRepository> getElements( Context context ) {
		// The repositories come as an array and are wrapped with Arrays.asList as a fixed-size
		// list. The context argument is not used.
		return Arrays.asList( ConfigurationManager.getFileRepositories().getSelectableRepositories() );
	}

}
