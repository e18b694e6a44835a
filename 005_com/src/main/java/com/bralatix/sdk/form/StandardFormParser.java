package com.bralatix.sdk.form;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.RequestData;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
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
 * Standard form parser that reads the view parameters from the request data.
 *
 */
public class StandardFormParser extends FormParser {
	public static final String RS_UNRECOGNIZED_EXCEPTION = "not recognized";
	public static final String DEFAULT_PROJECT_COOKIE_NAME = "TractionProjectCookie" ;
	public static final String ACTION_BY_FIELD_NAME_PREFIX = "action__";
	
	/**
	 * Captures an error message returned together with the expression in rsin.
	 */
	public static final Pattern RS_INCOMING_WITH_ERROR = Pattern.compile("(.*) " + Pattern.quote("[[") + "(.*)" + Pattern.quote("]]"));
	
	/**
	 * toString returns null, so a cached "no expression" result yields null from
	 * getDefaultRapidSelectorExpr while still leaving cachedRs non-null and stopping a second
	 * lookup.
	 */
	private static final Object NO_RS = new Object() {
		public final String toString() {
			return null;
		};
	};
	
	/**
	 * Converts the uploaded temporary files into file data, logging each upload.
	 * 
	 * @param tempFiles the uploaded files
	 * @return the file data for the uploads
	 */
	protected static final List<FileData> getFileDatasForUploads(List<? extends TempFile> tempFiles) {
		final List<FileData> fileDatas = FileUtil.getFileDataFromFileInfo( tempFiles ) ;
		
		if ( Debug.formparser.enabled() ) {
			for ( FileData fileData : fileDatas ) {
				Debug.formparser.println( "Received upload ", fileData, "." ) ;
			}
		}
		
		return fileDatas ;
	}
	
	protected DateRange focusRange = null;
	private Object cachedRs = null;
	private String rsin = null;
	private String rserror = null;
	
	/**
	 * @see com.bralatix.sdk.FormParser#validateConfiguration(com.bralatix.sdk.Configuration, java.io.PrintWriter)
	 */
	 public boolean validateConfiguration(com.bralatix.sdk.Configuration config, PrintWriter out) { 
	  return false;
	 }
	
	/**
	 * @see com.bralatix.sdk.FormParser#init(com.bralatix.sdk.RequestData)
	 */
	public void init(final RequestData reqdata) {
		super.init(reqdata);
	}
	
	public DateRange parseFocusRange() {
		// Only the end date is trimmed to null; the start date is passed as given.
		return new StandardDateRange( reqdata.getValue("sdate"), StringUtils.trimToNull( reqdata.getValue("edate") ) ) ;
	}
	
	public boolean hasCustomFocusRange() {
		// A blank value on either parameter does not count as a custom range.
		if ( StringUtils.isNotBlank( reqdata.getValue("sdate") ) || StringUtils.isNotBlank( reqdata.getValue("edate") ) ) {
			return true ;
		}
		else {
			return false ;
		}
	}
	
	@Override
	public char getVolume() {
		String brief = reqdata.getValue("brief");
		if ( StringUtils.isNotEmpty(brief) ) {
			// Only the first character of the parameter is used; empty or missing gives '\0'.
			return brief.charAt(0);
		} else {
			return '\0';
		}
	}

	public String getProject() {
		String curProj = getProjectFromUrl();
		if (curProj == null) {
			// "*" stands in when no project is named by the URL.
			curProj = "*";
		}
		return curProj ;
	}
	
	
	public String getTargetUser(final com.bralatix.sdk.Context context) {
		return getTargetUserFromUrl( SimpleProperties.loadString( context.getViewAssembly().getConfiguration(), "userurlparam" ) ) ;
	}
	
	/**
	 * @see com.bralatix.sdk.FormParser#getLabels()
	 */
	public String getLabels() {
		return reqdata.getValue("cat");
	}

	public String getReferenceTypes() {
		return reqdata.getValue("xtype") ;
	}
	
