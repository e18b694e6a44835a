/*
 * Filters a URL string by fully qualifying it with the scope's current URL generator and returning
 * the result.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;

public final class UrlUrlgenFullyQualify extends FilterTag
{
    public UrlUrlgenFullyQualify(Configuration config)
    {
        super(config);
    }

    @Override
    public final String applyFilter(Scope scope, String url)
    {
        return scope.getCurrentUrlGenerator().fullyQualify(url);
    }
}
