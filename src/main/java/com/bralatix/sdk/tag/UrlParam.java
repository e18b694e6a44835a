package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *  prints out the parameter as string.
 */
public class UrlParam extends Tag {

    // -------------------
    // external attributes
    // -------------------

    /**
     * The name of the URL parameter to get and print out.
     */
    public static final String ATTR_NAME      = "name";

    /**
     * The default value if the parameter not found.
     */
    public static final String ATTR_DEFAULT = "default";


    /**
     * Whether a blank parameter value is printed; if false, the default is
     * printed instead. Defaults to true.
     */
    public static final String ATTR_WHITESPACE = "whitespace";


    // --------------------
    // public initializers
    // --------------------

    /**
     * Constructor.
     *
     * @param config the configuration
     */
    public UrlParam(
            Configuration      config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
         String name = getAttributeValue(ATTR_NAME, scope, null);
         String value = null;
         if(name != null){
            value = scope.getContext().getUrl().getParameter(name);
         }

         if (value == null || isUnwantedWhitespace(scope, value)) {
            value = getAttributeValue( ATTR_DEFAULT, scope, "" );
         } else {
            value = StringEscapeUtils.escapeHtml4(value);
         }

         out.print(value);
    }

    
    private boolean isUnwantedWhitespace(final Scope scope, final String value){
        final boolean whitespace = NativeTypeConversion.string2boolean(
            getAttributeValue(ATTR_WHITESPACE, scope), true);
        return StringUtils.isBlank(value) && !whitespace;
    }
}
