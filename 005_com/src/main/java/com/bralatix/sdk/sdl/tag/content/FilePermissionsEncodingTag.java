package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints out the encoding for the current file's permissions.
 * 
 * @see FilePermissionTag
 */
public final class FilePermissionsEncodingTag extends Tag
{

  /**
   * @see com.bralatix.sdk.sdl.Tag#eval(Scope, PrintWriter)
   */
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    File file = scope.getCurrentFile();
    if (file == null)
    {
      logMissingObjectWarning(scope, File.class);
      return;
    }
    
    // This prints only the encoding form of the permissions, not a readable list.
    out.print(file.getPermissions().getEncoding());
  }

}
