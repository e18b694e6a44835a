package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class UrlParamRawValue extends Tag {

    // -------------------
    // external attributes
    // -------------------

    /**
     * The name of the URL parameter to get and print out.
     * return nothing if the parameter not found.
     */
    public static final String ATTR_NAME      = "name";

    /**
     * The value printed if no parameter name is given.
     */
    public static final String ATTR_DEFAULT = "default";


    // --------------------
    // public initializers
    // --------------------

    /**
     * Constructor.
     *
     * @param config the configuration
     */
    public UrlParamRawValue(
            Configuration      config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
         String name = getAttributeValue(ATTR_NAME, scope);
         String value = null;
         if(name == null){
             value = getAttributeValue(ATTR_DEFAULT, scope);
         } else {
             value = StringEscapeUtils.escapeHtml4(
                 scope.getContext().getUrl().getRawParameter(name));
         }
         if (StringUtils.isNotEmpty(value)) {
             out.print(value);
         }
    }
}
