/*
 * Boolean tag that is true only when the current request's HTTP method is POST.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public class RequestPost extends BooleanTag {
    public RequestPost(Configuration config) {
        super(config);
    }


  @Override
  public boolean isTrue(Scope scope) throws IOException {
    // Matching ignores case, and a null method gives false instead of throwing.
    return "post".equalsIgnoreCase(scope.getContext().getRequest().getMethod());
  }
}
