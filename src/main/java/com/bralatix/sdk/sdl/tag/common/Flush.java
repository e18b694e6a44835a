package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/** forces the output, debug and System.err streams to flush */
public class Flush extends Tag {

  public Flush(Configuration c) {
    super(c);
  }
  
  @Override
  public void eval(Scope scope, PrintWriter out)
      throws IOException {
    
    // Flush the output stream
    out.flush();
    
    // Flush the debug log and error writers.
    Debug.log.flush();
    // The debug writers are flushed before System.err so tag output and log lines appear before
    // any buffered stderr text.
    Debug.err.flush();
    
    // Let's flush stderr
    System.err.flush();
    
  }

}
