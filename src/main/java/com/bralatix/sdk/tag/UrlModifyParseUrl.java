package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.Iterator;

/**
 * Modifies the current URL based on the parameters of a URL given by the
 * "url" attribute.
 *
 * The parameters of the given URL are set on a copy of the current URL,
 * overriding parameters of the same names.
 *
 * If the authoritative attribute is true, then the given URL is taken as-is.
 */
public final class UrlModifyParseUrl extends UrlModify {

    // --------------------
    // external attributes
    // --------------------

    /**
     * The URL to derive parameters from.
     */
    private static final String ATTR_URL =
        "url";

    /**
     * The boolean value indicating if the URL should be completely
     * authoritative. Defaults to false.
     *
     * If true, the URL is taken exactly as-is and there won't be
     * any parameter-superimposition performed.
     *
     * If it is false, the URL's parameters are set on a copy of the current
     * URL. The URL's values control.
     */
    private static final String ATTR_AUTHORITATIVE =
        "authoritative";


    // --------------------
    // public initializers
    // --------------------

    /**
     * Constructor.
     *
     * @param config the configuration
     */
    public UrlModifyParseUrl(
            Configuration      config) {
        super(config);
    }

    // ------------------
    // overriding method
    // ------------------


    /**
     * Get the modified URL. Unless the URL is authoritative, the parameters
     * of the given URL are set on a copy of the current URL, overwriting
     * parameters of the same names.
     *
     * @param scope A scope.
     *
     * @return The given URL, or the current URL with its values superimposed.
     */
    @Override
    protected CTractionUrl getModifiedUrl(Scope scope) {

        // Grab the url attribute.
        String urlSpec = getAttributeValue( ATTR_URL, scope );

        // Make a fresh URL out of the URL spec.
        TractionUrl newUrl =
            scope.getContext().getSdkFactory().parseUrl( urlSpec );

        // Treat the given URL as authoritative & controlling.
        boolean authoritative = NativeTypeConversion.stringToBoolean(
            getAttributeValue( ATTR_AUTHORITATIVE, scope, null ),
            false );

        if (authoritative) {
            return newUrl;
        }

        // Grab current URL (parent) and add in the new values.
        TractionUrl currentUrl = getCurrentUrl(scope).copy();

        for (Iterator<String> iter = newUrl.getParameterNames();
                iter.hasNext();) {
            String name = iter.next();
            currentUrl.setParameter( name, newUrl.getParameter( name ) );
        }

        return currentUrl;
    }

}
