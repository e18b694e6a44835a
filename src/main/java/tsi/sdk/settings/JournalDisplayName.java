/*
 * A text setting for the journal's display name whose default falls back to the current journal's
 * own name. The editor's getDefaultValue first consults the store's defaults layer. It substitutes
 * the "__inactivevalue" entry when that default equals the inactive marker. Only when this yields
 * nothing does it ask ServerAdmin for the current journal's display name. getCurrentValue returns
 * that default whenever no value is stored.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;

import tsi.admin.ServerAdmin;

/**
 * An setting for defining the journal's display name.
 *
 */
public final class JournalDisplayName extends com.bralatix.settings.TextArea {

    private static final class Editor extends TextArea.Editor {

        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        public final String getDefaultValue(GetProperty store) {
            String defValue = null;
            GetProperty defStore = store.getDefaults();

            if (defStore != null) {
                defValue = SimpleProperties.loadString(defStore, null, null);

                // A default equal to the inactive marker is replaced by the "__inactivevalue"
                // entry, or by the active default when that entry is missing.
                if (defValue != null && defValue.equals(defaultValueInactive_)){
                    defValue = SimpleProperties.loadString(defStore, "__inactivevalue", defaultValueActive_);
                }
            }

            // Reached when there is no defaults layer or it holds no value; the result stays null
            // if no journal is current.
            if (defValue == null && ServerAdmin.hasCurrentJournal()) {
                defValue = ServerAdmin.getJournalInfo().getDisplayName();
            }

            return defValue;
        }

        @Override
        public final String getCurrentValue(GetProperty store) {
            String val = super.getCurrentValue(store);
            if (val == null) {
                return getDefaultValue(store);
            } else {
                return val;
            }
        }
    }

    public JournalDisplayName(Configuration config) {
        super(config);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }
}
