package com.bralatix.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.StandardFormParser;
import com.bralatix.sdk.http.TractionRequest;

/**
 * reads the request data from a search form.
 */
@Deprecated
public class ModernSearchFormParser extends StandardFormParser
{
	public static final String FORM_NAME = "modernsearchform";
    public static final String STICKY_BY_DEFAULT = "chunksize,offset,normalsdate,normaledate,normalproj";
	
	public ModernSearchFormParser(Configuration config, TractionRequest req) {
		super(config, req);
	}
	
	
	@Override
	public String getProject() 
	{
		// Same header-first lookup as ModernHeaderParser, falling back to the superclass when the
		// header gives nothing.
		String ret = ModernHeaderParser.getProjectFromHeader(getRequestData());
		if(ret == null) {
			ret = super.getProject();
		}
		return ret;
	}
    
	
	/** always the search view */
	@Override
	public String getViewType() 
	{
		return "search";
	}

    
    /**
     * returns the searchfor field unchanged if, once trimmed, it starts with '/'; otherwise null.
     */
    @Override
    public String getRapidSelectorExpr()
    {
        String ret = null;
        String searchfor = getRequestParameterValue("searchfor");
        if(searchfor != null) {
            String search = searchfor.trim();
            // Leading spaces are ignored for the test but kept in the result, so '  /x' is
            // returned as '  /x'. Blank input gives null.
            if(!search.isEmpty() && search.charAt(0) == '/') {
                ret = searchfor;   
            }
        }
        return ret;
    }


}
