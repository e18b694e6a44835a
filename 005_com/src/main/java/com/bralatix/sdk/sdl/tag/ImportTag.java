package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

/**
 * Tag to handle dynamic imports in templates.  This tag does not  do anything
 * - all import processing occurs at an earlier pass, performed by the SDLParser
 * class.  Client tags should assume all importable documents will always have
 * imports parsed out.  Tags extending from Tag other than ImportTag should not
 * call handleParsing() for the contents of <code>&lt;sdl:import&gt;</code> tags.
 * 
 */
public class ImportTag extends NoOp {
  public ImportTag(Configuration config) {
    super(config);
  }
}
