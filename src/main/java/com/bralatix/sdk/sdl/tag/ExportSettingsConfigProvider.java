package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ExportUtil;

/**
 * A {@link ConfigProvider} implementation that supplies the export settings.
 *
 */
public final class ExportSettingsConfigProvider implements ConfigProvider {

  @Override
  public final GetProperty getConfig(Tag tag, Scope scope) {
    // The export settings come from the scope on each call; the tag argument is not used.
    return ExportUtil.getExportSettings(scope);
  }
  
}
