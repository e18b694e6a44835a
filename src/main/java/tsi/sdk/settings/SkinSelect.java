/*
 * Builds a single-choice skin setting whose options are the selectable skins of the normal skin
 * factory, with an optional integer "override" value stored beside the chosen skin. getEditor
 * creates the Editor and adds one option per skin. The Editor's constructor works out a
 * skin-preference mode and a supported flag from the container. process writes the posted choice
 * into the store, and modifyScope reads it back together with defaults for rendering.
 * setSkinOverride writes the same two keys directly, so code outside a form can set a skin.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.settings.Select;

import java.util.List;

import tsi.config.ConfigurationManager;
import tsi.sdk.settings.containers.CookieSettings;
import tsi.sdk.settings.containers.ProjectTemplateEdit;

/**
 * The SkinSelect <b>selects</b> a {@link Skin} that a particular item will use.
 * 
 * @see Skin
 */
public class SkinSelect extends Select {
	/**
	 * <p>
	 * If {@link #CONFIG_PROP_USE_OVERRIDE} is set and True, then an additional "override" value
	 * is processed and exposed alongside the main select.
	 * </p>
	 * 
	 * @see #CONFIG_PROP_OVERRIDE_DESCRIPTION
	 */
	public static class Editor extends Select.SingleSelectEditor {
		
		/**
		 * Read from the setting's own configuration in the constructor; when it is false, neither
		 * process nor modifyScope touches the override value.
		 */
		public static final String CONFIG_PROP_USE_OVERRIDE = "useoverride";
		protected boolean useOverride = false;
		
		/**
		 * The text to be shown to the user for selecting whether to use the override.
		 */
		public static final String CONFIG_PROP_OVERRIDE_DESCRIPTION = "override_description";
		/**
		 * Stays null when not configured and is passed to the scope unchanged.
		 */
		protected String overrideDesc = null;
		
		public static final String CONTAINER_CONFIG_PROP_TYPE = "type";
		/**
		 * Both fields are set once in the constructor from the container's "type" property and are
		 * only exported to the scope by modifyScope.
		 */
		protected String skinPrefsMode;
		protected boolean skinPrefsSupported;
		
		public static final String PREFS_TYPE_COOKIE = "cookie";
		public static final String PREFS_TYPE_USER = "user";
		public static final String PREFS_TYPE_USER_DEFAULTS = "userdefault";
		public static final String PREFS_TYPE_PROJECT = "project";
		public static final String PREFS_TYPE_PROJECT_DEFAULTS = "projectdefault";
		
		public static final String FORM_KEY_SELECTED = "selected";
		public static final String FORM_KEY_OVERRIDE = "override";
		/**
		 * The stored keys equal the form keys, so a posted value is kept under the name it was
		 * posted with; setSkinOverride writes these same two literal names.
		 */
		public static final String SETTING_PROP_SELECTED = FORM_KEY_SELECTED;
		public static final String SETTING_PROP_OVERRIDE = FORM_KEY_OVERRIDE;

		public Editor(SettingContainer container, Setting setting) {
			super(container, setting);
			
			// An empty default means a container without a type falls into the final branch and
			// keeps the raw type as its mode.
			final String containerType = SimpleProperties.loadString(container.getConfiguration(), CONTAINER_CONFIG_PROP_TYPE, "");
			
			if ("user".equals(containerType)) {
				// This check comes before the user check, so a cookie-backed container is treated
				// as cookie mode whether or not it has a user.
				if (container instanceof CookieSettings) {
					skinPrefsMode = PREFS_TYPE_COOKIE;
					skinPrefsSupported = false;
				} else if (container.getUser() == null) {
					// A user container with no user edits the defaults shared by users rather than
					// one user's preferences.
					skinPrefsMode = PREFS_TYPE_USER_DEFAULTS;
					skinPrefsSupported = true;
				} else {
					skinPrefsMode = PREFS_TYPE_USER;
					skinPrefsSupported = true;
				}
			} else if ("project".equals(containerType)) {
				if (container.getProject() == null) {
					skinPrefsMode = PREFS_TYPE_PROJECT_DEFAULTS;
					// Project defaults support skin preferences except when edited through a
					// ProjectTemplateEdit container.
					skinPrefsSupported = !(container instanceof ProjectTemplateEdit);
				} else {
					skinPrefsMode = PREFS_TYPE_PROJECT;
					skinPrefsSupported = true;
				}
			} else {
				skinPrefsMode = containerType;
				skinPrefsSupported = true;
			}
			
			final Configuration config = setting.getConfiguration();
			useOverride = SimpleProperties.loadBoolean(config, CONFIG_PROP_USE_OVERRIDE, false);
			overrideDesc = SimpleProperties.loadString(config, CONFIG_PROP_OVERRIDE_DESCRIPTION, null);
		}
		
		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.Select.SingleSelectEditor#process(com.bralatix.sdk.props.GetProperty, com.bralatix.sdk.props.GetPutProperty)
		 */
		@Override
		public boolean process(GetProperty form, GetPutProperty store) {

			// A null value means the form did not include this setting at all; returning true
			// leaves the store untouched, so the override is not saved either.
			String skinSelected = SimpleProperties.loadString(form, FORM_KEY_SELECTED);
			if (skinSelected == null) {
				return true;
			} else if (skinSelected.startsWith("def-val-")) {
				// A default-value option was chosen, so clear the stored value
				skinSelected = null;
			}
			
			// @see #getDefaultValue(GetProperty)
			SimpleProperties.saveString(store, SETTING_PROP_SELECTED, skinSelected);
			
			if (useOverride) {
				// A form without an override field is saved as 0.
				SimpleProperties.saveInt(store, SETTING_PROP_OVERRIDE, SimpleProperties.loadInt(form, FORM_KEY_OVERRIDE, 0), 0);
			}
			return true;
		}
		
