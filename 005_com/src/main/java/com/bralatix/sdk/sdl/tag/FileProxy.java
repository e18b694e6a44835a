package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.query.tag.ProxyTag;

/**
 * Set the proxy config from the current file -- this should be nested in UserProxy so we have everything we need.
 */
public final class FileProxy extends ProxyTag {
    public FileProxy(Configuration config) {
        super(config);
    }


  @Override
  protected final Proxy getProxy(Scope scope) {
    File file = scope.getCurrentFile();
    // TODO: error
    if (file == null) {
      return null;
    }
    // A null proxy is returned when there is no current file.
    return file.getProxy(scope.getContext());
  }

}
