/*
 * Moves the scope's current file and document up to the file's parent. It succeeds only when that
 * parent exists and is valid.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Subtag to check if the file has a valid parent
 */
public class FileParent extends BooleanScopeTag {
    public FileParent(Configuration config) {
        super(config);
    }


  @Override
  public boolean isTrue(Scope scope) {
    File parent = null;
    try {
      File f = FileTag.getCurrentFile(scope);
      if (f != null) {
        parent = f.getParent();
        // A missing or invalid parent is dropped, and the current file is left unchanged.
        if (parent != null && parent.isValid()) {
          FileTag.setCurrentFile(scope, parent);
        } else {
          parent = null;
        }
      }
    } catch (AuthenticationException e) {
    }
    // An AuthenticationException from the lookup is swallowed and, like a missing parent, yields
    // false.
    return parent != null;
  }
}
