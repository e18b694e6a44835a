package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Return true if the current file is editable in a given direct edit application. If it is true, this tag also sets the variables:
 * "file.directedit.application.type", The file direct edit application type, and "file.directedit.application.displayname", the full application name
 * appropriate for display in messages to the user. These variables can then be passed to the "fileTrigger" scope tag. Here is an example:
 * <code>
 * <tc:fileTest>
 * &lt;fileTrigger type="${file.directedit.application.type}" link="${current.File.DisplayUrl}" name="Direct Edit ${file.directedit.application.displayname}"&gt;
 * </code>
 * @see FileOperationSupport.DirectEditApplicationType
 */
public final class FileDirectEdit extends BooleanScopeTag {
    public FileDirectEdit(Configuration config) {
        super(config);
    }


  private static final String APPLICATION_TYPE_VAR_NAME = "file.directedit.application.type";
  
  private static final String APPLICATION_DISPLAY_NAME_VAR_NAME = "file.directedit.application.displayname";

  @Override
  public final boolean isTrue(Scope scope) {
    // A null type means the file has no supported direct edit application; the tag is then false
    // and neither variable is set, so templates must not read them outside the tag body.
    FileOperationSupport.DirectEditApplicationType type = FileOperationSupport.getSupportedDirectEditApplicationType(scope);
    if (type == null) {
      return false;
    }
    // Both variables are set only on the true path, so any nested fileTrigger always sees a
    // matching type and display name pair.
    scope.setVariable(APPLICATION_TYPE_VAR_NAME, type.getTypeName());
    scope.setVariable(APPLICATION_DISPLAY_NAME_VAR_NAME, type.getDisplayName());
    
    return true;
  }
  
}
