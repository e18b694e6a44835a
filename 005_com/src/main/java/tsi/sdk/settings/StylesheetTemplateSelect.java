package tsi.sdk.settings;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;

import tsi.sdk.settings.containers.SkinEdit;

/**
 * A select that will retrieve its template contents from a location other than the standard location. Looks for a key
 * "[thissettingname]_directory" on the associated Skin's Configuration naming a directory location for this setting,
 * and otherwise falls back to the standard directory.
 */
public class StylesheetTemplateSelect extends FileTemplateSelect{
  
  /**
   * Returned without a leading dot, unlike StylesheetSelect's ".css".
   */
  public String getExtension(SettingContainer container) {
    return "css";
  }

  public String getDirectory(SettingContainer container) { 
    // Only skin editors can override the directory. A missing "<name>_directory" key also falls
    // back to the standard directory.
    if (container instanceof SkinEdit) {  
      SkinEdit skinEdit = (SkinEdit) container;
      String directoryPath = SimpleProperties.loadString(skinEdit.getSkin().getConfiguration(), this.getName() + "_directory"); 
      if (directoryPath != null){
        return directoryPath;
      }
    }
    return super.getDirectory(container);    
  }
}
