/*
 * Includes a template chosen at render time for a named function. The spec comes from the current
 * search result's rendering template when one exists. Otherwise it is the current proxy type's
 * template root with the function name as a fragment. A blank function or a missing proxy yields
 * null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DynamicIncludeTag;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.search.shared.tag.SearchEngineResultDocuments;

import org.apache.commons.lang3.StringUtils;

public final class ProxyIncludeTag extends DynamicIncludeTag {

   private static final String ATTR_FUNCTION = "function";
   
   public ProxyIncludeTag(Configuration config) {
      super(config);
   }
   
   /**
    * The provider reports the target as not static and computes it per scope by calling back into
    * this tag, which owns the attribute lookup.
    */
   private final IncludeTargetProvider includeTargetProvider = new IncludeTargetProvider() {
      
      @Override
      public final boolean isStatic() {
         return false;
      }

      @Override
      public final String getTargetTemplateSpecification(Scope scope) {
         return getProxyTargetIncludeSpec(scope);
      }
   };

   @Override
   protected final IncludeTargetProvider getIncludeTargetProvider() {
      return includeTargetProvider;
   }
   
   private final String getProxyTargetIncludeSpec(Scope scope) {
      
      //Get the function name
      String functionName = getAttributeValue(ATTR_FUNCTION, scope);
      
      if(StringUtils.isBlank(functionName)) {
         logWarning(scope, new ConfigurationException("No function."), "The function was missing or empty");
         return null;
      }

      //There is a current search result so use its rendering template for the function
      SearchResult<?> result = SearchEngineResultDocuments.getCurrentSearchResult(scope);
      // A search result takes priority over any proxy in scope, so inside result loops the proxy
      // is not consulted.
      if(result != null) {
         return result.getRenderingSdlTemplateSpec(functionName);
      }
      
      Proxy proxy = scope.getCurrent(Proxy.class);
      if(proxy == null) {
         logMissingObjectWarning(scope, Proxy.class);
         
         return null;
      }
      
      //Use the function within the template root of the proxy's type
      return proxy.getType().getTemplateRootSpec() + '#' + functionName;
   }
}
