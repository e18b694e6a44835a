package com.bralatix.sdk.form;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A FormParser that reads the standard request parameters of a Traction request.
 */
public class StandardFormParser extends FormParser {

    public static final String RS_UNRECOGNIZED_EXCEPTION = "not recognized";

    public static final String DEFAULT_PROJECT_COOKIE_NAME = "TractionProjectCookie";
    public static final String ACTION_BY_FIELD_NAME_PREFIX = "action__";

    /**
     * Splits an incoming "rsin" value of the form "expr [[error]]": group 1 is the text before the
     * last " [[" and group 2 the text inside the trailing brackets. Input without a trailing "]]"
     * does not match.
     */
    public static final Pattern RS_INCOMING_WITH_ERROR = 
        Pattern.compile("(.*) " + Pattern.quote("[[") + "(.*)" + Pattern.quote("]]"));
    
    /** Marks a cached absence of a rapid selector expression; its toString() yields null. */
    private final static Object NO_RS = new Object() {
        @Override
        public final String toString() {
            return null;
        }
    };
     
    protected static final List<FileData> getFileDatasForUploads(List<? extends TempFile> uploads) {
    	List<FileData> fileDatas = FileUtil.getFileDataFromFileInfo(uploads);
        if (Debug.formparser.enabled()) {
            for (FileData fileData : fileDatas) {
                Debug.formparser.println("Received upload ", fileData, ".");
            }
        }
        return fileDatas;
    }

    //--------------------------------------------------------------------------------------------------
    
    /** The focus parsed from the form, if any */
    protected DateRange focusRange = null;
    
    private Object cachedRs = null;
    private String rsin = null;
    private String rserror = null;
    
    public StandardFormParser(Configuration config, TractionRequest req) {
    	super(config, req);
    }
    
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Parse the current focus from the request and return it
     *
     * @return the parsed DateRange instance
     */    
    public DateRange parseFocusRange() {
        // Only the end date is trimmed to null; the start date is passed as given, so a blank
        // "sdate" stays blank rather than becoming null.
        return new StandardDateRange(getRequestParameterValue("sdate"), StringUtils.trimToNull(getRequestParameterValue("edate")));
    }
    
    @Override
    public boolean hasCustomFocusRange() {
        return StringUtils.isNotBlank(getRequestParameterValue("sdate")) ||
                StringUtils.isNotBlank(getRequestParameterValue("edate")); 
    }
    
    @Override
    public char getVolume() {
        String brief = getRequestParameterValue("brief");
        // An empty or missing "brief" yields '\0'; only the first character of a longer value is
        // used.
        return StringUtils.isNotEmpty(brief) ? brief.charAt(0) : '\0';
    }
    
    /**
     * Extract either the friendly project name or numeric project id from the HTTP request
     * 
     * @return the project name or project id extracted from the request, or "*" if none
     */
    @Override
    public String getProject() {
        String curProj = getProjectFromUrl();
        
        if (curProj == null) {
            curProj = "*";
        }
                
        return curProj;
    }
    
    /**
     * Returns the target user given by the URL parameter whose name is configured
     * in the "userurlparam" property.
     */
    @Override
    public String getTargetUser() {
        String userParamName =
            SimpleProperties.loadString(getContext().getViewAssembly().getConfiguration(), "userurlparam");
        return getTargetUserFromUrl(userParamName);
    }

    /**
     * Extract the categories (or folder names) from the request.
     *
     * @return the category list string specified in the request
     */
    @Override
    public String getLabels() {
        return getRequestParameterValue("cat");
    }

 	/**
	 * Returns the types of references to inspect, when constructing the context
	 * 
	 * @return the value of the "xtype" request parameter
	 */     
    @Override
    public String getReferenceTypes() {
    	return getRequestParameterValue("xtype");
    }

