/*
 * A transforming tag that writes its input URL-encoded to the output; UrlUtil.printUrlEncoding
 * decides which characters are escaped.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.UrlUtil;

import java.io.PrintWriter;

public final class UrlEncode extends TransformingTag {
  public UrlEncode(Configuration config) {
    super(config);
  }

  @Override
  protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
    UrlUtil.printUrlEncoding(out, input);
  }
}
