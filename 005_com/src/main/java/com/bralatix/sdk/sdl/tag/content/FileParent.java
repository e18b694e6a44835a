/*
 * Resolves the parent of the current file through the FileTag getFile hook. It returns null when
 * there is no current file, when the file is root, or when the parent can't be loaded. Failures
 * are logged as warnings rather than thrown to the caller.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

/**
 * Loads the parent File for the current File
 */
public final class FileParent extends FileTag
{
  /**
   * @see com.bralatix.sdk.query.tag.FileTag#getFile(Scope)
   */
  @Override
  protected final File getFile(Scope scope) throws AuthenticationException,
    DocumentLoadFailedException, MessageException
  {
    //
    // Get current file
    //
    File file = scope.getCurrentFile();
    if (file == null)
    {
      logMissingObjectWarning(scope, File.class);
      return null;
    }

    // A root file has no parent, so null is returned here without logging a warning.
    if (file.isRoot())
    {
      return null;
    }
    
    try
    {
      File parent = file.getParent();
      if (!parent.isValid())
      {
        // An invalid parent is treated as a failure.
        throw new MessageException("Parent file for " + file + " was invalid.");
      }
      
      return parent;
    }
    catch (AuthenticationException | DocumentLoadFailedException | RuntimeException e)
    {
      // Authentication, load and runtime failures are logged at this point and end in null instead
      // of propagating.
      Debug.logWarning(Debug.sdl, e, "Parent file for " + file + " could not be retrieved, or was invalid?");
    }
    
    return null;
  }
}
