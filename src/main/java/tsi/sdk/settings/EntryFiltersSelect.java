/*
 * A select setting whose choices are the entry filters that the configuration manager marks as
 * selectable. The base ConfiguredElementSelect builds its options from them.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.Arrays;
import java.util.Collection;

import tsi.config.ConfigurationManager;

/**
 * Similar to EntryClassSelect, but for EntryFilters.
 */

public class EntryFiltersSelect extends ConfiguredElementSelect<EntryFilter> {

    public EntryFiltersSelect(Configuration config) {
        super(config);
    }

    @Override
    protected Collection<? extends EntryFilter> getElements(Context context) {
        // The selectable filters come as an array, which Arrays.asList wraps in a fixed-size list
        // view to fit the collection return type.
        return Arrays.asList(ConfigurationManager.getEntryFilters().getSelectableFilters());
    }

}
