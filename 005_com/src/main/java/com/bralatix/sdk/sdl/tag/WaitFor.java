package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Blocks in await until it returns; prints nothing.
 */
public abstract class WaitFor extends Tag {
    protected WaitFor(Configuration config) {
        super(config);
    }


  /**
   * Prints nothing and does not evaluate any children. It only blocks until await returns.
   */
  public final void eval(Scope scope, PrintWriter out) throws IOException {
      await(scope);
  }


  /**
   * Returns when evaluation may continue.
   */
  protected abstract void await(Scope scope);
}
