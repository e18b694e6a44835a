/*
 * Reports true when the current file's image, fetched for the scope's current journal request, has
 * a width and height of zero or more; a missing current file gives false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.FileTag;

/**
 * true if this file is an image that can be expanded
 */
public class FileImage extends BooleanTag {
    public FileImage(Configuration config) {
        super(config);
    }


  @Override
  public boolean isTrue(Scope scope) {
    File file = scope.getCurrentFile();
    if (file == null) {
      return false;
    }
    Icon img = file.getImage(scope.getCurrentJournalRequest());
    // Zero passes the check, so a 0x0 image still returns true.
    if (img.getWidth() >= 0 && img.getHeight() >= 0) {
      return true;
    }
    return false;
  }

}
