package com.bralatix.sdk.form;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Parser for the search form.  Builds a RapidSelector expression from the
 * search form fields.
 */
public class SearchFormParser extends StandardFormParser
{
    /**
     * Parameters that are sticky by default.
     */
    public static final String STICKY_BY_DEFAULT =
	"normalsdate,normaledate,normalproj";
    
    //
    // form variables
    //
    /**
     * submission mode of search form
     */
    public static final String FM_SEARCH_EXEC = "search_exec";

    /**
     * search text
     */
    public static final String FM_CONTENT_VALUE = "content_value";

    /**
     * whether search is case sensitive or not
     */
    public static final String FM_CONTENT_CASE_SENSITIVE =
	"content_casesensitive";

    /**
     * whether or not to search only item title
     */
    public static final String FM_CONTENT_TITLE_ONLY =
	"content_titleonly";

    /**
     * whether to search "any", "all" terms or the "phrase" of the search text.
     */
    public static final String FM_CONTENT_MATCH = "content_match";

    /**
     * whether search text is required
     */
    public static final String FM_CONTENT_REQUIRED = "content_required";

    /**
     * date constraint - search all items, all items after x, all items before y,
     * a range, or others.
     */
    public static final String FM_DATE_TYPE = "date_type";

    public static final String FM_DATE_RANGE = "date_range";
    public static final String FM_DATE_RANGE_START = "date_range_start";
    public static final String FM_DATE_RANGE_END = "date_range_end";
    public static final String FM_DATE_AFTER = "date_after";
    public static final String FM_DATE_BEFORE = "date_before";

    /**
     * list of labels with commas
     */
    public static final String FM_LABELS_VALUE = "labels_value";

    /**
     * "any", "all", "phrase"
     */
    public static final String FM_LABELS_MATCH = "labels_match";

    /**
     * comma separated list of authors
     */
    public static final String FM_AUTHORS_VALUE = "authors_value";

    /**
     * projects value
     */
    public static final String FM_PROJECTS_VALUE = "projects_value";

    /**
     * projects all true/false
     */
    public static final String FM_PROJECTS_ALL = "projects_all";

    /**
     * options same paragraph true/false
     */
    public static final String FM_OPTIONS_SAME_PARAGRAPH =
	"options_sameparagraph";

    /**
     * options chunk -- integer or "option absent"
     */
    public static final String FM_OPTIONS_CHUNK = "options_chunk";

    /**
     * options sort
     */
    public static final String FM_OPTIONS_SORT =
	"options_sort";

    /**
     * options volume
     */
    public static final String FM_OPTIONS_VOLUME =
	"options_volume";

    public static final String CHECKED_VALUE = "1";

    //
    // end form variables
    //    

    class SearchFormData
    {
	//
	// options
	//
	/**
	 * must match all terms (.) (default)
	 */
	public static final int ALL = 2;

	/**
	 * must match any terms (,)
	 */
	public static final int ANY = 1;

	/**
	 * must match as a phrase ("..") or content not analyzed as such
	 */
	public static final int PHRASE = 3;

	/**
	 * no date constraint. no text in search.
	 */
	public static final int DATE_NONE = 0;

	/**
	 * search all dates. text present.
	 */
	public static final int DATE_ALL = 1;

	/**
	 * date constraint is <code>dateAfter</code>
	 */
	public static final int DATE_AFTER = 2;

	/**
	 * date constraint is <code>dateBefore</code>
	 */
	public static final int DATE_BEFORE = 3;

	/**
	 * date constraint is <code>dateRange</code> or
	 * <code>dateRangeStart</code> and <code>dateRangeEnd</code>
	 */
	public static final int DATE_RANGE = 4;

	/**
	 * allows for multiple types
	 */
	public static final int DATE_OTHER = 5;
	
	/**
	 * unknown date type
	 */
	public static final int DATE_UNSPECIFIED = 6;
	
	public boolean contentCaseSensitive;
	public boolean contentTitleOnly;
	public String contentValue;
	public int contentMatch;
	public boolean contentRequired = false;

	public int dateType = DATE_OTHER;
	public String dateOther;

	//entries on or after the specified date
	public String dateAfter;

	//entries up to and including the specified date
	public String dateBefore;

