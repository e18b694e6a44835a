package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Scope;

/**
 * Modifies URL but adds "h_referer".
 */
public final class UrlModifyKeepCancel extends UrlModify {

    // --------------------
    // public initializers
    // --------------------

    /**
     * Constructor.
     *
     * @param config the configuration
     */
    public UrlModifyKeepCancel(
            Configuration      config) {
        super(config);
    }

    // -------------------
    // overriding methods
    // -------------------

    protected final CTractionUrl getModifiedUrl(Scope scope) {
        //
        // We'll work with a copied version of the modified URL.
        //
        TractionUrl currentUrlCopy = super.getModifiedUrl(scope).copy();
        currentUrlCopy.setParameter("h_referer",
            currentUrlCopy.getUrlGenerator().cancel(
                scope.getContext()));
        currentUrlCopy.stickParameter("h_referer");
        return (currentUrlCopy);
    }
}
