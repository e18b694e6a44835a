package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.WebdavUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Copies the current file to the location given by the {@code dest} attribute.
 * Directories are created at the destination; files are copied with all their
 * versions.
 * 
 */
public class FileCopy extends Tag {
    public FileCopy(Configuration config) {
        super(config);
    }


  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    File src = FileTag.getCurrentFile(scope);

    if (src == null) {
      // With no current file, nothing is copied and nothing is printed.
      return; // collapse
    }
    String dest = getAttributeValue(ATTR_DEST, scope, "");

    // The attribute defaults to "", so an empty dest counts as absent. An empty dest would
    // otherwise make the target the source's own URL.
    if (dest == null || dest.isEmpty()) {
      return; // collapse
    }

    Context context = scope.getContext();

    try {
      if (src.isDirectory()) {
        WebdavUtil.mkdirs(context, src, dest);
      }
      else {
        // The destination is a prefix. For example, dest "/backup" and URL "/docs/a.txt" give
        // "/backup/docs/a.txt".
        String targetFileURL = dest + src.getRequestedURL();
        FileRef targetFileRef = context.getSdkFactory().getFileRef(targetFileURL, context);
        WebdavUtil.copyAllVersions(src, targetFileRef, context);
      }
    }
    catch (Exception e) {
      // Any failure is only logged, so the page still renders and partial copies may remain.
      e.printStackTrace(Debug.err);
    }
  }
  
  public static final String ATTR_DEST = "dest";
  
}
