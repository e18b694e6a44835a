package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns 'true' if the current user has AUTHOR access to the file.
 */
public final class FilePermissionWrite extends FilePermissionTag
{
  /** 
   * @see FilePermissionTag#getPermission(Scope)
   */
  @Override
  protected final Permission getPermission(Scope scope)
  {
    // This subclass always checks AUTHOR, so the "char" and "name" configuration is never read and
    // requireFile keeps its default of false.
    return Permission.AUTHOR;
  }
}
