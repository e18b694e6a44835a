/*
 * Picks a stylesheet file for a skin, taking its directory and default value from the skin's own
 * configuration. getEditor must run first: it rejects any container other than a skin editor and
 * captures the skin namespace that getDirectory and the nested editor read afterwards.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import tsi.sdk.settings.containers.SkinEdit;

/**
 * A modified file select that will select stylesheets from a location that is not hardcoded.
 */
public class StylesheetSelect extends FileSelect{
  /**
   * Each getEditor call sets this field and later calls share it, so it reflects the skin of the
   * most recent editor request.
   */
  protected GetProperty skinSettingConfig;
    
  public SettingEditor getEditor(SettingContainer container) {
    if (!(container instanceof SkinEdit)) {
      throw new ConfigurationException("The StylesheetSelect requires an associated skin.");
    }
    skinSettingConfig = ((SkinEdit)container).getSkin().getConfiguration().getNamespace(this.getName()).withNewName(this.getName());
    return super.getEditor(container);
  }  
  
  public String getDirectory(SettingContainer container) {
    // A missing dir key is treated as a configuration error; there is no fallback to a fixed
    // location.
    String dir = SimpleProperties.loadString(skinSettingConfig, "dir", null);
    if (dir == null) {
      throw new ConfigurationException("This setting (" + this.getName() + ") does not specify a directory from which to pull stylesheets.");
    }
    return dir;
  }
  
  public String getExtension(SettingContainer container) {
    return ".css";
  }
  
  protected FileSelect.Editor getEditor() {
    return new StylesheetSelect.Editor(skinSettingConfig, this);
  }
  
  public static final class Editor extends FileSelect.Editor {
    protected GetProperty skinSettingConfig;
    protected String settingName;
    public Editor(GetProperty skinSettingConfig, Setting setting) {
      this.skinSettingConfig = skinSettingConfig;
      settingName = setting.getName();
    }
    
    /**
     * The null key reads the skin's value for this setting itself, which becomes the default shown
     * in the editor.
     */
    public String getDefaultValue(GetProperty store) {
      return SimpleProperties.loadString(skinSettingConfig, null, null);
    }
  }
}
