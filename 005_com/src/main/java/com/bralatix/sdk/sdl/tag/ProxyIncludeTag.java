/*
 * Resolves a dynamic include target for a template function named by the "function" attribute. The
 * current search result's rendering template spec is used first. Without a result, the function is
 * appended to the current proxy type's template root. A blank name, or having neither a result nor
 * a proxy, gives null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.DynamicIncludeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.search.shared.tag.SearchEngineResultDocuments;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides support for a function in an SEW template plugin included by a proxy.
 * 
 */
public final class ProxyIncludeTag
    extends DynamicIncludeTag
{
    private static final String ATTR_FUNCTION = "function";

    @Override
    protected final boolean isStaticInclude()
    {
        return false;
    }

    @Override
    protected final String getTarget(Scope scope)
    {
        String functionName = getAttributeValue(ATTR_FUNCTION, scope, null);
        if (StringUtils.isBlank(functionName))
        {
            return null;
        }
        // A current search result takes precedence over the current proxy.
        SearchResult<?> result =
            SearchEngineResultDocuments.getCurrentSearchResult(scope);
        if (result != null)
        {
            return result.getRenderingSdlTemplateSpec(functionName);
        }
        else
        {
            Proxy proxy = ProxyTag.getCurrentProxy(scope);
            if (proxy != null)
            {
                // For a template root spec R and function "summary" the target is "R#summary".
                return proxy.getType().getTemplateRootSpec() + "#"
                    + functionName;
            }
        }
        return null;
    }
}
