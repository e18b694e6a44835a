/*
 * Plugs the W3c log type into the built-in log options setting: getEditor builds a private editor
 * whose only override, getLogType, supplies the W3cLogType instance, and the base editor does the
 * rest of the work with W3cLogType and W3cLogOptions.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.W3cLogOptions;
import com.bralatix.sdk.util.log.W3cLogType;

/**
 * W3c log specialization of the built-in logging options setting.
 */
public final class W3cLogOptionsSetting extends BuiltInLogOptionsSetting
{
	private static final class Editor extends BuiltInLogOptionsSetting.Editor<W3cLogType, W3cLogOptions>
	{
		public Editor(SettingContainer container, Setting setting)
		{
			super(container, setting);
		}
		/** @see BuiltInLogOptionsSetting.Editor#getLogType() */
		@Override
		protected final W3cLogType getLogType()
		{
			// The base editor gets its log type only through this method.
			return W3cLogType.getInstance();
		}
	}
	
	
	/**
	 * Constructor
	 * @param config Configuration for the setting.
	 */
	public W3cLogOptionsSetting(Configuration config)
	{
		super(config);
	}

	/** @see W3cLogOptionsSetting#getEditor(SettingContainer) */
	@SuppressWarnings({ "synthetic-access", "unchecked" })
	@Override
	public final SettingEditor getEditor(SettingContainer container)
	{
		// Each call builds a new editor bound to the given container and this setting.
		return new Editor(container, this);
	}
}
