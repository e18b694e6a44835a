/*
 * Defines the setting for user-creation log options by reusing the generic built-in log-options
 * setting. Its private editor only supplies the UserCreationLogType instance that fixes the base
 * editor's type parameters, and getEditor returns that editor bound to this setting.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.UserCreationLogOptions;
import com.bralatix.sdk.util.log.UserCreationLogType;

public final class UserCreationLogOptionsSetting extends BuiltInLogOptionsSetting
{
    private static final class Editor
            extends BuiltInLogOptionsSetting.Editor<UserCreationLogType, UserCreationLogOptions>
    {

        public Editor(SettingContainer container, Setting setting)
        {
            super(container, setting);
        }

        @Override
        protected final UserCreationLogType getLogType()
        {
            // The shared singleton log type is what makes the generic base editor handle
            // user-creation logging.
            return UserCreationLogType.getInstance();
        }
    }

    public UserCreationLogOptionsSetting(Configuration config)
    {
        super(config);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container)
    {
        return new Editor(container, this);
    }
}