	//entries between <code>dateRangeStart</code> and <code>dateRangeEnd</code>,
	//inclusive
	public String dateRange;
	public String dateRangeStart;
	public String dateRangeEnd;

	public ArrayList<String> labels;
	public int labelsMatch;

	public ArrayList<String> projects;

	public Set<String> authors;

	public boolean optionsSameParagraph;	
	public int optionsChunk;
	public String optionsSort;
	public String optionsVolume;

	public SearchFormData (CTractionUrl url)
	{
	    contentValue =
		SimpleProperties.loadSplitString
		(url, FM_CONTENT_VALUE, " ", "");
	    contentCaseSensitive =
		SimpleProperties.loadBoolean
		(url, FM_CONTENT_CASE_SENSITIVE, false);
	    contentTitleOnly =
		SimpleProperties.loadBoolean
		(url, FM_CONTENT_TITLE_ONLY, false);
	    contentMatch =
		parseAnyAllPhrase(url.getParameter(FM_CONTENT_MATCH));
	    contentRequired =
		SimpleProperties.loadBoolean
		(url, FM_CONTENT_REQUIRED, true);
	    
	    String tempstring = //requires lists
		SimpleProperties.loadSplitString
		(url, FM_LABELS_VALUE, ",", "");
	    labels = new ArrayList<>(StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(tempstring));
	    labelsMatch = parseAnyAllPhrase(url.getParameter(FM_LABELS_MATCH));

	    boolean pa = SimpleProperties.loadBoolean(url, FM_PROJECTS_ALL, true);
	    if (pa)
	    {
		projects = new ArrayList<>();
	    }
	    else
	    {
		tempstring =
		    SimpleProperties.loadSplitString
		    (url, FM_PROJECTS_VALUE, ",",
		     url.isProjStar() ? "" : getProject());		    
		projects =
		    new ArrayList<>(StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(tempstring));
	    }

	    String dt = SimpleProperties.loadString(url, FM_DATE_TYPE, null);
	    if (dt == null)
		dateType = DATE_UNSPECIFIED;
	    else if ("none".equals(dt))
		dateType = DATE_NONE;
	    else if ("all".equals(dt))
		dateType = DATE_ALL;
	    else if ("after".equals(dt))
	    {
		dateType = DATE_AFTER;
		dateAfter = SimpleProperties.loadSplitString(url, FM_DATE_AFTER, "", null);
	    }
	    else if ("before".equals(dt))
	    {
		dateType = DATE_BEFORE;
		dateBefore = SimpleProperties.loadSplitString(url, FM_DATE_BEFORE, "", null);
	    }
	    else if ("range".equals(dt))
	    {
		dateType = DATE_RANGE;
		dateRange = SimpleProperties.loadSplitString(url, FM_DATE_RANGE, "", null);
		dateRangeStart = SimpleProperties.loadSplitString(url, FM_DATE_RANGE_START, "", null);
		dateRangeEnd = SimpleProperties.loadSplitString(url, FM_DATE_RANGE_END, "", null);
	    }
	    else
	    {
		dateType = DATE_OTHER;
		dateOther = SimpleProperties.loadSplitString(url, dt, "", null);
	    }

	    optionsSameParagraph =
		SimpleProperties.loadBoolean
		(url, FM_OPTIONS_SAME_PARAGRAPH, false);
	     
	    optionsChunk = SimpleProperties.loadInt
		(url, FM_OPTIONS_CHUNK, -1);

	    optionsSort = SimpleProperties.loadString
		(url, FM_OPTIONS_SORT, null);

	    String defaultVolume =
		SimpleProperties.loadString
		(getConfiguration(), "volume", "snippets");

	    optionsVolume = SimpleProperties.loadString
		(url, FM_OPTIONS_VOLUME, defaultVolume);

	    tempstring =  //requires string set
		SimpleProperties.loadSplitString
		(url, FM_AUTHORS_VALUE, ",", "");
	    authors = StringSplitUtil.parseCommaSpaceSemicolonSeperatedSetSkippingQuoted(tempstring);
	}

	private int parseAnyAllPhrase (String val)
	{
	    return "any".equals(val) ? ANY :
		"all".equals(val)? ALL :
		"phrase".equals(val) ?
		PHRASE : ALL;
	}

