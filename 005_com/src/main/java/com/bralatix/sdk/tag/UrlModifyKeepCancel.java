package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Scope;

/**
 * Modifies the current URL so that it carries the current cancel URL as a
 * sticky referer parameter.
 *
 */
public final class UrlModifyKeepCancel extends UrlModify {

    /* (non-Javadoc)
     * @see com.bralatix.sdk.tag.UrlModify#getModifiedUrl(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected final CTractionUrl getModifiedUrl(final Scope scope) {

        // get url copy to modify
    	final TractionUrl currentUrlCopy = super.getModifiedUrl(scope).copy();
          
        // set the referer parameter to the cancel url and stick it so it is
        // carried on to the following urls.
    	currentUrlCopy.setParameter("h_referer", currentUrlCopy.getUrlGenerator().cancel(scope.getContext()));
        currentUrlCopy.stickParameter("h_referer");
          
        // generate url
        return currentUrlCopy;
        
    }

}
