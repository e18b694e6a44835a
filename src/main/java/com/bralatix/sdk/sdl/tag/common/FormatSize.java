/*
 * Prints a human-readable size for the numeric "size" attribute, using AbstractFile's size
 * formatting.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class FormatSize extends Tag {
  
  public FormatSize(Configuration c) {
    super(c);
  }

  @Override
  public void eval(Scope scope, PrintWriter out)
      throws IOException {
    
    // A missing or unparsable size falls back to -1, so nothing is printed; a size of exactly -1
    // is also skipped.
    double size = NativeTypeConversion.string2double(getAttributeValue("size", scope), -1);
    if(size != -1) {
      out.print(AbstractFile.getFormattedSize(size));
    }
    
  }
  
}