	protected boolean hasNonContentSearches ()
	    {return hasTimeSliceSearch() || hasLabelSearch() ||
		    hasProjectSearch() || hasAuthorSearch();}

	protected boolean hasTimeSliceSearch ()
	{
	    return dateType == DATE_AFTER ||
		dateType == DATE_BEFORE ||
		dateType == DATE_RANGE ||
		dateType == DATE_OTHER;
	}

	protected boolean hasLabelSearch ()
	    {return !labels.isEmpty();}

	protected boolean hasProjectSearch ()
	    {return !projects.isEmpty();}

	protected boolean hasAuthorSearch ()
	    {return !authors.isEmpty();}
    }

    private String search = null;
    private int errors = 0;
    private String rserror = null;

    public SearchFormParser (Configuration config, TractionRequest req)
    {
	super(config, req);
    }

    @Override
    public String getStickyParams()
    {
	String ret = STICKY_BY_DEFAULT;
	// Default sticky parameters come first, and the superclass list is appended after them with a
	// comma.
	String sticky = super.getStickyParams();
	if (sticky != null)
	    ret += ("," + sticky);
	return ret;
    }

    public int getSearchProcessingErrors()
    {
	return errors;
    }

    @Override
    public String getRapidSelectorError ()
    {
	return rserror;
    }

    @Override
    public String getRapidSelectorExpr ()
    {
	if (!SimpleProperties.loadBoolean
	    (getContext().getUrl(), FM_SEARCH_EXEC, true))
	    return null;

	if (errors != 0)
	    return null;

	String rs = super.getRapidSelectorExpr();
	String search = StringUtils.trimToEmpty(search2rs(rs));

	// When the supplied expression is non-null it is put before the search text. If the search
	// text starts with '/', the slash is moved to the front: rs "a" and search "/x" give "/a /x".
	if (rs != null)
	    if (StringUtil.startsWith(search, '/'))
		search = "/" + rs + " " + search;
	    else
		search = rs + " " + search;

	return search;
    }

    //
    // search
    //

    private static final int ERROR_BAD_SEARCH_EXP = 1 << 1;
    private static final int ERROR_NO_DATE_AFTER = 1 << 2;
    private static final int ERROR_NO_DATE_BEFORE = 1 << 3;
    private static final int ERROR_NO_DATE_START = 1 << 4;
    private static final int ERROR_NO_DATE_END = 1 << 5;
    private static final int ERROR_NO_DATE_RANGE = 1 << 6;
    
    private static final boolean checkDateIsOK(String date)
    {
        return StringUtils.isNotBlank(date);
    }

    private static final void prefixWithColons (ArrayList<String> list)
    {
	prefix(":", list);
    }

    /**
     * Null or empty lists are left alone. A failure on one element is logged and skipped, so the
     * remaining elements are still prefixed.
     */
    private static final void prefix
	(String str, ArrayList<String> list)
    {
	if (CollectionsUtil.isNullOrEmpty(list))
	{
	    return;
	}

	final int sz = list.size();
	for (int i = 0; i < sz; i++)
	{
	    try
	    {
		String cur = list.get(i);
		if (!cur.startsWith(str))
		{
		    list.set(i, str + cur);
		}
	    }
	    catch (RuntimeException e)
	    {
		Debug.logError(e, "Failed to apply prefix");
	    }
	}
    }

    /**
     * <p>
     * Cleanup a search value for a search-phrase.
     * </p>
     * <p>
     * Right now just removes double quotes.
     * </p>
     * 
     * @param phrase the search value
     * @return A properly sanitized value for a phrase search value.
     */
    public static String cleanupPhrase(String phrase) {
	return StringUtil.findReplace(phrase, "\"", "");
    }

    public static final void appendDatePartsRs
	(StringBuilder rsExpBuilder, Calendar cal)
    {
	StringUtil.getNullSkippingJoiner('/')
	    .appendTo(rsExpBuilder, IntStream.of
	    (cal.get(Calendar.MONTH)+1,
	     cal.get(Calendar.DAY_OF_MONTH),
	     cal.get(Calendar.YEAR))
		.mapToObj(String::valueOf).iterator());
    }

