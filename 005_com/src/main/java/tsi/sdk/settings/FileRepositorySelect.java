package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.Arrays;
import java.util.List;

import tsi.config.ConfigurationManager;

/**
 * Widget used to render a drop-down list of available {@link FileRepository file repositories}.
 */
public final class FileRepositorySelect extends ConfiguredElementSelect<FileRepository> {

	/** Get a list of all selectable file repositories. */
	protected List<? extends FileRepository> getElements(Context inContext) {
		// Only selectable repositories are listed, with the array wrapped in a fixed-size list.
		return Arrays.asList(ConfigurationManager.getFileRepositories().getSelectableRepositories());
	}

}
