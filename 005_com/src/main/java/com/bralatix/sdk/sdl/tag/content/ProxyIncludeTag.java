/*
 * Resolves a dynamic include target that names an SDL template function. A current search result
 * supplies its own rendering spec for the function. Otherwise the target is the proxy type's
 * template root spec joined to the function name by '#'. A blank function or a missing proxy logs
 * a warning and yields null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DynamicIncludeTag;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.search.shared.tag.SearchEngineResultDocuments;

import org.apache.commons.lang3.StringUtils;

public final class ProxyIncludeTag
                    extends DynamicIncludeTag {
  private static final String ATTR_FUNCTION = "function";

  @Override
  protected final boolean isStaticInclude() {
    return false;
  }

  @Override
  protected final String getTarget(final Scope scope) {

    // get the function to use
    final String functionName = getAttributeValue(ATTR_FUNCTION, scope);
    if (StringUtils.isBlank(functionName)) {
      logWarning(scope, new ConfigurationException("No function."),
                 "The function was missing or empty");
      return null;
    }

    // we may have a more specific SearchResult
    final SearchResult< ? > result =
        SearchEngineResultDocuments.getCurrentSearchResult(scope);
    // The search result is checked first, so a proxy in scope is ignored whenever a result exists.
    if (result != null) {

      // if there is one, then let's ask it for the return
      return result.getRenderingSdlTemplateSpec(functionName);
    }

    // if not, let's do the standard approach
    final Proxy proxy = scope.getCurrent(Proxy.class);
    if (proxy == null) {
      logMissingObjectWarning(scope, Proxy.class);
      return null;
    }
    // For a template root spec of root and a function of row, the target is root#row.
    return new StringBuilder().append(proxy.getType().getTemplateRootSpec())
                              .append('#')
                              .append(functionName)
                              .toString();

  }
}
