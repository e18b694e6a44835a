/*
 * Builds a single-select that lists every CacheType constant, with the enum name as the value and
 * its display name as the label. The select type comes from the "selecttype" property, defaulting
 * to DEFAULT_TYPE.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

public final class CacheTypes extends Select {

    public CacheTypes(Configuration config) {
        super(config);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        final SingleSelectEditor ret = getSelectEditor(container, SimpleProperties.loadString(this.getConfiguration(), "selecttype", DEFAULT_TYPE));
        for (CacheType type : CacheType.values()) {
            ret.addOption(type.name(), type.getDisplayName());
        }
        return ret;
    }

}
