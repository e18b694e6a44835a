/*
 * Transforms a URL string by removing its start and end date parameters. Blank input yields an
 * empty string without any parsing.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

import org.apache.commons.lang3.StringUtils;

public final class UrlNoSlice extends SimpleTransformingTag {

    public UrlNoSlice(Configuration config) {
        super(config);
    }


    @Override
    protected final String applyTransformation(Scope scope, String input) {
        if (StringUtils.isBlank(input)) {
            return "";
        }

        // The URL parsed from the input is the one edited, so the removals show up only in the
        // returned text.
        TractionUrl url = scope.getContext().getSdkFactory().parseUrl(input);
        url.removeSdate();
        url.removeEdate();
        return url.toString();
    }
}
