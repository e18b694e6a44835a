package com.bralatix.sdk.tag;

import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders the given URL with its start and end date parameters removed.
 *
 */
public final class UrlNoSlice extends SimpleTransformingTag {

    @Override
    protected final String applyTransformation(final Scope scope, final String urlSpec) {

        // make sure a url spec is specified
        if (StringUtils.isBlank(urlSpec)) {
            return "";
        }
        
        // parse, no slice, render new url
        TractionUrl url = scope.getContext().getSdkFactory().parseUrl(urlSpec, scope.getContext());
        url.removeSdate();
        url.removeEdate();
        return url.toString();
      
    }

}
