package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.query.tag.FileTag;

/**
 * Subtag to validate owner and/or redirect to the file's owner
 */
public class FileOwner extends BooleanScopeTag {
    public FileOwner(Configuration config) {
        super(config);
    }


  @Override
  public boolean isTrue(Scope scope) {
    File file = scope.getCurrentFile();
    if (file == null) {
      return false;
    }
    try {
      User fileOwner = file.getOwner();
      // A missing or invalid owner makes the tag false without changing the current user.
      if (fileOwner == null || !fileOwner.isValid()) {
        // file has no valid owner -- treat as an exception: the file is invalid!
        return false;
      }
      // The file's owner replaces the current user in this scope, so nested user tags act on the
      // owner.
      scope.setCurrentUser(fileOwner);
      return true;
    } catch (Exception e) {
      if (Debug.file.enabled()) {
        Debug.file.println("Unexpected exception retrieving file owner:");
        e.printStackTrace(Debug.file);
      } else {
        Debug.log.println("Unexpected exception retrieving file owner: " + e);
      }
    }
    return false;
  }

}
