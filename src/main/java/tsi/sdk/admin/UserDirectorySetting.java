package tsi.sdk.admin;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import java.util.List;

import tsi.config.ConfigurationManager;

public class UserDirectorySetting extends Select {

  public UserDirectorySetting(Configuration config) {
    super(config);
  }
    
    @Override
    public SettingEditor getEditor(SettingContainer instanceContainer) {
        SingleSelectEditor se = new SingleSelectEditor(instanceContainer, this);
        // Options are listed as internal name with display label, in the order the configuration
        // manager returns them.
        List<? extends UserDirectory> options 
            = ConfigurationManager.getUserDirectories().getSelectableDirectories();
        for (UserDirectory option : options) {
            se.addOption(option.getName(), option.getDisplayName());
        }
        return se;
    }
}
