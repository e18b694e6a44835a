/*
 * Prints the start page URL that the scope's current URL generator builds for the scope's current
 * user, and writes nothing else to the output.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generate the URL to start page.
 */
public class UrlUrlgenStartPage extends Tag
{
    public UrlUrlgenStartPage(Configuration config) {
        super(config);
    }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    out.print(scope.getCurrentUrlGenerator().startpage(
        scope.getCurrentUser()));
  }
}
