/*
 * Builds the region token for a proxy's feed from the current proxy. The token is keyed by the
 * proxy's ID and carries the single attribute plus the proxy's own attributes. It returns null
 * when no proxy is current or when the named component is not licensed.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.gwt.tag.GwtRegionTokenEncodingTag;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.gwt.GwtRegionToken;
import com.bralatix.sdk.gwt.SimpleGwtRegionToken;
import com.bralatix.sdk.sdl.Scope;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ProxyFeedRegionToken extends GwtRegionTokenEncodingTag {
   
   private static final String ATTR_SINGLE = "single";
   private static final String PROXY_KEY_PREFIX = "proxy:";
   
   /**
    * This is public so other code can build the same key; for a proxy ID x, the key is proxy:x.
    */
   public static final String getDefaultProxyKey(String proxyId) {
      return PROXY_KEY_PREFIX + proxyId;
   }

   public ProxyFeedRegionToken(Configuration config) {
      super(config);
   }
   
   @Override
   protected final GwtRegionToken getToken(Scope scope) {
      Proxy proxy = scope.getCurrent(Proxy.class);
      if(proxy == null) {
         logMissingObjectWarning(scope, Proxy.class);
         return null;
      }

      if(!scope.getContext().getServer().getLicenseRules().componentLicensed("sew")) {
         return null;
      }
      
      // Insertion order puts single first. A proxy attribute also named single overwrites the
      // tag's value, because putAll runs after it.
      Map<String, String> attrs = new LinkedHashMap<>();
      attrs.put(ATTR_SINGLE, getAttributeValue(ATTR_SINGLE, scope, "false"));
      attrs.putAll(proxy.getRegionTokenAttributes());

      return new SimpleGwtRegionToken('i', getDefaultProxyKey(proxy.getId()), attrs);
   }
}
