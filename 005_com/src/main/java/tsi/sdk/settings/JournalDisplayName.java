package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;

import tsi.admin.ServerAdmin;

/**
 * This editor shows the journal name, but the default display
 * name is not fixed in place, rather, it will use the journal
 * display name.  If that is changed, the actual default value for the
 * display name will change.
 */
public final class JournalDisplayName extends TextArea{

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        JournalDisplayName.Editor ret = new JournalDisplayName.Editor();
        ret.init(this);
        return ret;
    }

    public static final class Editor extends TextArea.Editor{
        /**
         * overridden to get the journal name instead at the field.
         */
        @Override
        public final String getDefaultValue(GetProperty store) {
            String defValue = null;
            // Without a defaults store only the journal display name can supply a default.
            GetProperty defStore = store.getDefaults();
            if (defStore != null) {
                defValue = SimpleProperties.loadString(defStore,null,null);
                //a default equal to the inactive marker is replaced by the stored inactive value
                if ((defValue != null) &&
                    (defValue.equals(defaultValueInactive_))) {
                    defValue = SimpleProperties.loadString(defStore,"__inactivevalue",defaultValueActive_);
                }
            }
            // Falls back to the current journal's display name, so the default follows any rename
            // of the journal.
            if ((defValue == null)&&(ServerAdmin.hasCurrentJournal())) {
                defValue = ServerAdmin.getJournalInfo().getDisplayName();
            }
            return defValue;
        }

        @Override
        public final String getCurrentValue(GetProperty store) {
             String val = super.getCurrentValue(store);
             // With no stored value the derived default is shown instead.
             if (val == null) {
                 return getDefaultValue(store);
             }
             return val;
          }
    }

}
