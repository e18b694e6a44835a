/*
 * Prints a URL's parameters as hidden form fields. The type attribute picks the base URL: the
 * secure browser hidden field alone, a search copy, the current URL generator's URL, a copy
 * keeping every request parameter, or the context URL unchanged. The stick and omit attributes
 * then adjust the parameters, and secure selects the secure rendering.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class UrlHiddens extends Tag {

    public static final String ATTR_TYPE    = "type";
    public static final String ATTR_STICK   = "stick";
    public static final String ATTR_OMIT    = "omit";
    public static final String ATTR_SECURE  = "secure";

    public static final String TYPE_NORMAL    = "normal";
    public static final String TYPE_SEARCH    = "search";
    public static final String TYPE_CURRENT   = "current";
    public static final String TYPE_BROWSERID = "browserid";
    public static final String TYPE_REQUEST = "request";

    
    public UrlHiddens(Configuration      config) {
        super(config);
    }


    public void eval(Scope scope, PrintWriter out) throws IOException {
        CTractionUrl url = scope.getContext().getUrl();
        String type = getAttributeValue(ATTR_TYPE, scope, null);

        // The browserid type returns at once, so stick, omit and secure have no effect on it.
        if (TYPE_BROWSERID.equals(type)){
            out.print(url.getSecureHidden());
            return;
        }

        // copy stays null for the normal and current types, so the stick step below creates a copy
        // before changing any parameters.
        TractionUrl copy = null;
        
        if(TYPE_SEARCH.equals(type)) {
            copy = url.copy();
            copy.keepParameter("normalsdate");
            copy.keepParameter("normaledate");
            copy.keepParameter("normalproj");
            url = copy;
        } else if(TYPE_CURRENT.equals(type)) {
            TractionUrlGenerator urlgen =
                scope.getCurrentUrlGenerator();
            url = urlgen.getUrl(scope.getContext()).copy();
        } else if(TYPE_REQUEST.equals(type)) {
            copy = url.copy();
            RequestData request = 
                scope.getContext().getRequest().getRequestData();
            
            for(String key :request.getPropertyNames() ) {
                copy.keepParameter(key);
            }
            url = copy;
        }
        
        // Check to see if we should stick anything
        String stickstr = getAttributeValue(ATTR_STICK, scope, null);
        if(stickstr != null) {
            if(copy == null) {
                copy = url.copy();
            }
            // Check the parameters
            ArrayList<String> stick = new ArrayList<String>();
            NativeTypeConversion.stringToList( stickstr, stick );
            int sz = stick.size();
            // If the stick list parses to no names, url stays as chosen above.
            if (sz != 0){
                for(String s : stick) {
                    copy.stickParameter(s);
                }
                url = copy;
            }

        }

        // Any params to omit?
        ArrayList<String> omitList = new ArrayList<String>();
        // The parsed omit names are passed to whichever form renderer is used below.
        NativeTypeConversion.stringToList(
                getAttributeValue(ATTR_OMIT,scope,null),
                omitList );

        // Write the hidden tags
        if(NativeTypeConversion.stringToBoolean(
                    getAttributeValue(ATTR_SECURE,scope,null),
                    false)) {
            // When the secure attribute is absent, it defaults to false and the plain toForm
            // output is used.
            out.print(url.toFormSecure(omitList));
        } else {
            out.print(url.toForm(omitList));
        }
    }

}
