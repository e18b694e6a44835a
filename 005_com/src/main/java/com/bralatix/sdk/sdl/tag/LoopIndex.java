/*
 * Prints the index held by the scope's loop state, so it reflects whichever loop owns that state.
 * The number is printed as it is, without adjustment.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the index of the current loop iteration.
 */
public class LoopIndex extends Tag {

  public LoopIndex(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    out.print(scope.getLoopState().getIndex());
  }
}
