package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.WebdavUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * The FileCopy tag copies the current File object, with all of its versions, to another location.
 * The destination is specified with the 'dest' attribute.
 * If a Folder is copied, the folder is created at the destination.
 */
public class FileCopy extends Tag
{
  public static final String ATTR_DEST = "dest";
  
  
  /**
   * @see com.bralatix.sdk.sdl.Tag#eval(Scope, PrintWriter)
   */
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    File src = scope.getCurrentFile();
    if (src == null)
    {
      logMissingObjectWarning(scope, File.class);
      return;
    }
    
    String dest = getAttributeValue(ATTR_DEST, scope);
    // A blank or missing destination stops the tag before anything is created or copied.
    if (StringUtils.isBlank(dest))
    {
      Debug.logWarning(Debug.sdl, new IllegalArgumentException(), "No destination specified for file copy", scope);
      return;
    }

    Context context = scope.getContext();
    try
    {
      // Directories are created at the destination rather than copied, so their contents are not
      // carried over here.
      if (src.isDirectory())
      {
        WebdavUtil.mkdirs(context, src, dest);
      }
      else
      {
        // The target URL is the destination with the source's full path appended, so "/backup"
        // plus "/docs/a.txt" gives "/backup/docs/a.txt".
        String targetFileURL = dest + src.getPath();
        // The file reference is closed by try-with-resources even when the version copy throws.
        try (FileRef targetFileRef = 
            context.getJournal().getFileRef(targetFileURL, context))
        {
          WebdavUtil.copyAllVersions(src, targetFileRef, context, Debug.sdl);
        }
      }
    }
    catch (Exception e)
    {
      Debug.logError(e, "Failed to copy all versions of " + src + " to " + dest);
    }
  }
}
