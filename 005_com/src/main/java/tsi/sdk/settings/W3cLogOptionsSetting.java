package tsi.sdk.settings;

import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.W3cLogOptions;
import com.bralatix.sdk.util.log.W3cLogType;

/**
 * A setting that has the appropriate options for W3C logging.
 */
public final class W3cLogOptionsSetting extends BuiltInLogOptionsSetting
{

	/**
	 * Create an editor for W3C log options
	 * @param container
	 * The container that is going to use the editor.
	 * @return
	 * An editor suitable for setting the appropriate properties
	 */
	public final SettingEditor getEditor(SettingContainer container)
	{
		W3cLogOptionsSetting.Editor editor = new W3cLogOptionsSetting.Editor();
		// init must run before the editor is returned so it is bound to this setting.
		editor.init(this);
		return editor;
	} // getEditor

	/**
	 * Edit options for W3C logging.
	 */
	private final static class Editor extends BuiltInLogOptionsSetting.Editor<W3cLogType, W3cLogOptions>
	{
		/**
		 * Get the log type corresponding to this editor.
		 */
		protected final W3cLogType getLogType()
		{
			// Ties the shared log-options editor to the W3C log type; the generic parameters must
			// match this type.
			return W3cLogType.getInstance();
		} // getLogType
	} // class Editor
} // class W3cLogOptionsSetting
