/*
 * Provides a text setting whose default is a user's full name when the editor is built for a
 * UserSettings container. init reads the user's principal once and caches its full name.
 * getDefaultValue returns that cached name and falls back to the base default only when nothing
 * was cached.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.TextArea;

import core.traction.journal.atom.User_;

import tsi.sdk.settings.containers.UserSettings;

public class Longname extends TextArea{

    public SettingEditor getEditor(SettingContainer container) {
        Longname.Editor ret = new Longname.Editor();
        ret.init(this, container);
        return ret;
    }

    public static class Editor extends TextArea.Editor{

        String defaultValue = null;
        public Editor(){

        }

        public void init(Setting setting, SettingContainer container) {
            init(setting);
            if (container instanceof UserSettings) {
                UserSettings userSettings = (UserSettings)container;
                // Any failure while reading the user, including a failed cast to User_, is printed
                // to the debug error stream and leaves the cached default null, so the base
                // default applies.
                try {
                    User_ user = (User_)userSettings.getUser();
                    if (user.isValid()) {
                        Principal p = user.getPrincipalImpl();
                        if (p.isValid()) {
                            this.defaultValue = p.getFullName();
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace(Debug.err);
                }
            }

        }

        public String getDefaultValue(GetProperty store) {
            if (this.defaultValue != null) {
                return this.defaultValue;
            }
            return super.getDefaultValue(store);
        }
    }

}
