package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.RequestData;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Renders type hidden form fields based on the current url.
 * Should almost always be used in a form as...
 * <pre>
 * &lt;form method="post" action="&lt;c:urlgen get="true" secure="true"/&gt;"&gt;
 * &lt;hiddens omit="h_login_name,h_login_pass"/&gt;
 * </pre>
 * <h3>Configuration</h3>
 * <ul>
 * <li><code>type</code> (optional, string) - Indicates where the url comes from, can be one of the values below</li>
 * <li><code>stick</code> (optional, list) - Indicates a list of url parameter names to stick in the final url generated</li>
 * <li><code>omit</code> (optional, list) - Indicates a list of url parameter names to omit from the hiddens</li>
 * <li><code>secure</code> (optional, boolean) - Indicates whether or not a secured url is being generated</li>
 * </ul>
 * <h3>Type Values</h3>
 * <ul>
 * <li><code>normal</code> (default) - Uses the context url</li>
 * <li><code>search</code> - Only normal date periods are kept in the url</li>
 * <li><code>current</code> - Uses the current urlgenerator whereas normal uses the context url</li>
 * <li><code>browserid</code> - Only renders the secure hidden field of the context url</li>
 * <li><code>request</code> - Only the request data parameters are kept in the url</li>
 * </ul>
 *
 */
public class UrlHiddens extends Tag {

    /**
     * The form type configuration attribute, allows specification of form type.
     */
    public static final String ATTR_TYPE = "type";

    /**
     * The list of parameters to stick in the url.
     */
	public static final String ATTR_STICK = "stick";

    /**
     * The list of parameters to leave out of the rendered hiddens.
     */
	public static final String ATTR_OMIT = "omit";

    /**
     * Indicates whether or not a secured url is being generated.
     */
	public static final String ATTR_SECURE = "secure";

    // Default type, the context url is used.
    public static final String TYPE_NORMAL = "normal";
    // Only the normal date period parameters are kept.
    public static final String TYPE_SEARCH = "search";

    // Uses the url of the current url generator instead of the context url.
    public static final String TYPE_CURRENT = "current";

    /**
     * <code>type=browserid</code> - Only renders the secure hidden field of
     * the context url.
     */
    public static final String TYPE_BROWSERID = "browserid";

    /**
     * <code>type=request</code> - Only the request data parameters are kept
     * from the url.
     */
    public static final String TYPE_REQUEST = "request";

    /**
     * Renders hiddens based on the current page url after omitting any designated hiddens.
     * A secured form is rendered when the secure attribute is true.
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
    	
    	CTractionUrl url = scope.getContext().getUrl();
    	String type = getAttributeValue(ATTR_TYPE, scope, null);
    	
    	// browser id only: render the secure hidden field
    	
    	if (TYPE_BROWSERID.equals(type)) {
            out.print(url.getSecureHidden());
            return;
    	}

        // copy for sanity
        TractionUrl copy = null;

        // search normal date periods to allow a search again in normal mode
    	if (TYPE_SEARCH.equals(type)) {
            copy = url.copy();
            copy.keepParameter("normalsdate");
            copy.keepParameter("normaledate");
            copy.keepParameter("normalproj");
            url = copy;
        }
    	else if (TYPE_CURRENT.equals(type)) {
            // current page url
            url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
        }

        else if (TYPE_REQUEST.equals(type)) {
            copy = url.copy();
            RequestData request = scope.getContext().getRequest().getRequestData();
            for (String name : request.getPropertyNames()) {
                copy.keepParameter(name);
            }
            url = copy;
        }

     	// stick the listed parameters into the url if defined
    	
        String stickstr = getAttributeValue(ATTR_STICK, scope, null);
        if (stickstr != null) {
            
            // copy url if we have not yet done so
            if (copy == null) {
                copy = url.copy();
            }
            
            // create a list with the string
            List<String> stick = new ArrayList<String>();
            NativeTypeConversion.stringToList(stickstr,stick);
            
            // add all param names in the list
            int sz = stick.size();
            if (sz != 0) {
                for (int i = 0; i < sz; ++i) {
                    copy.stickParameter(stick.get(i));
                }
                url = copy;
            }
            
        }
        
    	// omit any necessary url parameters, also secure mode?
    	
        List<String> omitList = new ArrayList<String>();
        String omitString = getAttributeValue(ATTR_OMIT, scope, null);
        NativeTypeConversion.stringToList(omitString, omitList);
        
        final String secureString = getAttributeValue(ATTR_SECURE, scope, null);
        final boolean secure = NativeTypeConversion.stringToBoolean(secureString, false);
    	if (secure) {
    		out.print(url.toFormSecure(omitList));
    	}
    	else {
    		out.print(url.toForm(omitList));
    	}
    	
    }

}