    /**
     * Returns the focus parsed from the request, parsing it on first use.
     * @return The focus date range
     */
    @Override
    public DateRange getFocusRange() {
        if(focusRange == null) {
            focusRange = parseFocusRange();
        }
        return focusRange;
    }

    /**
     * See the JavaDocs for {@link FormParser} for how this is used.
     */    
    @Override
    public String getViewType() {
        String type = getRequestParameterValue("type");
        if (type == null) {
            // With no "type" parameter, the view type depends on whether a project is named in the
            // request: "home" without one, "np" with one.
            type = getProjectFromUrl() == null ? "home" : "np";
        }
        return type;
    }

    /**
     * Get the action from the request.
     *
     * @return the trimmed action, or null if no action specified in request
     */
    @Override
    public String getViewAction() {
    	return StringUtils.trimToNull(getRequestParameterValue("action"));
    }
    
	@Override
	public int getRapidSelectorMode() { return 0; }

	@Override
	public String getRapidSelectorExpr() {
		return getDefaultRapidSelectorExpr();
	}

    @Override
    public String getPreviousRapidSelectorExpr() {
        // rsin stays null when the request has no "rsin" parameter, so in that case the parameter
        // is read again on each call.
        if (rsin == null)
            parseRsin();
        return rsin;
    }

    @Override
    public String getRapidSelectorError() {
        // Parses on demand so rserror is filled before it is read; it is null when there is no
        // "rsin" or no bracketed error part.
        if (rsin == null)
            parseRsin();
        return rserror;
    }

    @Override
	public String getFindExpression() {
		return getRequestParameterValue("find");
	}

    /**
     * Returns the request URL page range
     * 
     * @return the entries requested
     */
    @Override
    public String getEntriesRequested() {
        return getRequestParameterValue("rec");
    }
    
    /**
     * Returns the display list from the request URL
     * 
     * @return the entries displayed
     */
    @Override
    public String getEntriesDisplayed() {
        return getRequestParameterValue("entryid");
    }

    /**
     * Returns the display list from the request URL
     * 
     * @return the entries displayed
     */
    @Override
    public String getEntriesSelected() {
        // Selected and displayed entries come from the same "entryid" parameter.
        return getEntriesDisplayed();
    }
    
    /**
     * Returns the selected entry from the request URL as a string.
     * 
     */
    @Override
    public String getCurrentEntry() {
        return StringUtils.trimToNull(getRequestParameterValue("curentry"));
    }

    @Override
	public String getCurrentItem() {
        return StringUtils.trimToNull(getRequestParameterValue("curitem"));
	}
        
    /**
     * Returns the first character in the cvol parameter as a char.
     *
     * @return the comment volume character from the request
     */
    @Override
    public char getCommentVolume() {
        String cVol = getRequestParameterValue("cvol");
        return StringUtils.isNotEmpty(cVol) ? cVol.charAt(0) : '\0';
    }

    
    @Override
    public int isDraftPreviewMode() {
    	String drafts = getRequestParameterValue("drafts");
    	if (drafts == null) {
    		return 0;
    	} else {
    		// A missing "drafts" gives 0 (unspecified), and otherwise 1 or -1, so callers can tell
    		// "not given" apart from "false".
    		return NativeTypeConversion.string2boolean(drafts, true) ? 1 : -1;
    	}
    }
    
    /**
     * Parse and return the section specifiers given by the URL
     * parameter whose name is configured in the "sectionurlparam" property.
     *
     * @return list of section specifiers or null if none supplied
     */
    @Override
    public List<String> getTargetSections() {
        return getTargetSectionsFromUrl();
    }
    
	
	public String getProjectFromCookie() {
		return getRequestData().getCookieValue(DEFAULT_PROJECT_COOKIE_NAME);
	}
    
