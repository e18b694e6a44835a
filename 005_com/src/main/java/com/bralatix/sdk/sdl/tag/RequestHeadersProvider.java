package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Provides access to the SDL HTTP request headers.
 * <p>This tag implements {@link ConfigProvider2}.
 * <p>For more information see {@link Request#getRequestHeadersAsGetProperty()}.
 */
public final class RequestHeadersProvider implements ConfigProvider2
{
  public static final GetProperty2 getRequestGetProperty2(Scope scope) {
    return scope.getContext().getRequest().getRequestHeadersAsGetProperty();
  }

  @Override
  public final GetProperty getConfig(Tag tag, Scope scope) {
    return getConfig2(tag, scope);
  }

  @Override
  public final GetProperty2 getConfig2(Tag tag, Scope scope) {
    return getRequestGetProperty2(scope);
  }
}
