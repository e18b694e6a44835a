package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

/**
 * Perform minimal entity-encoding of HTML.
 * 
 * @sdl.input any HTML
 * @sdl.result that HTML, minimally entity-encoded
 */
@Beta
public final class HTMLEncode extends FilterTag {
    public HTMLEncode(Configuration config) {
        super(config);
    }


    /**
     * Only minimal entity encoding is applied, so the output is meant for HTML text and not for
     * every attribute or script context.
     */
    @Override
    public final String applyFilter(Scope scope, String output) {
        return FormUtil.getMinimallyEntityEncodedForHtml(output);
    }

}
