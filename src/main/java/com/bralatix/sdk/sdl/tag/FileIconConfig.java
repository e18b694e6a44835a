/*
 * Reports whether the scope's current file has an icon configuration. When it does, it installs
 * that configuration as the scope's current GetProperty object, so property lookups under this tag
 * read from it.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.File;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.FileTag;

/**
 * Subtag to assure file has an iconConfig
 */
public class FileIconConfig extends BooleanScopeTag {
    public FileIconConfig(Configuration config) {
        super(config);
    }


  @Override
  public boolean isTrue(Scope scope) {
    File file = scope.getCurrentFile();
    if (file != null) {
      ConfiguredElement iconConfig = file.getIconConfig();
      if (iconConfig != null) {
        // current.config is set
        // TODO: why not current.iconconfig.Config ?
        scope.setCurrent(GetProperty.class, iconConfig.getConfiguration());
        return true;
      }
    }
    // A null file or missing icon configuration leaves the scope unchanged.
    return false;
  }

}
