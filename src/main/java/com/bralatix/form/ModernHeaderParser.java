package com.bralatix.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.form.StandardFormParser;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.http.TractionRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * the ModernHeaderParser class parses the results of a submission to the headers of classic news
 * or the search page.
 */
@Deprecated
public class ModernHeaderParser extends StandardFormParser {
	
	public static final String FORM_NAME = "modernheader";
	/**
	 * view type used when the 'new entry' header choice is selected.
	 */
	public static final String VIEWTYPE_NEWENTRY = "hnewentry";
	/**
	 * view type determined once in the constructor.
	 */
	private String viewtype = null;
	/**
	 * true if the request was submitted with the 'Show View' trigger.
	 */
	private boolean showViewArrow = false;
	private String searchfor = null;
	
	public ModernHeaderParser(Configuration config, TractionRequest req) {
		super(config, req);
        // The trigger is read once here. It decides whether searchfor is read and which branch
        // parseViewType and getVolume take.
        if("Show View".equals(getRequestData().findTrigger())) {
            showViewArrow = true;
        }
        if(!showViewArrow) {
            // A search string counts only when the view arrow was not used. Otherwise searchfor
            // stays null, and the rapid selector and sticky params come from the superclass.
            searchfor = getRequestParameterValue("searchfor");
        }
		// This must run after showViewArrow is set, since parseViewType branches on it.
		viewtype = parseViewType();
	}

	/**
	 * creates a DateRange which is at least close to what the user had in mind when he submitted this call.
	 */
	public DateRange parseFocusRange() {
		String sdate = getRequestParameterValue("sdate");
		String slice = getRequestParameterValue("hslice");
		DateRange ret = new ModernDateRange(sdate, slice);
		// A unit of 0 means the slice gave no range, so ModernDateRange has no dates to offer.
		if(ret.getRangeUnit() == 0) {
			// slice was either null or not a recognized slice name: fall back to an explicit range
			String edate = getRequestParameterValue("edate");
			// A blank end date falls back to the default one.
			if(StringUtils.isBlank(edate)) edate = StandardDateRange.getDefaultEdate(); 
			ret = new StandardDateRange(sdate, edate);
		}
		return ret;
	}
	
	/**
	 * determines the view type from the given Traction request.
	 */
	public String parseViewType() {
		String ret;
		if(showViewArrow) {
			String htype = getRequestParameterValue("htype");
			// change display names to view_type names:
			if("newspage".equals(htype)) {
				ret = "np";
			} else if("front page".equals(htype)) {
				ret = "home";
			} else if("contents".equals(htype)) {
				ret = "contents";
			} else if("chronology".equals(htype)) {
				ret = "rchron";
			} else if("topic".equals(htype) || (htype != null && htype.startsWith(":"))) {
				// other possible values of htype are ':foo:' and ':foo: added' and ':foo: removed'
				if(htype.endsWith(" added")) {
					ret = "addcat";
				} else if(htype.endsWith(" removed")) {
					ret = "remcat";
				} else {
					ret = "cat";
				}
			} else if("updates".equals(htype)) {
				ret = "correct";
			} else if("new entry".equals(htype)) {
				ret = VIEWTYPE_NEWENTRY;
			} else if("multiple".equals(htype)) {
				ret = "multi";
			} else if("attachments".equals(htype)) {
				ret = "attach";
			} else {
				/* should there be a warning of some kind here? - by this point, it's resolved that the user made
				 * use of the little arrow thingies at the left side, but we got a viewtype that we don't recognize */
				ret = htype;
			}
		} else {
			ret = super.getViewType();
		}
		return ret;
	}

	/** 
	 * implements getVolume: determine volume setting by various paths (rather than querystring).
	 */
	@Override
	public char getVolume() {
		char vol;
		if(showViewArrow) {
			String vstr = getRequestParameterValue("hvolume");
			// case null covers a missing hvolume. A missing or unknown value gives '\0', which
			// means no volume.
			switch(vstr) {
			case "brief":
				vol = 'y';
				break;
			case "full":
				vol = 'n';
				break;
			case "comments":
				vol = 'c';
				break;
			case null, default:
				vol = '\0';
				break;
			}
		} else {
			vol = super.getVolume();
		}
		return vol;
	}

	public static final String getProjectFromHeader(RequestData reqdata)
	{
		String ret = reqdata.getValue("hproj");
		// These meta-project choices name no single project, so the real one is taken from proj.
		if("Multiple Projects".equals(ret) || "All Projects".equals(ret)) {
			ret = reqdata.getValue("proj");
		}
		return ret;
	}
	
	/**
	 * implements getProject: Displays consider themselves to be taking project from the header form,
	 * since the header form may have to special-case display-meta-projects.
	 */
	@Override
	public String getProject() 
	{
		String ret = getProjectFromHeader(getRequestData());
		// This is null only when the header fields give no project.
		if(ret == null) {
			ret = super.getProject();
		}
		return ret;
	}

	/** implements getViewType: returns the view type determined in the constructor. */
	@Override
	public String getViewType() {
		return viewtype;
	}

    @Override
    public int getRapidSelectorMode() {
        // Always mode 1, whatever the superclass would return.
        return 1;
    }
    
    @Override
    public String getRapidSelectorExpr() {
        return (searchfor != null ? searchfor : super.getRapidSelectorExpr());
    }
    
    @Override
    public String getStickyParams() {
        String sticky = super.getStickyParams();
        // hscope is added only when a search string was read; for example, 'a,b' becomes
        // 'a,b,hscope'.
        if(searchfor != null) {
            if(sticky != null) {
                sticky += ",hscope";
            } else {
                sticky = "hscope";
            }
        }
        return sticky;
    }


}
