package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.File;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;

/**
 * Set the proxy config from the current file -- this should be nested in UserProxy so we have everything we need.
 */
public final class FileProxy extends ProxyTag {

  @Override
  protected final Proxy getProxy(Scope scope) {
    File file = FileTag.getCurrentFile(scope);
    // TODO: error
    if (file == null) {
      return null;
    }
    // A null proxy is returned when there is no current file.
    return file.getProxy(scope.getContext());
  }

}
