/*
 * Prints the size attribute in human-readable form through File.getFormattedSize, or prints
 * nothing when no size is given.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class FormatSize extends Tag {

  public FormatSize(Configuration config) {
    super(config);
  }

  
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    // -1 is the default when the attribute gives no number, and it suppresses output; a literal
    // size of -1 therefore also prints nothing.
    double size = NativeTypeConversion.string2double(getAttributeValue("size", scope), -1);
    if (size != -1) {
      out.print(File.getFormattedSize(size));
    }
  }

}
