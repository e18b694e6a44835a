/*
 * Supplies a text-area setting whose default value is the full name of the principal behind the
 * user being edited. The default falls back to the inherited one when no such name can be found.
 * Editor.getDefaultValue asks the static helper first. The helper resolves a name only for a
 * UserSettings container whose user and principal are both valid. Any exception is logged as a
 * warning and treated as no name.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.TextArea;

import core.traction.journal.atom.User_;

import tsi.sdk.settings.containers.UserSettings;

public class Longname extends TextArea {

    public static class Editor extends TextArea.Editor {

        protected static final String tryToGetDefaultValueFromPrincipalFullName(SettingContainer container) {

            if (container instanceof UserSettings userSettings) {
                try {

                    // If the container's user is not a User_, this cast throws; the catch below
                    // turns that into a null result.
                    User_ user = (User_) userSettings.getUser();
                    if (!user.isValid()) {
                        return null;
                    }

                    Principal p = user.getPrincipalImpl();
                    if (!p.isValid()) {
                        return null;
                    }

                    return p.getFullName();
                } catch (Exception e) {
                    Debug.logWarning(Debug.setup, e, "");
                    return null;
                }
            }

            return null;
        }

        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        public String getDefaultValue(GetProperty store) {
            String fromPrincipal = tryToGetDefaultValueFromPrincipalFullName(container);

            // Null covers every failed lookup: a container that is not UserSettings, an invalid
            // user or principal, a caught exception, or a principal whose full name is null.
            if (fromPrincipal == null) {
                return super.getDefaultValue(store);
            }

            return fromPrincipal;
        }
    }

    public Longname(Configuration config) {
        super(config);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        return new Longname.Editor(container, this);
    }

}
