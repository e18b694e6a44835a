package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.IncludeManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Includes a static image into the frontend.
 * 
 * @see HTMLImage
 */
public class HTMLStaticImage extends HTMLImage {

    public HTMLStaticImage(Configuration config) {
        super(config);
    }

    
    public static final String ATTR_URL = "url";
    public static final String ATTR_RETRIEVE_EXTERNAL = "retrieveExternal";
    
    @Override
    protected final IncludeManager.ImageParameters getParameters(Scope scope) {
        // The predicate re-reads retrieveExternal each time the icon supplier runs.
        return getStaticParametersFromAttributes(scope, getUrl(scope), (url) -> {
            return shouldRetrieveExternal(scope, url);
        });
    }

    protected String getUrl(Scope scope) {
        return getAttributeValue(ATTR_URL, scope);
    }
    
    /**
     * Returns true iff it is allowed to look up external resources by URL. By default, only accepts a TRUE attribute
     * but extending classes can decide on their own from the given URL.
     * @param scope the scope to use
     * @param url the external URL to use
     * @return true iff it is OK to permit a look-up to an external URL via the Journal
     */
    protected boolean shouldRetrieveExternal(Scope scope, String url) {
        // Anything but a true value, including absence, denies external lookup.
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_RETRIEVE_EXTERNAL, scope), false);
    }
    
    @Override
    protected boolean shouldOmitFromHtmlAttributes(Scope scope, String attrName) {
        // Excludes only the tag's own url and retrieveExternal attributes; the base exclusions
        // still apply.
        if (StringUtils.equalsAnyIgnoreCase(attrName, ATTR_URL, ATTR_RETRIEVE_EXTERNAL)) {
            return true; // omit these two
        }
        return false;
    }

}
