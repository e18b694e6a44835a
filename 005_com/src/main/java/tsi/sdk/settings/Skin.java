/*
 * Provides a skin-choice setting whose editor lists skins and stores the user's pick in a property
 * store. getEditor asks getSkins for the candidate skins and adds each one as an option to an
 * Editor. The Editor must have init called before process or modifyScope, because init sets the
 * preference mode, the override flag and the override description that those methods read. process
 * writes the submitted choice, and optionally an override number, into the store. modifyScope
 * exports the stored and default values into the rendering scope.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import tsi.config.ConfigurationManager;
import tsi.sdk.settings.containers.CookieSettings;
import tsi.sdk.settings.containers.ProjectTemplateEdit;

/**
 * A skin selector.
 *
 */
public class Skin extends Select {

  public Skin(Configuration config) {
    super(config);
  }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        com.bralatix.sdk.skin.Skin[] skins = getSkins(container);
        Editor ret = new Editor();
        // init runs before the options are added, so the editor already knows its setting and its
        // container's persistence mode. Each skin contributes its name as the stored value, plus a
        // display name and a description.
        ret.init(this, container);
        for(com.bralatix.sdk.skin.Skin skin: skins) {
            ret.addOptionWithDescription(skin.getName(), skin.getDisplayName(), skin.getDescription());
        }
        return(ret);
    }

    /**
     * Override this method to offer skins other than the selectable skins.
     * @return the set of instances of the skin class that the application
     * knows about.
     */
    protected com.bralatix.sdk.skin.Skin[] getSkins(SettingContainer container) {
        // The default source is the skin factory's selectable list; subclasses can return a
        // different set for a given container.
        return(ConfigurationManager.getSkinFactory().getSelectableSkins());
    }

    public static class Editor extends Select.SingleSelectEditor {

        // preferences config param
        public static final String CONFIG_PROP_USE_OVERRIDE = "useoverride";
        /**
         * useOverride is read from the setting configuration in init and gates override handling
         * in both process and modifyScope.
         */
        protected boolean useOverride = false;
        // when true, also displays an override checkbox listing the
        // fact that certain non-controllable fields have been overridden
        // and changes will not take effect.
        public static final String CONFIG_PROP_OVERRIDE_DESCRIPTION = "override_description";


        protected String overrideDesc = null;
        // user preferences with associated persistence mode.
        public static final String CONTAINER_CONFIG_PROP_TYPE = "type";
        protected String skinPrefsMode;
        protected boolean skinPrefsSupported;
        public static final String PREFS_TYPE_COOKIE = "cookie";
        public static final String PREFS_TYPE_USER = "user";
        public static final String PREFS_TYPE_USER_DEFAULTS = "userdefault";
        public static final String PREFS_TYPE_PROJECT = "project";
        public static final String PREFS_TYPE_PROJECT_DEFAULTS = "projectdefault";

        public static final String FORM_KEY_SELECTED = "selected";
        public static final String FORM_KEY_OVERRIDE = "override";

        public static final String SETTING_PROP_SELECTED = "selected";
        public static final String SETTING_PROP_OVERRIDE = "override";

        public void init(Setting setting, SettingContainer container) {
            super.init(setting);
            // A missing type becomes "", which matches neither branch below, so it ends in the
            // final else with mode "" and prefs supported.
            String containerType = SimpleProperties.loadString(container.getConfiguration(), CONTAINER_CONFIG_PROP_TYPE, "");
            if(PREFS_TYPE_USER.equals(containerType)) {
                // Cookie-backed user settings get the cookie mode and are flagged as not
                // supporting skin preferences.
                if(container instanceof CookieSettings) {
                    skinPrefsMode = PREFS_TYPE_COOKIE;
                    skinPrefsSupported = false;
                }
                else if(container.getUser() == null) {
                    skinPrefsMode = PREFS_TYPE_USER_DEFAULTS;
                    skinPrefsSupported = true;
                }
                else {
                    skinPrefsMode = PREFS_TYPE_USER;
                    skinPrefsSupported = true;
                }
            }
            else if(PREFS_TYPE_PROJECT.equals(containerType)) {
                if(container.getProject() == null) {
                    skinPrefsMode = PREFS_TYPE_PROJECT_DEFAULTS;
                    // Project defaults are supported except when the container is a project
                    // template editor.
                    skinPrefsSupported = !(container instanceof ProjectTemplateEdit);
                }
                else {
                    skinPrefsMode = PREFS_TYPE_PROJECT;
                    skinPrefsSupported = true;
                }
            }
            else {
                // Any other container type is passed through unchanged as the mode.
                skinPrefsMode = containerType;
                skinPrefsSupported = true;
            }
            Configuration config = setting.getConfiguration();
            useOverride = SimpleProperties.loadBoolean(config, CONFIG_PROP_USE_OVERRIDE, false);
            overrideDesc = SimpleProperties.loadString(config, CONFIG_PROP_OVERRIDE_DESCRIPTION, null);
        }

        @Override
        public boolean process(ReadOnlyPropStore form, ReadWritePropStore store) {
          String skinSelected  = SimpleProperties.loadString(form, FORM_KEY_SELECTED, null);
          // A form without the selected key leaves the store untouched but still reports success.
          if(skinSelected == null) { return(true); }
          // For example, "def-val-classic" stores null, which removes the explicit choice so the
          // default applies.
          if(skinSelected.startsWith("def-val-")) {  // a "def-val-" value clears the selection
        	skinSelected = null;
          }
          SimpleProperties.saveString(store, SETTING_PROP_SELECTED, skinSelected);
          if(useOverride) {
              // A missing override field in the form is read as 0.
              int override = SimpleProperties.loadInt(form, FORM_KEY_OVERRIDE, 0);
              SimpleProperties.saveInt(store, SETTING_PROP_OVERRIDE, override, 0);
          }
          return(true);
        }

        @Override
        protected String getSelectedValue(ReadOnlyPropStore store) {
            // Only the local store is read, so a value inherited from defaults does not count as
            // this level's selection.
            return(SimpleProperties.loadString(store.getLocalStore(), SETTING_PROP_SELECTED, null));
        }                                                  

        @Override
        public String getDefaultValue(ReadOnlyPropStore store) {
        	// If the defaults hold no selected skin, the hard-coded default is used instead.
        	String defVal = getDefaultValue(store, SETTING_PROP_SELECTED);
        	if(defVal == null) {
        		return(getHardCodedDefault(store));
        	}
        	else {
        		return(defVal);
        	}
        }

        protected int getSelectedOverrideValue(ReadOnlyPropStore store) {
            return(SimpleProperties.loadInt(store.getLocalStore(), SETTING_PROP_OVERRIDE, 0));
    	}

        protected int getDefaultOverrideValue(ReadOnlyPropStore defStore) {
            // When the defaults store has no override entry, the hard-coded value of -1 is
            // returned.
            return(SimpleProperties.loadInt(defStore, SETTING_PROP_OVERRIDE, getHardCodedDefaultOverride(defStore)));
        }

        public int getHardCodedDefaultOverride(ReadOnlyPropStore defStore) {
            return(-1);
        }

        @Override
        public boolean modifyScope(Scope scope, ReadOnlyPropStore store) {
            // Extra values are exported only when the superclass reports that it modified the
            // scope.
            boolean ret = super.modifyScope(scope, store);
            if(ret) {
                SimpleProperties.saveBoolean(scope, CONFIG_PROP_USE_OVERRIDE, useOverride);
                if(useOverride) {
                    // The local override value falls back to 0, while the default override falls
                    // back to -1 when absent.
                    int overrideValue = getSelectedOverrideValue(store);
                    int defOverrideValue = getDefaultOverrideValue(store.getDefaults());
                    SimpleProperties.saveInt(scope, "setting.value.override", overrideValue);
                    SimpleProperties.saveInt(scope, "setting.default.override", defOverrideValue);
                    SimpleProperties.saveString(scope, "setting.description.override", overrideDesc);
                }
                // The preference mode and the supported flag are exported whether or not override
                // handling is on.
                SimpleProperties.saveString(scope, "setting.skinprefs.mode", skinPrefsMode);
                SimpleProperties.saveBoolean(scope, "setting.skinprefs.supported", skinPrefsSupported);
            }
            return(ret);
        }

    }
}
