/*
 * Static string helpers split file names at an extension dot, break address lists on spaces,
 * commas and semicolons, and run content through a named transformer. The transformer comes from
 * the factory that ConfigurationManager supplies, and the content is given a body tag first if it
 * lacks one. transformStringIfPossible wraps transformString and returns the input unchanged on
 * IOException.
 */
package tsi.util;

import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.Transformer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import tsi.config.ConfigurationManager;

/**
 * String functions.
 */
public class StrFunc {

  /**
   * Return the file extension of the given file's name, or null if it has
   * no extension.
   */
  public static final String getFileExtension(String file) {
    final int lastDot = file.lastIndexOf('.');
    final int lastSep = file.lastIndexOf(File.separatorChar);
    // A dot before the last separator belongs to a directory, so "a.b/c" (lastDot 1, lastSep 3)
    // has no extension; a trailing dot, as in "a.", yields an empty string.
    if (lastDot == -1 || (lastSep != -1 && lastDot < lastSep))
      return null;
    else {
      try {
        return file.substring(lastDot+1);
      } catch (StringIndexOutOfBoundsException e) {
        return null;
      }
    }
  }

  public static final String removeFileExtension(String file) {
    final int lastDot = file.lastIndexOf('.');
    final int lastSep = file.lastIndexOf(File.separatorChar);
    // Same rule as getFileExtension, so names without an extension come back unchanged.
    if (lastDot == -1 || (lastSep != -1 && lastDot < lastSep))
      return file;
    else {
      try {
        return file.substring(0, lastDot);
      } catch (StringIndexOutOfBoundsException e) {
        return file;
      }
    }
  }


  /**
   * Take a list of email addresses and return a vector of addresses
   * parsed from that list, split on ' ', ',' and ';'.
   */
  public final static Vector<String> parseAddresses(String list) {
    Vector<String> ret = new Vector<String>();
    // Starting true makes leading separators get skipped rather than emit an empty token.
    boolean lastwasbreak=true;
    int s = 0;
    if (list != null) {
      int sz=list.length();
      for (int i=0;i<sz;i++) {
        switch(list.charAt(i)) {
          case (' ') :
          case (',') :
          case (';') :
            if (!lastwasbreak) {
              lastwasbreak=true;
              ret.addElement(list.substring(s,i));
              s=i+1;
            } else {
              // Repeated separators only advance the start, so no empty entries appear: for "a,
              // b", ',' at 1 adds "a" and sets s to 2, the space at 2 moves s to 3, and the end
              // adds "b".
              s++;
            }
            break;
          default:
            lastwasbreak=false;
            break;
        }
      }
      // Adds the final token when the list does not end with a separator.
      if (!lastwasbreak)
        ret.addElement(list.substring(s));
    }
    return ret;
  }

  public final static ArrayList<String> parseCommaSpaceSemicolonSeperatedList(final String list, final boolean skipOverQuoted) {
    final ArrayList<String> ret = new ArrayList<String>();
    FormUtil.parseCommaSpaceSemicolonSeperatedList(list, ret, skipOverQuoted);
    return ret;
  }

  /**
   * Transform a content string with a specific transformer.  Return this result.
   */
   public final static String transformString(String content, String transformer) throws IOException {
    Transformer trans = ConfigurationManager.getTransformerFactory().getTransformer(transformer);
    // The check runs on lowercased content, so an existing "<BODY>" also counts as present.
    final String BODY_TAG = "<body>";

    //Prefix a body tag if the content has none.
    if (content.toLowerCase().indexOf(BODY_TAG) == -1)
      content = BODY_TAG+content;

    return trans.transform(content);
  }

  public static final String convertToTextOnly(String content, String transformer) throws IOException {
    return transformString(content, transformer);
  }

  public static final String transformStringIfPossible(String content, String transformer) {
    // An IOException from the transform step returns the original content untouched.
    try {
      return transformString(content, transformer);
    } catch (IOException e) {
      return content;
    }
  }
}
