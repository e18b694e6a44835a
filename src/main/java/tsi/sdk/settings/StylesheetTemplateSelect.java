/*
 * Template file select for CSS stylesheets that needs the stylesheet edit permission both to use
 * it and to edit saved files. For SkinEdit containers the directory comes from the skin's
 * configuration when set, and no custom template directory is used.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;

import tsi.sdk.settings.containers.SkinEdit;

public final class StylesheetTemplateSelect extends DefaultFileTemplateSelect {

	public static final String SKIN_PROP_NAME_DIRECTORY = "directory";
	
	public StylesheetTemplateSelect(Configuration config) {
		super(config);
	}
	
	@Override
	public final Permission getRequiredPermission() {
		return Permission.EDIT_STYLESHEET;
	}
	
	@Override
	protected Permission getEditSavedFilesPermission(SettingContainer container) {
		return Permission.EDIT_STYLESHEET;
	}
	
	@Override
	protected final String getExtension(SettingContainer container) {
		return ".css";
	}
	
	@Override
	protected final String getDirectory(SettingContainer container) {
		if (container instanceof SkinEdit) {
			// Skin properties file overrides whatever may have been defined here
			final SkinEdit skinEdit = (SkinEdit)container;
			// Looks in the skin configuration namespace named after this setting for a "directory"
			// value.
			final String directoryPath = SimpleProperties.loadString(skinEdit.getSkin().getConfiguration().getNamespace(getName()), SKIN_PROP_NAME_DIRECTORY);
			if (directoryPath != null) {
				return directoryPath;
			}
		}
		// Reached for containers other than SkinEdit and for skins with no directory configured.
		return super.getDirectory(container);
	}
	
	@Override
	protected final String getCustomTemplateDirectory(SettingContainer container) {
		if (container instanceof SkinEdit) {
			// Skin containers get null in place of the parent's custom template directory.
			return null;
		} else {
			return super.getCustomTemplateDirectory(container);
		}
	}
}
