/*
 * Offers each CacheType constant as a select option, using the constant's name as the stored value
 * and its display name as the text.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

/**
 * A <code>Select</code> whose options are selected from a list of caching types.
 * 
 * 
 */
public final class CacheTypes extends Select {

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        // The editor variant comes from the selecttype configuration, falling back to
        // Select.DEFAULT_TYPE.
        SingleSelectEditor ret = this.getSelectEditor(SimpleProperties.loadString(this.getConfiguration(), "selecttype", Select.DEFAULT_TYPE));
        for (CacheType type : CacheType.values()) {
            // Options follow the order of CacheType.values().
            ret.addOption(type.name(), type.getDisplayName());
        }
        return ret;
    }
}
