package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generate a rapid selector url.
 */
public class UrlUrlgenRs extends Tag
{
    public UrlUrlgenRs(Configuration config) {
        super(config);
    }

  /**
   * The name of the rs string to query-ify
   */
  public static final String ATTR_RS = "rs";

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    // With no rs attribute nothing at all is printed, not even an empty URL.
    String rs = getAttributeValue(ATTR_RS, scope, null);
    if (rs != null) {
      // The rs value is handed to the URL generator as is; building the query form is left to it.
      out.print(scope.getCurrentUrlGenerator().rapidSelector(rs));
    }
  }
}