	public DateRange getFocusRange() {
		// The parsed range is cached for the life of this parser, so later changes to focusRange's
		// source are not seen.
		if( focusRange == null ) {
			focusRange = parseFocusRange() ;
		}
		
		return focusRange;
	}
	
	/**
	 * Parses the current view type, defaulting to "home" without a project
	 * and "np" with one.
	 * 
	 * @see com.bralatix.sdk.FormParser#getViewType()
	 */
	public String getViewType() { 
		String type = reqdata.getValue("type");
		if ( type == null ) {
			// "type" takes precedence; only when it is absent does the presence of a project
			// decide the default.
			type = getProjectFromUrl() == null ? "home" : "np" ;
		}
		return type;
	}

	/**
	 * Parses the view action
	 * 
	 * @see com.bralatix.sdk.FormParser#getViewAction()
	 */  
	public String getViewAction() {
		return StringUtils.trimToNull(reqdata.getValue("action"));
	}
	
	public int getRapidSelectorMode() { 
		return 0;
	}

	@Override
	public String getRapidSelectorExpr(Context context) {
		return getDefaultRapidSelectorExpr(context) ;
	}

	@Override
	public String getPreviousRapidSelectorExpr() {
		// rsin stays null when the parameter is absent, so the request is re-read on every call in
		// that case.
		if( rsin == null ) {
			parseRsin();
		}
		
		return rsin;
	}
	
	@Override
	public String getRapidSelectorError() {
		// The null check is on rsin, not rserror, because a successful parse may leave rserror
		// null.
		if (rsin == null) { 
			parseRsin();
		}
		return rserror;
	}
	
	public String getFindExpression() {
		return reqdata.getValue("find") ;
	}
	
	public String getEntriesRequested() {
		return reqdata.getValue("rec") ;
	}

	public String getEntriesDisplayed() {
		return reqdata.getValue("entryid") ;
	}
	
	// The selected entries are the displayed ones, so display = request:
	public String getEntriesSelected() {
		return getEntriesDisplayed() ;
	}
	
	public String getCurrentEntry() {
		return StringUtils.trimToNull( reqdata.getValue("curentry") ) ;
	}
	
	public String getCurrentItem() {
		return StringUtils.trimToNull( reqdata.getValue("curitem") ) ;
	}
	
	public char getCommentVolume() {
		String cVol = reqdata.getValue("cvol");
		if ( StringUtils.isNotEmpty(cVol) ) {
			return cVol.charAt(0);
		} else {
			return '\0';
		}
	}
	
	/**
	 * @return 0 if no drafts parameter is given, 1 if it is true, else -1
	 */
	public int isDraftPreviewMode() {
		String drafts = reqdata.getValue("drafts");
		if (drafts == null) {
			return 0;
		}
		else {
			// string2boolean is given true as its default for values it cannot read.
			if(NativeTypeConversion.string2boolean(drafts, true)){
				return 1;
			} else {
				return -1;
			}
		}
	}

	
	@Override
	public List<String> getTargetSections(Context context) { 
		return getTargetSectionsFromUrl(context);
	}
	
	
	/**
	 * Returns the most recent project specified by a prior visit to the web site,
	 * which is stored in a cookie preference, or returns <code>null</code> if
	 * there is no such cookie.
	 * @return the most recent project from the cookie, else <code>null</code> 
	 */
	public String getProjectFromCookie() {
		return reqdata.getCookieValue(StandardFormParser.DEFAULT_PROJECT_COOKIE_NAME);
	}
	
	/**
	 * <p>Returns any specific project requested by this URL. The project comes from the
	 * <code>proj</code> parameter, with a leading double-colon prefix removed. If this
	 * parameter is not specified and the servlet path is <code>/traction/project</code>,
	 * the path info without its leading slash is used as the project. Otherwise
	 * <code>null</code> is returned.
	 * 
	 * @see #getProject()
	 * 
	 */
	public String getProjectFromUrl() {
		String curProj = reqdata.getValue( "proj" ) ;

		if ( curProj == null ) {
			if( "/traction/project".equals( reqdata.getServletPath() ) ) {
				final String pathInfo = reqdata.getPathInfo();
				if (pathInfo != null) {
					// get rid of the leading '/'
					curProj = pathInfo.substring(1);
				}
			}
		} else if( curProj.startsWith( "::") ) {
			// A "::" prefix is removed only from the "proj" parameter, never from the path info.
			curProj = curProj.substring(2);
		}
		
		return curProj ;
	}

