/*
 * A select setting whose choices are the entry classes that the configuration manager marks as
 * selectable. The base ConfiguredElementSelect builds the options from that collection.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.Collection;

import tsi.config.ConfigurationManager;

/**
 * A setting for selecting an EntryClass
 */
public class EntryClassSelect extends ConfiguredElementSelect<EntryClass> {

    public EntryClassSelect(Configuration config) {
        super(config);
    }


    @Override
    protected Collection<? extends EntryClass> getElements(Context context) {
        // The context argument is not used, so every caller sees the same selectable entry
        // classes.
        return ConfigurationManager.getEntryClasses().getSelectableEntryClasses();
    }
}
