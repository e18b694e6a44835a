/*
 * Activity log setting: its editor only names the activity log type, and saving, scope handling
 * and option building come from BuiltInLogOptionsSetting.Editor.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.ActivityLogOptions;
import com.bralatix.sdk.util.log.ActivityLogType;

/**
 * {@link Setting} for configuring the activity log
 */
public final class ActivityLogOptionsSetting extends BuiltInLogOptionsSetting {
   private static final class Editor extends BuiltInLogOptionsSetting.Editor<ActivityLogType, ActivityLogOptions> {

      public Editor(SettingContainer container, Setting setting) {
         super(container, setting);
      }

      @Override
      protected final ActivityLogType getLogType() {
         // Shared instance, so each editor refers to the same log type.
         return ActivityLogType.getInstance();
      }
   }

   public ActivityLogOptionsSetting(Configuration config) {
      super(config);
   }

   @Override
   public final SettingEditor getEditor(SettingContainer container) {
      // A new editor is built on each call, bound to this setting.
      return new Editor(container, this);
   }
}
