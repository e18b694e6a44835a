package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.Arrays;
import java.util.List;

import tsi.config.ConfigurationManager;

/**
 * Widget used to render a drop-down list of available entry filters.
 * 
 * @see EntryFilter
 */
public class EntryFiltersSelect extends ConfiguredElementSelect<EntryFilter> {

	/** Get a list of all selectable entry filters. */
	@Override
	protected List<? extends EntryFilter> getElements(Context inContext) {
		// The filters come back as an array and are wrapped in a fixed-size list.
		return Arrays.asList(ConfigurationManager.getEntryFilters().getSelectableFilters());
	}
}