	public String getTargetUserFromUrl(final String urlParamName) {
		if ( urlParamName == null ) {
			return null ;
		}

		return reqdata.getValue( urlParamName ) ;
	}
	
	public List<String> getTargetSectionsFromUrl(final com.bralatix.sdk.Context context) {
		final String urlParamName = SimpleProperties.loadTrimmedOrNull( context.getViewAssembly().getConfiguration(), "sectionurlparam" ) ;
		
		if ( urlParamName == null ) {
			return null ;
		}
		else {
			final List<String> multiSections = new ArrayList<String>() ;
			
			// A true result means the list form was present, so an empty list is returned instead
			// of falling back to the single value.
			if ( SimpleProperties.loadList( reqdata, urlParamName, multiSections, 2 ) ) {
				// Return this, which might be an empty List (no exception).
				return multiSections ;
			}
			else {
				final String singleSectionSpec = StringUtils.trimToNull( reqdata.getValue( urlParamName ) ) ;
				
				if ( singleSectionSpec == null ) {
					return null ;
				}
				else {
					// The single value is trimmed and returned as an immutable one-element list.
					return ImmutableList.of(singleSectionSpec);
				}
			}
		}
	}
	
	protected String getDefaultRapidSelectorExpr(Context context ) {
		if( cachedRs == null ) {
			// The sentinel replaces a null result so that the null check above reflects "not
			// loaded yet" rather than "nothing found".
			cachedRs = ObjectUtils.defaultIfNull( loadDefaultRapidSelectorExpr( context ), NO_RS ) ;
		}
		return cachedRs.toString() ;
	}
	
	private final String loadDefaultRapidSelectorExpr(Context context) {
		final Iterator<String> parts = getDefaultRapidSelectorExpressionParts(context);
		
		if ( parts.hasNext() ) {
			// Parts are joined with single spaces; a join that trims to nothing is reported as
			// null.
			return StringUtils.trimToNull( StringUtil.join(parts, ' ') );
		} 
		else {
			return null;
		}
	}
	
	private final Iterator<String> getDefaultRapidSelectorExpressionParts(Context context) {
	
		// Non-blank "rs" servlet parameters take precedence.
		final String[] rsRequestParamValues = context.getServletRequest().getParameterValues("rs");
		// An empty array, or only blank values, still takes this branch, so the token iterator is
		// skipped and the result can be empty.
		if ( ArrayUtils.isNotEmpty(rsRequestParamValues) ) {
			return Arrays.stream(rsRequestParamValues).map(StringUtils::trimToNull).filter(Objects::nonNull).iterator() ;
		}
		
		//Otherwise
		return DefaultRapidSelectorTokenIterator.createInstance( reqdata ) ;
	}
	
	/**
	 * Parses the user input in <code>rsin</code> field. Captures the
	 * errors in {@link #rserror rserror}.
	 */
	private final void parseRsin() {
		final String rsIncoming = reqdata.getValue("rsin");
		if ( rsIncoming != null ) {						//rsin is present
			final Matcher m = RS_INCOMING_WITH_ERROR.matcher( rsIncoming );
			
			// A value such as "foo [[bad token]]" gives rserror "foo" and rsin "bad token"; the
			// pattern is greedy, so the last " [[" wins.
			if ( m.matches() ) {								//if rsin has error message in it
				rserror = m.group(1);						//initialize error field
				rsin = m.group(2);							//set user input field
			} else {
				rsin = rsIncoming;
				rserror = null;
			}
		}
	}
	
}