    private static final boolean isNumberWithNoLeadingZeroAndAllProjects(
	    Context context, String searchexp) {
	// The caller passes trimmed, non-blank text, so charAt(0) cannot fail.
	if(searchexp.charAt(0) == '0') {
	    return false;
	}
	for(char c : searchexp.toCharArray()) {
	    if(c < '0' || c > '9') {
		return false;
	    }	    
	}
	if(context.getUrl().isProjStar() && !context.getSecurityManager().getPermissions().hasActiveProject(Permission.ACCESS)) {
	    return true;
	}
	return false;
    }

    public String search2rs (String suppliedRSExpr)
    {
	// Results are cached in the search field, so later calls return the first result even if the
	// URL changes. A null result is not cached, so a call that returned null is recomputed next
	// time.
	if (search != null)
	    return search;

	final Context context = getContext();
	final SearchFormData formdata =
	    new SearchFormData(context.getUrl());

	String ret = null;	

	String searchexp = formdata.contentValue;

	// The search text, the supplied expression and every other constraint are all empty here. The
	// result is a plain "type search" listing over the chosen projects, e.g. "::p1 ::p2 type
	// search", or "::* type search" when no project is chosen.
	if (searchexp.isBlank() && StringUtils.isBlank(suppliedRSExpr) &&
	    !formdata.hasNonContentSearches())
	{
	    //
	    // If there are no further expressions and no other restrictions
	    // we stop the searching now by instead returning a type
	    // based on the project(s).
	    //
	    
	    StringBuilder exp = new StringBuilder(50);
	    if (formdata.projects.isEmpty())
		exp.append("::* ");
	    else
		StringUtil.getNullSkippingJoiner(' ').appendTo
		    (exp, formdata.projects.stream()
			.map((p) -> "::" + p).iterator()).append(' ');
	    exp.append("type search");
	    return exp.toString();
	}

	boolean searchPresent = !searchexp.isBlank();

	// contentRequired defaults to true when the parameter is absent. With no search text, such a
	// form yields null instead of a constraint-only search.
	if (formdata.contentRequired && !searchPresent)
	    return null;

	// Text that starts with '/' after trimming is passed through untrimmed. All other form fields
	// are ignored for it.
	if (searchPresent && (searchexp.trim().charAt(0) == '/'))
	{
	    search = searchexp;
	    return search;
	}

	//
	// Try the search text as navigation first.
	//
	if (searchPresent &&
	    !isNumberWithNoLeadingZeroAndAllProjects(context, searchexp.trim()))
	{
	    RapidSelector rs = context.getRapidSelector();
	    TractionUrl in = context.getUrl().copy();

	    in.removeFind();

	    TractionUrl out = rs.processNavigation(in, searchexp);
	    if (out == null || out.getFind() == null)
	    {
		//
		// Not a find expression; use the search text as is.
		//
		search = searchexp;
		return search;
	    }
	}

	/**
	 * <p>
	 * The in-line projects extracted from RS.
	 * </p>
	 */
	final ArrayList<String> inlineProjects = new ArrayList<>();
	
	// content value processing begins

	RapidSelector rs = context.getRapidSelector();
	// Phrase searches keep inline project tokens as part of the phrase. Other match modes strip
	// those tokens into inlineProjects, and they are appended to the project scope later.
	if (formdata.contentMatch != SearchFormData.PHRASE) {
	    searchexp = rs.extractProjects
		(context.getUrl(), searchexp, inlineProjects);
	}

	List<String> subexpressions = new ArrayList<>();

	// convert user expression into Traction SDK form

	try
	{
	    if (StringUtils.isNotBlank(searchexp))
	    {
		StringBuilder exp;
		String result;
		exp = new StringBuilder(50);
		if (formdata.contentCaseSensitive)
		    exp.append("C");
		else
		    exp.append("c");

		switch (formdata.contentMatch)
		{
		case SearchFormData.PHRASE:
		    result = exp.append("(\"").append(cleanupPhrase(searchexp)).append("\")").toString();
		    break;
		default:
		    // The infix builder may throw InvalidSearchException. That only sets an error bit:
		    // processing continues, and the errors check later turns the result into null. Any
		    // other exception also records rsin and rserror and returns at once.
		    // "any" joins adjacent words by OR instead of the default AND.
		    result = context.getSdkFactory().createInfixExpression(exp.append("(").append(searchexp).append(")").toString(),
			formdata.contentMatch == SearchFormData.ANY ? SearchExpression.IMPLIED_OR : SearchExpression.IMPLIED_DEFAULT,
			(Project) null).getInfixExpression();
		}
		subexpressions.add(result);
	    }
	}
	catch (InvalidSearchException ise)
	{
	    errors |= ERROR_BAD_SEARCH_EXP;
	}
        catch (Exception e)
        {
	    errors |= ERROR_BAD_SEARCH_EXP;
	    Debug.log.println
		("Error while processing search [ " + searchexp + " ]");

	    e.printStackTrace(Debug.log);
	    getRequestData().setValue("rsin", searchexp);
	    rserror = "not recognized";
	    return null;
        }

	// "n(0)" is joined by AND with the content expression inside one item function. The pair is
	// then collapsed back into a single subexpression, so title-only applies to the text but not
	// to the author or label terms added after it.
	if (formdata.contentTitleOnly)
	{
	    subexpressions.add("n(0)");
	    String content = SearchExpressionBuilder.FUNCTION_ITEM.getInfix
		(subexpressions, SearchExpressionBuilder.StandardBinaryOperator.AND);
	    subexpressions.clear();
	    subexpressions.add(content);
	}

	if (!CollectionsUtil.isNullOrEmpty(formdata.authors)) {
	    subexpressions.add(SearchExpressionBuilder.getAnyAuthorExpressionByNameOrEmail(formdata.authors));
	}
	
	if (!formdata.labels.isEmpty())
	{
	    //prefix labels with colons
	    prefixWithColons(formdata.labels);

	    switch (formdata.labelsMatch)
	    {
	    case SearchFormData.ALL:
		subexpressions.add
		    (SearchExpressionBuilder.getParenthesizedExpression
		     (formdata.labels,
		      SearchExpressionBuilder.StandardBinaryOperator.AND));
		break;
	    default:
		subexpressions.add
		    (SearchExpressionBuilder.getParenthesizedExpression
		     (formdata.labels,
		      SearchExpressionBuilder.StandardBinaryOperator.OR));
		break;
	    }

	    // The project OR-group is added only inside the label branch. Without labels, projects
	    // constrain the search only through the RS scope prefix.
	    if (!formdata.projects.isEmpty())
	    {
		ArrayList<String> projcopy = new ArrayList<>(formdata.projects);
		prefix("::", projcopy);
		subexpressions.add
		    (SearchExpressionBuilder.getParenthesizedExpression
		     (projcopy,
		      SearchExpressionBuilder.StandardBinaryOperator.OR));
		}
	}

	StringBuilder exp = new StringBuilder(50);

	// 
        // Scope operator: same item or same entry.
        //
	SearchExpressionBuilder.FunctionOperator<String> scopeOperator;
	if (formdata.optionsSameParagraph)
	{
	    scopeOperator = SearchExpressionBuilder.FUNCTION_ITEM;
	}
	else
	{
	    scopeOperator = SearchExpressionBuilder.FUNCTION_ENTRY;
	}

	exp.append
	    (scopeOperator.getInfix
	     (subexpressions, SearchExpressionBuilder.StandardBinaryOperator.AND));

	StringBuilder rsExpBuilder = new StringBuilder(50);

	rsExpBuilder.append(formdata.optionsVolume).append(' ');

	// Both scope branches append the same kind of tokens. The first gives a double space, e.g.
	// "snippets  ::*".
	if (formdata.projects.isEmpty() && inlineProjects.isEmpty())
	{
	    rsExpBuilder.append(' ').append("::*");
	}
	else
	{
	    StringUtil.getNullSkippingJoiner(' ').appendTo(rsExpBuilder, formdata
		    .projects.stream().map(StringUtils::trimToNull).filter(Objects::nonNull)
		    .map((p) -> Strings.CS.prependIfMissing(p, "::")).iterator());
	    for (String cur : inlineProjects) {
		rsExpBuilder.append(' ').append(cur);
	    }
	}

	// An absent date_type resolves here: all dates when text is present, otherwise no date token
	// at all.
	if (formdata.dateType == SearchFormData.DATE_UNSPECIFIED)
	    formdata.dateType = searchPresent ?
		SearchFormData.DATE_ALL : SearchFormData.DATE_NONE;

	switch (formdata.dateType)
	{
	case SearchFormData.DATE_NONE:
	    ;
	    break;
	case SearchFormData.DATE_ALL:
	    rsExpBuilder.append(' ').append("all").append(' ');
	    break;
	case SearchFormData.DATE_AFTER:
	    // The "after" form becomes an open range ending today, e.g. "3/4/2020-" followed by
	    // today's M/D/YYYY. Only non-blank dates pass; a blank one sets an error bit and the
	    // search returns null.
	    if (checkDateIsOK(formdata.dateAfter))
	    {
                rsExpBuilder.append(' ').append
		    (formdata.dateAfter.trim()).append('-');
                appendDatePartsRs
		    (rsExpBuilder, DateFormats.getGregorianCalendar());
                rsExpBuilder.append(' ');
	    }
	    else
		errors |= ERROR_NO_DATE_AFTER;
	    break;
	case SearchFormData.DATE_BEFORE:
	    if (checkDateIsOK(formdata.dateBefore))
	    {
		rsExpBuilder.append(' ');
		// The "before" form becomes a range from the journal's first entry date to the given date.
		// Calendar.MONTH is zero-based, hence the +1 in appendDatePartsRs.
		Calendar cal = DateFormats.getGregorianCalendar();
		cal.setTime(context.getJournal().getFirstEntryDate());		    

		appendDatePartsRs(rsExpBuilder, cal);

                rsExpBuilder.append('-').append
		    (formdata.dateBefore.trim()).append(' ');
	    }
	    else
		errors |= ERROR_NO_DATE_BEFORE;
	    break;
	case SearchFormData.DATE_RANGE:
	    // A single dateRange string takes priority. The start/end pair is consulted only when that
	    // parameter is absent, and each missing end sets its own error bit.
	    if (formdata.dateRange != null)
	    {
		if (checkDateIsOK(formdata.dateRange))
		    rsExpBuilder.append(' ').append
			(formdata.dateRange.trim()).append(' ');
		else
		    errors |= ERROR_NO_DATE_RANGE;
	    }
	    else
	    {
		boolean startOK = checkDateIsOK(formdata.dateRangeStart);
		boolean endOK = checkDateIsOK(formdata.dateRangeEnd);
		if (startOK && endOK)
		{
		    rsExpBuilder.append(' ').append(formdata.dateRangeStart.trim()).
			append('-').append(formdata.dateRangeEnd.trim()).append(' ');
		}
		else
		{
		    if (!startOK)
			errors |= ERROR_NO_DATE_START;
		    if (!endOK)
			errors |= ERROR_NO_DATE_END;
		}
	    }
	    break;
	case SearchFormData.DATE_OTHER:
	    // For any other date_type, the value stored under the parameter named by date_type itself
	    // is appended verbatim; an absent value adds nothing.
	    rsExpBuilder.append(' ').append(StringUtils.defaultString(formdata.dateOther)).append(' ');
	    break;
	}
	
	//
	// Add labels, sort, and chunking
	//

	if (formdata.labels.isEmpty())
	    rsExpBuilder.append(" c ");
	else
	    for (String ln : formdata.labels)
		rsExpBuilder.append(ln).append(' ');

	if(formdata.optionsSort != null) {
	    rsExpBuilder.append(formdata.optionsSort).append(' ');
	}

	// -1 is the loadInt default and means no chunk option.
	if (formdata.optionsChunk != -1)
	    rsExpBuilder.append("chunk ").append
		(formdata.optionsChunk).append(' ');

	// add the user search expression

	rsExpBuilder.append(exp);

	// Any accumulated error leaves ret null, but the URL normalization below still runs.
	if (errors == 0)
	    ret = String.valueOf(rsExpBuilder);

	// record the normalized dates on the url
	if (context.getUrl().getParameter("normaledate") == null)
	{
	    TractionUrl url = context.getUrl().copy();
	    url.setParameter("normalsdate", url.getSdate());
	    url.setParameter("normaledate", url.getFqedate());
	    context.setUrl(url);
	}    

	search = ret;
	return ret;
    }
}