		@Override
		protected String getSelectedValue(GetProperty store) {
			// Only the store's locals are read, so an inherited or default value is never reported
			// as the selection; unset gives null.
			return SimpleProperties.loadString(store.getLocals(), SETTING_PROP_SELECTED, null);
		}
		
		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.Select.SingleSelectEditor#getDefaultValue(com.bralatix.sdk.props.GetProperty)
		 */
		@Override
		public String getDefaultValue(GetProperty store) {
			// Two-step fallback: the store's defaults under "selected" first, then
			// getHardCodedDefault when those have nothing.
			final String defVal = getDefaultValue(store, SETTING_PROP_SELECTED);
			if (defVal == null) {
				return getHardCodedDefault(store);
			} else {
				return defVal;
			}
		}
		
		protected int getSelectedOverrideValue(GetProperty store) {
			// Locals only, like getSelectedValue; an unset override reads as 0.
			return SimpleProperties.loadInt(store.getLocals(), SETTING_PROP_OVERRIDE, 0);
		}
		
		protected int getDefaultOverrideValue(GetProperty defStore) {
			// Falls back to getHardCodedDefaultOverride when the defaults store holds no override
			// value.
			return SimpleProperties.loadInt(defStore, SETTING_PROP_OVERRIDE, getHardCodedDefaultOverride(defStore));
		}
		
		/**
		 * If no default override value is available, then return -1.
		 */
		public int getHardCodedDefaultOverride(GetProperty defStore) {
			// Subclasses can override this; -1 stays apart from the 0 and 1 that setSkinOverride
			// writes.
			return -1;
		}
		
		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.SettingEditor#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.props.GetProperty)
		 */
		@Override
		public boolean modifyScope(Scope scope, GetProperty store) {
			// Extra variables are added only when the parent accepted the scope, and the parent's
			// result is returned unchanged.
			boolean ret = super.modifyScope(scope, store);
			if (ret) {
				// Written in every case, so a template can tell whether the override variables
				// that follow are present.
				SimpleProperties.saveBoolean(scope, CONFIG_PROP_USE_OVERRIDE, useOverride);
				if (useOverride) {
					final int overrideValue = getSelectedOverrideValue(store);
					final int defOverrideValue = getDefaultOverrideValue(store.getDefaults());
					// The current value, default and description are placed under the
					// "setting.value.", "setting.default." and "setting.description." prefixes
					// with the override key appended.
					SimpleProperties.saveInt(scope, "setting.value." + SETTING_PROP_OVERRIDE, overrideValue);
					SimpleProperties.saveInt(scope, "setting.default." + SETTING_PROP_OVERRIDE, defOverrideValue);
					SimpleProperties.saveString(scope, "setting.description." + SETTING_PROP_OVERRIDE, overrideDesc);
				}
				
				// The preference mode and flag are exported whether or not the override is in use.
				SimpleProperties.saveString(scope, "setting.skinprefs.mode", skinPrefsMode);
				SimpleProperties.saveBoolean(scope, "setting.skinprefs.supported", skinPrefsSupported);
			}
			return ret;
		}
	}
	
	public static final void setSkinOverride(GetPutProperty skinNs, String newSkin) {
		// The override follows the skin: setSkinOverride(ns, "x") gives selected "x" and override
		// 1, while null clears the selection and gives override 0.
		SimpleProperties.saveString(skinNs, "selected", newSkin);
		SimpleProperties.saveInt(skinNs, "override", newSkin == null ? 0 : 1, 0);
	}
	
	public SkinSelect(Configuration config) {
		super(config);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.settings.Select#getEditor(com.bralatix.sdk.settings.SettingContainer)
	 */
	@Override
	public SettingEditor getEditor(SettingContainer container) {
		// Options keep the order of getSkins; each option's value is the skin name, which is what
		// process stores.
		final List<Skin> skins = getSkins(container);
		final Editor ret = new Editor(container, this);
		for (Skin skin : skins) {
			ret.addOptionWithDescription(skin.getName(), skin.getDisplayName(), skin.getDescription());
		}
		return ret;
	}
	
	/**
	 * Generates the list of skins that this editor will display to the user. The default version
	 * provides the selectable skins of the normal skin factory. If this is not appropriate, then you
	 * need to override this method - or use an entirely different {@link SettingEditor}.
	 */
	protected List<Skin> getSkins(SettingContainer container) {
		// Subclasses override this to offer a different set of skins.
		return ConfigurationManager.getNormalSkinFactory().getSelectableSkins();
	}
}
