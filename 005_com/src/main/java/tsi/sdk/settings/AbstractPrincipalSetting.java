/*
 * Base for settings whose editors work with principals. Each editor keeps a guessing flag fixed at
 * construction and fetches the current user directory on every init.
 * defaultGuessAtMatchingPrincipal reads the "guess" flag from the container context's URL,
 * defaulting to false.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;

import tsi.auth.AuthProvider;

public class AbstractPrincipalSetting extends Setting {
  
  protected static abstract class AbstractPrincipalSettingEditor extends AbstractSettingEditor {
    
    protected final boolean guessAtMatchingPrincipal;
    
    protected UserDirectory directory;
    
    protected AbstractPrincipalSettingEditor(boolean guessAtMatchingPrincipal) {
      this.guessAtMatchingPrincipal = guessAtMatchingPrincipal;
    }
    
    @Override
    public void init(Setting setting) {
      super.init(setting);
      // The directory is fetched again on each init, so an editor uses the directory current at
      // initialization, not at construction.
      directory = AuthProvider.getCurrentUserDirectory();
    }
  }
  
  protected final boolean defaultGuessAtMatchingPrincipal(SettingContainer container) {
    return SimpleProperties.loadBoolean(container.getContext().getUrl(), "guess", false);
  } 

}
