/*
 * Builds a region token for the proxy in scope, keyed by the proxy id behind a fixed prefix. It
 * carries the single attribute and the proxy's own token attributes. It yields null when no proxy
 * is in scope or the license check fails.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.gwt.tag.GwtRegionTokenEncodingTag;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.gwt.GwtRegionToken;
import com.bralatix.sdk.gwt.SimpleGwtRegionToken;
import com.bralatix.sdk.sdl.Scope;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ProxyFeedRegionToken
                      extends GwtRegionTokenEncodingTag {
  private static final String ATTR_SINGLE = "single";

  private static final String PROXY_KEY_PREFIX = "proxy:";


  /**
   * Public so other code can build the same key. For proxy id 42 it returns proxy:42.
   */
  public static final String
      getDefaultProxyKey(final String proxyId) {
    return PROXY_KEY_PREFIX + proxyId;
  }

  @Override
  protected final GwtRegionToken getToken(final Scope scope) {

    final Proxy proxy = scope.getCurrent(Proxy.class);
    if (proxy == null) {
      logMissingObjectWarning(scope, Proxy.class);
      return null;
    }

    // the feed is only available when the component is licensed
    if (!scope.getContext().getServer().getLicenseRules().componentLicensed("sew")) {
      return null;
    }

    // Insertion order puts single first. Because putAll runs afterwards, a proxy attribute named
    // single replaces the tag's value.
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    attrs.put(ATTR_SINGLE, getAttributeValue(ATTR_SINGLE,
                                             scope,
                                             "false"));
    attrs.putAll(proxy.getRegionTokenAttributes());

    return new SimpleGwtRegionToken('i',
                                    getDefaultProxyKey(proxy.getId()),
                                    attrs);
  }
}
