package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.tag.ProjectTag;

/**
 * Scope tag (either all paths or only project paths) to operate on the
 * current file's project
 */
public class FileProject extends ProjectTag {
    public FileProject(Configuration config) {
        super(config);
    }

  
  // can have a file url (share + project) or the display url
  // TODO: move to sdk.link or dotwebs or something
  // /db/share/pagehangers/debug/domdebug/tractiondomdebuginspect.small.png
  // /db/attachments/someuser/attachments/text.txt
  public static final Pattern SHARE_OR_ATTACHMENT = Pattern.compile("(/db/share/|/share/|/db/attachments/)([^/]+)(/.*)");

  @Override
  protected Project getProject(Scope scope) {
    File f = scope.getCurrentFile();
    if (f != null) {
      return projectFromFile(f, scope.getContext(), scope.getCurrentUrlGenerator());
    } else {
      return null;
    }
  }
  
  public static final Project projectFromFile(File f, Context context, TractionUrlGenerator urlgen) {
    return projectFromPath(f.getDisplayURL(urlgen), context);
  }
  
  public static final Project projectFromPath(String path, Context context) {
    // note we add a slash to simplify matching
    Matcher m = SHARE_OR_ATTACHMENT.matcher(path + "/");
    if (m.matches()) {
      // Group two is the first path segment after the share or attachments prefix, taken as the
      // project name.
      return context.getSdkFactory().createProject(context, m.group(2));
    }
    return null;
  }
}
