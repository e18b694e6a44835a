/*
 * Log-options setting for user creation. Its private editor inherits all handling from
 * BuiltInLogOptionsSetting.Editor and only supplies the UserCreationLogType instance returned by
 * getInstance.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.UserCreationLogOptions;
import com.bralatix.sdk.util.log.UserCreationLogType;

public final class UserCreationLogOptionsSetting
	extends BuiltInLogOptionsSetting
{
	@Override
	public final SettingEditor getEditor(SettingContainer container)
	{
		UserCreationLogOptionsSetting.Editor editor = new UserCreationLogOptionsSetting.Editor();
		editor.init(this);
		return editor;
	}

	private static final class Editor
		extends BuiltInLogOptionsSetting.Editor<UserCreationLogType, UserCreationLogOptions>
	{
		@Override
		protected final UserCreationLogType getLogType()
		{
			return UserCreationLogType.getInstance();
		}
	}

}
