package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Output the traction style name of the current file. This is typically used in file.denied messages e.g.:
 * <code>
 * &lt;fileTag default="/db/orgs/example/projects/data/sdl/styleguide/denial.xml"/&gt;
 * &lt;file.perm name="reader"&gt;&lt;/file.perm&gt;
 * ..
 * &ltfileTag url="/db/orgs/example/projects/data/pagehangers/debug/bulletiner" required="true"&gt;<br />
 * </code>
 * </p>
 * 
 * @FIXME we might want to move this to a file.* tag
 */
public class FileStyleNameTag extends Tag {
    public FileStyleNameTag(Configuration config) {
        super(config);
    }


  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    File file = FileTag.getCurrentFile(scope);
    if (file != null) {
      // With a current file, the name attribute is ignored.
      out.print(file.getStyleName());
    } else {
      // attempt to get attachment style -- probably a ahref if we got here
      String name = getAttributeValue("name", scope);
      if (name != null) {
        // Without a file, the name attribute selects an attachment style from the server; no name
        // means no output.
        out.print(scope.getContext().getServer().getAttachmentStyleName(name));
      }
    }
  }

}
