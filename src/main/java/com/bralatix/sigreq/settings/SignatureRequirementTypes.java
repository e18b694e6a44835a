/*
 * Defines a select setting whose options are built from the values already stored in the setting
 * rather than from a fixed list. Its editor rebuilds that option list from the store each time it
 * fills a scope, and only then hands off to the parent editor.
 */
package com.bralatix.sigreq.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.settings.Select;

import java.util.List;

import org.apache.commons.text.WordUtils;

public final class SignatureRequirementTypes extends Select {

    @SuppressWarnings("synthetic-access")
    private static final class Editor extends MultiSelectEditor {
        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        private final void ensureOptionsLoadedFromValue(GetProperty store) {
            // Clearing first stops options from piling up or going stale when modifyScope runs
            // more than once on the same editor.
            options_.clear();
            List<String> optValues = SimpleProperties.loadList(store, null);
            for (String value : optValues) {
                // the option label is the value with its words capitalized
                addOption(value, WordUtils.capitalize(value));
            }
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            // Options are reloaded before the parent call so that the scope it builds reflects the
            // values stored right now.
            ensureOptionsLoadedFromValue(store);
            return super.modifyScope(scope, store);
        }

    }

    public SignatureRequirementTypes(Configuration config) {
        super(config);
    }

    @Override
    protected final SingleSelectEditor getSelectEditor(SettingContainer container) {
        return new Editor(container, this);
    }

}
