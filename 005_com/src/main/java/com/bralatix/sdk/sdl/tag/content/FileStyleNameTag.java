package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Get the "StyleName" for an attachment: that of the current file, or, if there is none,
 * the one for the name given in the 'name' attribute.
 */
public class FileStyleNameTag extends Tag
{

  /**
   * @see com.bralatix.sdk.sdl.Tag#eval(Scope, PrintWriter)
   */
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    File file = scope.getCurrentFile();
    // The current file's style name takes precedence, and the "name" attribute is used only when
    // there is no current file.
    if (file != null) {
      out.print(file.getStyleName());
    }
    else {
      String name = getAttributeValue("name", scope);
      // If there is neither a file nor a name, a warning is logged and nothing is printed.
      if (name == null)
        logMissingObjectWarning(scope, new MissingObjectException("File or style name"));
      else
        out.print(scope.getContext().getServer().getAttachmentStyleName(name));
    }
  }

}
