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
 * Setting implementation allowing selection of one of <code>getSkins()</code>, with an optional
 * skin override.
 */
public class SkinSelect extends Select {

  /**
   * Stores the skin name under "selected" and sets "override" to 1 for a non-null skin, 0 when
   * null clears it.
   */
  public static final void setSkinOverride(GetPutProperty skinNs, String newSkin) {
    SimpleProperties.saveString(skinNs, "selected", newSkin);
    SimpleProperties.saveInt(skinNs, "override", newSkin == null ? 0 : 1, 0);
  }

  public SettingEditor getEditor(SettingContainer container) {
    List<Skin> skins = getSkins(container);

    Editor ret = new Editor();
    ret.init(this, container);
    for (Skin skin : skins) {
      ret.addOptionWithDescription(skin.getName(), skin.getDisplayName(), skin.getDescription());
    }

    return ret;
  }

  /** Allows a subclass to choose different skins than the default. */
  protected List<Skin> getSkins(SettingContainer container) {
    return ConfigurationManager.getNormalSkinFactory().getSelectableSkins();
  }

  public static class Editor extends SingleSelectEditor {

    /** Boolean property that determines whether this skin selection offers an override option. */
    public static final String CONFIG_PROP_USE_OVERRIDE = "useoverride";
    protected boolean useOverride = false;

    /** Text property providing a description of the override value. */
    public static final String CONFIG_PROP_OVERRIDE_DESCRIPTION = "override_description";
    protected String overrideDesc = null;

    /**
     * Container configuration property naming the kind of preferences the container edits
     * ("user", "project" or any other value, which is passed through as the prefs mode).
     */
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

    /**
     * Derives the prefs mode from the container's "type" property. A "user" container maps to
     * cookie, user-default or user mode, and "project" maps to project or project-default. Any
     * other value, including the "" default, passes through as the mode with prefs supported.
     */
    public void init(Setting setting, SettingContainer container) {
      init(setting);
      String containerType =
        SimpleProperties.loadString(container.getConfiguration(), CONTAINER_CONFIG_PROP_TYPE, "");
      if("user".equals(containerType)) {
        // Cookie-backed user settings never support skin prefs. This check comes before the
        // user-null test, so a cookie container always gets cookie mode.
        if(container instanceof CookieSettings) {
          this.skinPrefsMode = PREFS_TYPE_COOKIE;
          this.skinPrefsSupported = false;
        } else if(container.getUser() == null) {
          this.skinPrefsMode = PREFS_TYPE_USER_DEFAULTS;
          this.skinPrefsSupported = true;
        } else {
          this.skinPrefsMode = PREFS_TYPE_USER;
          this.skinPrefsSupported = true;
        }
      } else if("project".equals(containerType)) {
        if(container.getProject() == null) {
          this.skinPrefsMode = PREFS_TYPE_PROJECT_DEFAULTS;
          // Project defaults are unsupported only when edited through a project template.
          this.skinPrefsSupported = ! ( container instanceof ProjectTemplateEdit );
        } else {
          this.skinPrefsMode = PREFS_TYPE_PROJECT;
          this.skinPrefsSupported = true;
        }
      } else {
        this.skinPrefsMode = containerType;
        this.skinPrefsSupported = true;
      }

      Configuration config = setting.getConfiguration();
      useOverride = SimpleProperties.loadBoolean(config, CONFIG_PROP_USE_OVERRIDE, false);
      overrideDesc = SimpleProperties.loadString(config, CONFIG_PROP_OVERRIDE_DESCRIPTION, null);
    }

    /**
     * Returns true even when the form has no "selected" value, leaving the store untouched.
     */
    public boolean process(GetProperty form, GetPutProperty store) {
      String skinSelected = SimpleProperties.loadString(form, FORM_KEY_SELECTED);
      if (skinSelected == null) {
        // no skin selected, so nothing to do.
        return true;
      }

      // a default-value marker clears the local selection
      if (skinSelected.startsWith("def-val-")) {
        skinSelected = null;
      }

      SimpleProperties.saveString(store, SETTING_PROP_SELECTED, skinSelected);
      // The override flag is written only when this setting is configured with useoverride. A
      // missing form value is stored as 0.
      if (useOverride) {
        SimpleProperties.saveInt(store, SETTING_PROP_OVERRIDE,
                                  SimpleProperties.loadInt(form, FORM_KEY_OVERRIDE, 0),
                                  0);
      }
      return true;
    }

    /**
     * Reads only local values, so inherited defaults do not count as a selection.
     */
    protected String getSelectedValue(GetProperty store) {
      return SimpleProperties.loadString(store.getLocals(), SETTING_PROP_SELECTED, null);
    }

    protected int getSelectedOverrideValue(GetProperty store) {
      return SimpleProperties.loadInt(store.getLocals(), SETTING_PROP_OVERRIDE, 0);
    }

    public String getDefaultValue(GetProperty store) {
      String defVal = getDefaultValue(store, SETTING_PROP_SELECTED);

      // if no default was found, fall back to the hard-coded default.
      if (defVal == null) {
        return getHardCodedDefault(store);
      } else {
        return defVal;
      }
    }

    /**
     * Get the "override" value from the provided configuration store, falling back to
     * <code>getHardCodedDefaultOverride</code>.
     * 
     * @param defStore Contains "parent settings", ie storage namespaces whose values "trickle down"
     *          to this setting.
     * @return the stored override value, or the hard-coded default.
     */
    protected int getDefaultOverrideValue(GetProperty defStore) {
      // A missing stored override yields -1 from getHardCodedDefaultOverride, which differs from
      // the 0 used for the local value.
      return SimpleProperties.loadInt(defStore, SETTING_PROP_OVERRIDE, getHardCodedDefaultOverride(defStore));
    }
    
    /** The content of the "override" namespace that should be used if not otherwise specified. */
    public int getHardCodedDefaultOverride(GetProperty defStore) { return -1; }

    public boolean modifyScope(Scope scope, GetProperty store) {
      boolean ret = super.modifyScope(scope, store);

      // Override and skin-prefs variables are published only when the superclass accepted the
      // scope.
      if (ret) {
        SimpleProperties.saveBoolean(scope, CONFIG_PROP_USE_OVERRIDE, useOverride);

        if (useOverride) {
          int overrideValue = getSelectedOverrideValue(store);
          int defOverrideValue = getDefaultOverrideValue(store.getDefaults());

          SimpleProperties.saveInt(scope, "setting.value.override", overrideValue);
          SimpleProperties.saveInt(scope, "setting.default.override", defOverrideValue);
          SimpleProperties.saveString(scope, "setting.description.override", overrideDesc);
        }
        
        // Save skinPrefsMode. This may be either the raw container type or one of the PREFS_TYPE_* constants.
        SimpleProperties.saveString(scope, "setting.skinprefs.mode", skinPrefsMode);
        SimpleProperties.saveBoolean(scope, "setting.skinprefs.supported", skinPrefsSupported);
      }

      return ret;
    }
  }
}
