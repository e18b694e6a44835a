package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Provides access to the SDL HTTP response headers.
 * <p>This tag implements both {@link ConfigProvider2} and {@link PropStoreProvider}.
 * <p>For more information see {@link Response#getHeadersAsPropStore()}
 */
public final class ResponseHeadersProvider implements ConfigProvider2, PropStoreProvider
{
  public static final PropStore2 getResponsePropStore2(Scope scope) {
    return scope.getContext().getResponse().getHeadersAsPropStore();
  }

  @Override
  public final GetProperty getConfig(Tag tag, Scope scope) {
    return getConfig2(tag, scope);
  }

  @Override
  public final GetProperty2 getConfig2(Tag tag, Scope scope) {
    return getResponsePropStore2(scope);
  }

  @Override
  public final PropStore getPropertyStore(Tag tag, Scope scope) throws AuthenticationException {
    return getResponsePropStore2(scope);
  }
}
