package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * writes the fqedate found in the url, as long as it is not null
 * 
 *
 */
public class FQEdate extends Tag {
    public FQEdate(Configuration config) {
        super(config);
    }


  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    // Nothing is written when the URL carries no fqedate.
    write_if_not_null(out, scope.getContext().getUrl().getFqedate());
  }
}
