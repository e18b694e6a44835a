package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;

public final class FilePermissionWrite extends FilePermissionTag {
    public FilePermissionWrite(Configuration config) {
        super(config);
    }


  @Override
  protected final Permission getPermission(Scope scope) {
    // Always the author permission, ignoring tag configuration, so requireFile keeps its default
    // of false here.
    return Permission.AUTHOR;
  }

  /**
   * Returns true if the scoped file is non-null and the user has write permission on this file.
   */
  public static final boolean canWriteScopedFile(Scope scope) {
    // Passing true for requireFile means a missing file never counts as writable.
    return hasPermForScopedFile(scope, Permission.AUTHOR, true);
  }

}
