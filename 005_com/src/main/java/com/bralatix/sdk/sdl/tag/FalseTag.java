package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

/**
 * True / false branch testing tag that always returns false.
 *
 */
public class FalseTag extends BooleanTag {
    public FalseTag(Configuration config) {
        super(config);
    }


  @Override
  public boolean isTrue(Scope scope) throws IOException {
    // The result is constant, so a branch guarded by this tag never runs its true side.
    return false;
  }

}
