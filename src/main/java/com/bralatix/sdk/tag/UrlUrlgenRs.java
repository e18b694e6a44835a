package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Generate a rapid selector URL with the current url generator. Nothing is
 * printed if the "rs" attribute is missing.
 * 
 * @attr rs the name of the type of rapid selector
 * @attr embedding boolean Indicates if the url generated should be the one for
 *       embedding
 */
public class UrlUrlgenRs extends Tag {

    public static final String ATTR_RS = "rs";
    public static final String ATTR_EMBEDDING = "embedding";

    public UrlUrlgenRs(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        String rs = getAttributeValue(ATTR_RS, scope, null);
        // Nothing is printed when rs is missing.
        if (rs != null) {
            String url;
            if (isForEmbedding(scope)) {
                url = scope.getCurrentUrlGenerator().rapidSelectorEmbedded(rs);
            } else {
                url = scope.getCurrentUrlGenerator().rapidSelector(rs);
            }
            out.print(url);
        }

    }

    protected boolean isForEmbedding(Scope scope) {
        // A missing or unconvertible embedding value counts as false.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_EMBEDDING, scope), false)) {
            return true;
        }
        return false;
    }

}
