package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.List;

import tsi.config.ConfigurationManager;

/**
 * Widget used to render a drop-down list of available entry classes.
 */
public class EntryClassSelect extends ConfiguredElementSelect<EntryClass> {

	/** Get a list of all selectable entry classes. */
	@Override
	protected List<? extends EntryClass> getElements(Context inContext) {
		// Only entry classes marked selectable are offered, not every configured class.
		return ConfigurationManager.getEntryClasses().getSelectableEntryClasses();
	}
}
