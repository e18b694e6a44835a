/*
 * Edits the name for a new user. process trims the submitted name, asks UserAdmin whether it is
 * acceptable, and stores it only when no error message comes back. modifyScope then shows the
 * current value to the template as "setting.value".
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import tsi.admin.UserAdmin;

/**
 * Setting for the name of a new user.  The trimmed name is validated before it is stored.
 *
 */
public final class NewUserName extends Setting {
    
    private static final class Editor
    extends AbstractSettingEditor {

        
        
        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            // A null key reads the form value stored under the setting's own key. When nothing was
            // submitted, process returns true and leaves the store unchanged.
            String newUserName = SimpleProperties.loadString(form, null, null);
            if (newUserName == null) {
                return true;
            }

            // The name is trimmed before validation, so "  bob " is checked and stored as "bob".
            newUserName = newUserName.trim();
            // A non-null message means the name was rejected. The message stays in
            // mainErrorMessage, and process returns false without writing to the store.
            mainErrorMessage = UserAdmin.getUserNameError(newUserName, -1).getMessage();
            if (mainErrorMessage != null) {
                return false;
            }

            SimpleProperties.saveString(store, null, newUserName);
            return true;
        }

        
        

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (!super.modifyScope(scope, store)) {
                return false;
            }

            // This runs only after base scope setup succeeds. It publishes the editor's current
            // value for the template to prefill.
            SimpleProperties.saveString(scope, "setting.value", getCurrentValue(store));
            return true;
        }
    }





    public NewUserName(Configuration config) {
        super(config);
    }
    
    
    


    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }
    
    
} // NewUserName
