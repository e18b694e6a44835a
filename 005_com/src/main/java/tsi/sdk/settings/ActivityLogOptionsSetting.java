/*
 * Activity-log variant of the built-in log options setting: its editor supplies the
 * ActivityLogType instance, and all processing and scope handling is inherited from
 * BuiltInLogOptionsSetting.Editor.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.ActivityLogOptions;
import com.bralatix.sdk.util.log.ActivityLogType;

public final class ActivityLogOptionsSetting extends BuiltInLogOptionsSetting {
  
  @Override
  public final SettingEditor getEditor(SettingContainer container) {
    // Each call creates and initializes a fresh editor bound to this setting.
    Editor editor = new Editor();
    editor.init(this);
    return editor;
  }

  private static final class Editor extends BuiltInLogOptionsSetting.Editor<ActivityLogType, ActivityLogOptions> {
    
    @Override
    protected final ActivityLogType getLogType() {
      return ActivityLogType.getInstance();
    }
    
  }
    
  
}
