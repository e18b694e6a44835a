package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public class RequestPost extends BooleanTag {

  @Override
  public boolean isTrue(Scope scope) throws IOException {
    return "post".equalsIgnoreCase(scope.getContext().getRequest().getMethod());
  }
}
