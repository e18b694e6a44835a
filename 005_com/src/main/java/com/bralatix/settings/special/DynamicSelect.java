package com.bralatix.settings.special;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.settings.Select;

/**
 * A special {@link Select} created dynamically from a set of properties, without having to define it in a file.
 */

public class DynamicSelect extends Select {

    /**
     *
     * @param name String name
     * @param configProps Properties defining the DynamicSelect
     */
    public DynamicSelect(final String name, final GetProperty configProps) {
        super();
        // Renaming the configuration gives the select the passed name, whatever name configProps
        // carries.
        this.setConfiguration(configProps.asConfiguration().withNewName(name));
    }
}
