/*
 * Base setting for editors that work with principals from a user directory, holding the directory
 * and a flag for guessing a matching principal. The flag's default comes from the "guess"
 * parameter of the container's context URL.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;

public class AbstractPrincipalSetting extends Setting {

   protected static abstract class AbstractPrincipalSettingEditor extends AbstractSettingEditor {
      protected final UserDirectory directory;

      protected final boolean guessAtMatchingPrincipal;

      protected AbstractPrincipalSettingEditor(SettingContainer container, Setting setting, UserDirectory directory,
            boolean guessAtMatchingPrincipal) {
         super(container, setting);

         this.directory = directory;
         this.guessAtMatchingPrincipal = guessAtMatchingPrincipal;
      }
   }

   public AbstractPrincipalSetting(Configuration config) {
      super(config);
   }

   /**
    * Returns false when the URL has no "guess" value, so guessing is off unless asked for.
    */
   protected final boolean defaultGuessAtMatchingPrincipal(SettingContainer container) {
      return SimpleProperties.loadBoolean(container.getContext().getUrl(), "guess", false);
   }
}
