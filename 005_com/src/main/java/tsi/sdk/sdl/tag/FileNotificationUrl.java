/*
 * Prints the adjusted notification path of a file. The path comes from the "path" attribute, or
 * else from the current file's display URL, and is passed through
 * FileNotificationSubjects.getAdjustedNotificationPath. For example, "/db/share/docs/a.txt" where
 * project "docs" is valid with ID 5 prints "share/5/a.txt". Nothing is printed when neither source
 * yields a path.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.query.tag.FileTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Special token to print the adjusted notification path for a file.
 * 
 */
public final class FileNotificationUrl extends Tag {

  public FileNotificationUrl(Configuration config) {
    super(config);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope,
   * java.io.PrintWriter)
   */
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    String notificationPath = getNotificationPath(scope);
    if (notificationPath == null) {
      return;
    }

    out.print(FileNotificationSubjects.getAdjustedNotificationPath(scope.getContext(), notificationPath).path);
  }

  /**
   * The attribute wins over the current file; null means there is nothing to print.
   */
  private final String getNotificationPath(Scope scope) {
    String notificationPath = getAttributeValue("path", scope, null);
    if (notificationPath != null) {
      return notificationPath;
    }
    File f = scope.getCurrentFile();
    if (f != null) {
      return f.getDisplayURL(scope.getCurrentUrlGenerator());
    }
    return null;
  }
}