    /**
     * Determines from the HTTP request the name of the current project that the user is working
     * in. A "proj" request parameter takes precedence over the URL path.
     * 
     * @return the project name
     */
    public String getProjectFromUrl() {
		String curProj = getRequestParameterValue("proj");
        if (curProj == null) {
        	// Check to see if it is in the URL path, which has the form
        	// http://<host>/traction/project/<projid>
        	RequestData reqdata = getRequestData();
        	if ("/traction/project".equals(reqdata.getServletPath())) {
        		String pathInfo = reqdata.getPathInfo();
        		if (pathInfo != null) {
        			// Drops the leading '/' of the path info, e.g. "/42" becomes "42". An empty
        			// path info is not checked here and would throw.
        			curProj = pathInfo.substring(1);
        		}
        	}
        } else if (curProj.startsWith("::")) {
            // A "::" prefix is stripped, e.g. "::Sales" gives "Sales".
            curProj = curProj.substring(2);
        }
        return curProj;
    }
    
    /**
     * If the application is showing information for a particular user, rather than 
     * necessarily the logged in user, return that user principal.
     * 
     * @param urlParamName the URL parameter to use for finding the user in the request URL
     */
    public String getTargetUserFromUrl(String urlParamName) {
    	if (urlParamName == null) {
    		return null;
    	} else {
    		return getRequestParameterValue(urlParamName);
    	}
    }
    
	public List<String> getTargetSectionsFromUrl() {
		String urlParamName = SimpleProperties.loadTrimmedOrNull(getContext().getViewAssembly().getConfiguration(),
				"sectionurlparam");
		if (urlParamName == null) {
			return null;
		}
		ArrayList<String> multiSections = new ArrayList<String>();
		// The list form is tried first; only if it does not load is the parameter read as a single
		// trimmed value. A blank single value gives null, not an empty list.
		if (SimpleProperties.loadList(getRequestData(), urlParamName, multiSections, 2)) {
			return multiSections;
		}
		String singleSectionSpec = StringUtils.trimToNull(getRequestParameterValue(urlParamName));
		return (singleSectionSpec == null)? null : ImmutableList.of(singleSectionSpec);
	}
	
    protected String getDefaultRapidSelectorExpr() {
    	if (cachedRs == null) {
	    	// getIfNull swaps a null load result for NO_RS, whose toString() returns null, so the
	    	// result is computed only once per parser.
	    	cachedRs = ObjectUtils.getIfNull(loadDefaultRapidSelectorExpr(), NO_RS);
    	}
        return cachedRs.toString();
    }
    
    private final String loadDefaultRapidSelectorExpr() {
    	Iterator<String> parts = getDefaultRapidSelectorExpressionParts();
    	if (parts.hasNext()) {
    		// The parts are joined with single spaces, e.g. "a" and "b c" give "a b c". A result
    		// that is all blank becomes null.
    		return StringUtils.trimToNull(StringUtil.join(parts, ' '));
    	}
    	return null;
    }
    
    private final Iterator<String> getDefaultRapidSelectorExpressionParts() {
    	String[] rsRequestParamValues = req.getParameterValues("rs");
    	if (ArrayUtils.isNotEmpty(rsRequestParamValues)) {
    		// Repeated "rs" values are trimmed, and blank ones are dropped before joining. When
    		// there are no "rs" values at all, the tokens come from the default iterator instead.
    		return Arrays.stream(rsRequestParamValues)
    				.map(StringUtils::trimToNull)
    				.filter(Objects::nonNull)
    				.iterator();
    	} else {
    		return DefaultRapidSelectorTokenIterator.createInstance(getRequestData());
    	}
    }
    
    private final void parseRsin() {
        String rsIncoming = getRequestParameterValue("rsin");
        if (rsIncoming != null) {
            Matcher m = RS_INCOMING_WITH_ERROR.matcher(rsIncoming);
            if (m.matches()) {
                // On a match, the error is the leading text and the expression is the bracketed
                // part, e.g. "bad [[x y]]" gives error "bad" and expression "x y".
                rserror = m.group(1);
                rsin = m.group(2);
            } else {
                rsin = rsIncoming;
                rserror = null;
            }
        }
    }
}
