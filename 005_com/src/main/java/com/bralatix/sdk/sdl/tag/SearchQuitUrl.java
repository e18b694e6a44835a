package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This tag generates the URL which terminates a search.  
 * This goes directly to the current context's URL, which will
 * need to exist (e.g. there should be an <Url> tag before it). 
 * 
 */
public class SearchQuitUrl extends Tag
{

  public SearchQuitUrl(Configuration config)
  {
    super(config);
  }

  /**
   * Works on a copy so that removing the search state never changes the context's own URL, which
   * later tags may still read.
   */
  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    //baseline
    TractionUrl nosearch = scope.getContext().getUrl().copy();
    //universal stuff to remove
    nosearch.removeFind();
    EntryUrl.resumeNormalSliceAndProj(nosearch);
    // The context must already have a URL; with none, getUrl() returns nothing to copy and this
    // call fails.
    out.print(nosearch.getUrlGenerator().quitSearch());
  }
}
//EOF
