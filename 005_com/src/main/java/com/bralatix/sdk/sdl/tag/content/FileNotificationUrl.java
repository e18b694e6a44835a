package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the display URL, with the appropriate adjustment--replacement of
 * the project name with the project ID--for the current file or the file
 * whose path is given as a path attribute, if the file is an attachment
 * or project share file.
 * 
 * @attr.related FileNotificationSubjects
 * @attr.related FileDisplayUrl
 * 
 */
public final class FileNotificationUrl extends Tag
{
  /**
   * @see com.bralatix.sdk.sdl.Tag#eval(Scope, PrintWriter)
   */
  @Override
  public final void eval(Scope scope, PrintWriter out)
    throws IOException
  {
    String notificationPath = getNotificationPath(scope);
    if (notificationPath == null)
      return;

    FileNotificationSubjects.FileNotificationPath processedPath =
      FileNotificationSubjects.getAdjustedNotificationPath(scope.getContext(), notificationPath);
    out.print(processedPath.path);
  }

  /**
   * Get notification path. If "path" is passed through, use it.
   * <p>
   * Otherwise, we compute the display URL for the current file,
   * with a trailing slash for directories.
   * </p>
   * @param scope
   * @return
   */
  private final String getNotificationPath(Scope scope)
  {
    // A "path" attribute is used unchanged, with no trailing slash added.
    String notificationPath = getAttributeValue("path", scope);
    if (notificationPath != null)
      return notificationPath;

    File f = scope.getCurrentFile();
    if (f == null)
    {
      logMissingObjectWarning(scope, File.class);
      return null;
    }
    
    String displayUrl = f.getDisplayURL(scope.getCurrentUrlGenerator());
    // Directories get a trailing slash so that getSubjectsFromPath treats them as folders.
    if (f.isDirectory() && displayUrl.charAt(displayUrl.length()-1) != '/')
      return displayUrl + "/";
    return displayUrl;
  }
}
