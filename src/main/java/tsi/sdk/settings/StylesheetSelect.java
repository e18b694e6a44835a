package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;

import tsi.sdk.settings.containers.SkinEdit;

/**
 * The StylesheetSelect <b>selects</b> a stylesheet from the skin's directory without allowing
 * the user to modify that selected sytlesheet.
 * 
 * @see StylesheetTemplateSelect
 */
public class StylesheetSelect extends FileSelect {
	
	/**
	 * Works like the default editor, except that its default value comes from the skin's
	 * configuration.
	 */
	public static final class Editor extends FileSelect.Editor {

		private final GetProperty skinSettingConfig;
		private final String settingName;

		public Editor(SettingContainer container, Setting setting, String directory, String extension, Collection<String> files, GetProperty skinSettingConfig) {
			super(container, setting, directory, extension, files);
			this.skinSettingConfig = skinSettingConfig;
			this.settingName = setting.getName();
		}

		/**
		 * Uses the skin's backing properties (fully-qualified through the name of this setting)
		 * as its only source of defaults.
		 * 
		 * @see SettingEditor#getDefaultValue(GetProperty)
		 */
		@Override
		public String getDefaultValue(GetProperty store) {
			// Reads the skin's own value for this setting, so the stylesheet default is always the
			// skin's and never the stored one.
			return SimpleProperties.loadString(skinSettingConfig, null, null);
		}
		
	}
	
	public StylesheetSelect(Configuration config) {
		super(config);
	}

	/**
	 * Reads the stylesheet directory from the "dir" property of the skin's configuration for this
	 * setting. Returns null if the container is not a {@link SkinEdit} or no directory is configured.
	 */
	@Override
	protected String getDirectory(SettingContainer container) {
		// Only a SkinEdit container can supply a skin. Any other container gets null and a logged
		// configuration warning, and then no editor.
		if (container instanceof SkinEdit) {
			final String dir = SimpleProperties.loadString(getSkinEditConfig((SkinEdit)container), "dir");
			// The directory is required in the skin's configuration; without it there is no
			// editor.
			if (dir == null) {
				Debug.logWarning(Debug.setup, 
						new ConfigurationException(this + " does not specify a stylesheets directory."),
						"Can't produce an editor for this setting in " + container);
				return null;
			} else {
				return dir;
			}
		} else {
			Debug.logWarning(Debug.setup, 
					new ConfigurationException(this + " cannot be used with the container " + container + "."),
					"SkinEdit container required");
			return null;
		}
	}
	
	@Override
	protected String getExtension(SettingContainer container) {
		return ".css";
	}
	
	/* (non-Javadoc)
	 * @see tsi.sdk.settings.FileSelect#getEditorImpl(com.bralatix.sdk.settings.SettingContainer, java.lang.String, java.lang.String)
	 */
	@Override
	protected FileSelect.Editor getEditorImpl(SettingContainer container, String relativeDirectoryPath, String extension) {
		if (container instanceof SkinEdit) {
			// The editor gets the skin configuration scoped to this setting, which it later uses
			// as the source of defaults.
			return new Editor(container, this, relativeDirectoryPath, extension, getFiles(container, relativeDirectoryPath, extension), getSkinEditConfig((SkinEdit)container));
		} else {
			Debug.logError(new ConfigurationException("The StylesheetSelect requires an associated skin."), "Can't load an editor for this setting");
			return null;
		}
	}
	
	protected final Configuration getSkinEditConfig(SkinEdit skinEdit) {
		final String name = getName();
		// Scopes the skin configuration to this setting's namespace and keeps the setting name on
		// it.
		return skinEdit.getSkin().getConfiguration().getNamespace(name).withNewName(name);
	}
}
