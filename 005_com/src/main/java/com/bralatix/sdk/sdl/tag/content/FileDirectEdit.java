package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public final class FileDirectEdit extends BooleanScopeTag
{
  /**
   * Scope variable for the supported application type for direct edit.
   */
  private static final String APPLICATION_TYPE_VAR_NAME = "file.directedit.application.type";
  
  /**
   * Scope variable for the supported application display name for direct edit.
   */
  private static final String APPLICATION_DISPLAY_NAME_VAR_NAME = "file.directedit.application.displayname";
  
  /**
   * @see BooleanScopeTag#isTrue(Scope)
   */
  @Override
  public final boolean isTrue(Scope scope)
  {
    File file = scope.getCurrentFile();
    if (file == null)
    {
      logMissingObjectWarning(scope, File.class);
      return false;
    }
    
    //
    // First check how the file can be edited
    //
    FileOperationSupport.DirectEditApplicationType type = FileOperationSupport.getSupportedDirectEditApplicationType(file);
    // A null type means the file cannot be edited directly, and the scope variables are then left
    // as they were.
    if (type == null)
    {
      return false;
    }
    
    // Both variables are set only when this returns true, so markup inside the true branch can
    // rely on them.
    scope.setVariable(APPLICATION_TYPE_VAR_NAME, type.getTypeName());
    scope.setVariable(APPLICATION_DISPLAY_NAME_VAR_NAME, type.getDisplayName());
    return true;
  }

}
