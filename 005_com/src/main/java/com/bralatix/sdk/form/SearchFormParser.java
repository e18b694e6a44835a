package com.bralatix.sdk.form;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SearchFormParser extends StandardFormParser {
	public static final String SUBSTRING_SEARCH_INDICATOR = "*";

	public static final String STICKY_BY_DEFAULT = "normalsdate,normaledate,normalproj";

	// Define all the form parameter names
	public static final String FM_SEARCH_EXEC = "search_exec",
			FM_CONTENT_VALUE = "content_value",
			FM_CONTENT_CASE_SENSITIVE = "content_casesensitive",
			FM_CONTENT_TITLE_ONLY = "content_titleonly",
			FM_CONTENT_MATCH = "content_match",
			FM_CONTENT_REQUIRED = "content_required",
			FM_DATE_TYPE = "date_type",
			FM_DATE_RANGE = "date_range",
			FM_DATE_RANGE_START = "date_range_start",
			FM_DATE_RANGE_END = "date_range_end",
			FM_DATE_AFTER = "date_after",
			FM_DATE_BEFORE = "date_before",
			FM_LABELS_VALUE = "labels_value",
			FM_LABELS_MATCH = "labels_match",
			FM_AUTHORS_VALUE = "authors_value",
			FM_PROJECTS_VALUE = "projects_value",
			FM_PROJECTS_ALL = "projects_all",
			FM_OPTIONS_SAME_PARAGRAPH = "options_sameparagraph",
			FM_OPTIONS_CHUNK = "options_chunk",
			FM_OPTIONS_SORT = "options_sort",
			FM_OPTIONS_VOLUME = "options_volume";
	
	/**
	 * when any checkbox is checked its value will be set to 1 if it is
	 * present. An unchecked value will not be sent.
	 */
    public static final String CHECKED_VALUE = "1";
	
	/**
	 * Bit flags OR-ed into errors so several problems can be recorded at once; bit 0 is unused.
	 */
	private static final int
		ERROR_BAD_SEARCH_EXP = 1 << 1,
		ERROR_NO_DATE_AFTER = 1 << 2,
		ERROR_NO_DATE_BEFORE = 1 << 3,
		ERROR_NO_DATE_START = 1 << 4,
		ERROR_NO_DATE_END = 1 << 5,
		ERROR_NO_DATE_RANGE = 1 << 6
		;
	
    /**
     * Only checks for non-blank text; the date format is not validated here.
     */
    private static final boolean checkDateIsOK(String s) {
		return StringUtils.isNotBlank(s);
    }


    private static final void prefixWithColons(ArrayList<String> list) {
        prefix(":", list);
    }


    /**
     * Items already starting with the prefix are left alone; a failing item is logged and skipped,
     * e.g. a null entry.
     */
    private static final void prefix(String prefixText, ArrayList<String> list) {
        if (CollectionsUtil.isNullOrEmpty(list)) {
            return;
        }

        int sz = list.size();
        for (int i = 0; i < sz; i++) {
            try {
                String cur = list.get(i);
                if (!cur.startsWith(prefixText)) {
                    list.set(i, prefixText + cur);
                }
            } catch (RuntimeException e) {
                Debug.logError(e, "Failed to apply prefix");
            }
        }
        return;
    }

    public static final String getParenthesizedInfixExpression(String operator, Iterable<String> operands) {
        return getParenthesizedInfixExpression(operator, operands.iterator());
    }

    /**
     * Returns "" for null or empty input; nulls are skipped when joining, e.g. "and" over [a, b]
     * gives "(a and b)".
     */
    public static final String getParenthesizedInfixExpression(String operator, Iterator<String> operands) {

        // handle nulls / empty values
        if (operands == null || operands.hasNext() == false) {
            return "";
        }

        // build the expression
        StringBuilder exp = new StringBuilder(50);
        exp.append('(');
        StringUtil.getNullSkippingJoiner(" " + operator + " ").appendTo(exp, operands);
        exp.append(')');

        // return result;
        return exp.toString();
    }

    /**
     * Removes every double quote so the phrase can be wrapped in quotes without breaking the
     * expression.
     */
    public static String cleanupPhrase(String phrase) {
        // strip off quotes 
        return StringUtil.findReplace(phrase, "\"", "");
    }
    
    // This is a utility class to work with the Search Form's data and perform:
	//		Input validation
	//		Charting expression creation
	class SearchFormData {
		
		// just constate values
		public static final int
			DATE_NONE = 0, // from template
			DATE_ALL = 1, // all
			DATE_AFTER = 2,
			DATE_BEFORE = 3,
			DATE_RANGE = 4,
			DATE_OTHER = 5, // between, all, today, yesterday, etc.
			DATE_UNSPECIFIED = 6 // special value used when not set by form and automatically determined using other params
		;

        /**
		 * @return return <code>true</code> if the search values have values outside of the required search expression. 
		 */
		protected boolean hasNonContentSearches() {
			return hasTimeSliceSearch() || hasLabelSearch() || hasProjectSearch() || hasAuthorSearch();
		}

        protected boolean hasTimeSliceSearch() {
            return (this.dateType == DATE_AFTER || this.dateType == DATE_BEFORE || this.dateType == DATE_RANGE || this.dateType == DATE_OTHER);
        }


        protected boolean hasLabelSearch() {
			return this.labels.isEmpty() == false;
        }

        protected boolean hasProjectSearch() {
			return this.projects.isEmpty() == false;
        }

        protected boolean hasAuthorSearch() {
			return this.authors.isEmpty() == false;
        }

		/**
		 * Each missing parameter falls back to its default; projects_all defaults to true, which
		 * leaves projects empty.
		 */
		public SearchFormData(CTractionUrl url) {
            // Content section
            contentValue = SimpleProperties.loadSplitString(url, FM_CONTENT_VALUE, " ", "");
            contentCaseSensitive = SimpleProperties.loadBoolean(url, FM_CONTENT_CASE_SENSITIVE, false);
            contentTitleOnly = SimpleProperties.loadBoolean(url, FM_CONTENT_TITLE_ONLY, false);
            contentMatch = parseAnyAllPhrase(url.getParameter(FM_CONTENT_MATCH));
            contentRequired = SimpleProperties.loadBoolean(url, FM_CONTENT_REQUIRED, true);

            //Labels section
			String labelsValue = SimpleProperties.loadSplitString(url, FM_LABELS_VALUE, ",", "");
            labels = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(labelsValue);
			labelsMatch = parseAnyAllPhrase(url.getParameter(FM_LABELS_MATCH));

			// Projects section
			boolean projectsAll = SimpleProperties.loadBoolean(url, SearchFormParser.FM_PROJECTS_ALL, true);
            if (projectsAll) {
				projects = new ArrayList<String>();
			} else {
				// allow an empty string to be returned when the "all" urls are in play.
				final String projectsValue = SimpleProperties.loadSplitString(url, FM_PROJECTS_VALUE, ",", url.isProjStar() ? "" : SearchFormParser.this.getProject());
				projects = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(projectsValue);
            }

            // Time Range Section
            String dateTypeStr = SimpleProperties.loadString(url, FM_DATE_TYPE, null);
            if (dateTypeStr == null) {
                // determine automatically since the form input can't be used
                this.dateType = DATE_UNSPECIFIED;

            } else if ("none".equals(dateTypeStr)) {
                dateType = DATE_NONE;
            } else if ("all".equals(dateTypeStr)) {
                dateType = DATE_ALL;
            } else if ("after".equals(dateTypeStr)) {
                dateType = DATE_AFTER;
                dateAfter = SimpleProperties.loadSplitString(url, FM_DATE_AFTER, "", null);

            } else if ("before".equals(dateTypeStr)) {
                dateType = DATE_BEFORE;
                dateBefore = SimpleProperties.loadSplitString(url, FM_DATE_BEFORE, "", null);

            } else if ("range".equals(dateTypeStr)) {
                dateType = DATE_RANGE;
                dateRange = SimpleProperties.loadSplitString(url, FM_DATE_RANGE, "", null);
				dateRangeStart = SimpleProperties.loadSplitString(url, FM_DATE_RANGE_START, "", null);
				dateRangeEnd = SimpleProperties.loadSplitString(url, FM_DATE_RANGE_END, "", null);

            } else {
                // any other date type names a parameter holding a rapid selector date expression
                dateType = DATE_OTHER;
				// The date type text is itself used as the name of the parameter holding the
				// expression.
				dateOther = SimpleProperties.loadSplitString(url, dateTypeStr, "", null);
			}
            
            // Options parameters
			optionsSameParagraph = SimpleProperties.loadBoolean(url, FM_OPTIONS_SAME_PARAGRAPH, false);
			// -1 means no chunk option and is skipped when building the expression.
			optionsChunk = SimpleProperties.loadInt(url, FM_OPTIONS_CHUNK, -1);
			optionsSort = SimpleProperties.loadString(url, FM_OPTIONS_SORT, null);
			// The configured volume, or "snippets", is used when the form sends none.
			String defaultVolume = SimpleProperties.loadString(getConfiguration(), "volume", "snippets");
            optionsVolume = SimpleProperties.loadString(url, FM_OPTIONS_VOLUME, defaultVolume);

            String authorValue = SimpleProperties.loadSplitString(url, FM_AUTHORS_VALUE, ",", "");
            authors = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(authorValue);
        }
        
		/**
		 * Unknown or missing values become ALL.
		 */
		private int parseAnyAllPhrase(String val) {
			return (
				"any".equals(val) ? ANY : 
					"all".equals(val) ? ALL : 
						"phrase".equals(val) ? PHRASE : 
						// defaulting to all
						ALL
			);
		}

		// Input parameters in charting expression terminology
		public String contentValue = ""; // RS expression
		public boolean contentTitleOnly = false; // apply title intersection if true
		public boolean contentCaseSensitive = false; // apply case sensitive if true
		public final static int ANY = 1, ALL = 2, PHRASE = 3;
		public int contentMatch;
        public boolean contentRequired = false;
		
		public ArrayList<String> labels;
		public int labelsMatch;
		
		public ArrayList<String> projects;
		
		public int dateType = DATE_OTHER;
		public String dateOther;
		public String dateRange; // RS expression
		public String dateRangeStart;
		public String dateRangeEnd;
		public String dateAfter;
		public String dateBefore;

        public ArrayList<String> authors;
		
		public boolean optionsSameParagraph;
		public int optionsChunk;
		public String optionsSort;
		public String optionsVolume;
	}
	
	private String search = null;
	private int errors = 0;
	private String rserror = null;
	
	@Override
    public String getStickyParams() {
		String ret = STICKY_BY_DEFAULT;
		String sticky = super.getStickyParams();
		if (sticky != null) {
			ret += "," + sticky;
		}
        return ret;
    }
	
	public int getSearchProcessingErrors() {
		return errors;
	}

    @Override
	public String getRapidSelectorError() {
		return this.rserror;
	}

	@Override
	public String getRapidSelectorExpr(Context context) {
        boolean search_exec = SimpleProperties.loadBoolean(context.getUrl(), FM_SEARCH_EXEC, true);

        if (!search_exec) {
            return null;
        }

        // Any error bit left by an earlier search2rs call on this parser suppresses the expression
        // for the rest of its life, since errors is never reset.
        if (errors != 0) {
            return null; // avoid any cascading errors
        }

        String rs = super.getRapidSelectorExpr(context);
        // trimToEmpty turns a null from search2rs into "", so with a non-null rs the result is rs
        // plus a trailing space.
        String search = StringUtils.trimToEmpty(search2rs(context, rs));
        if (rs != null) {
            // The "/" moves to the front so the combined string still starts with it, e.g. rs "x"
            // and search "/y" give "/x /y".
            if (StringUtil.startsWith(search, '/')) {
                // if the leadning char is "/", we are processing an RS pattern and this form is assumed to be disabled
                search = "/" + rs + " " + search;
            } else {
                search = rs + " " + search;
            }
        }
        return search;
	}

	public String search2rs(Context context, String suppliedRSExpr) {
        // Results are cached per parser instance, so a second call ignores the context and
        // supplied expression and returns the first result, including a cached null never being
        // cached (null falls through and rebuilds).
        if (search != null) {
            return search;
        }

        // build a form data pojo to access the inputs
        SearchFormData formdata = new SearchFormData(context.getUrl());

        String ret = null;
        String searchexp = formdata.contentValue;

        // nothing to search for: fall back to the search navigation
        if (searchexp.isBlank() 
                && StringUtils.isBlank(suppliedRSExpr) 
                && formdata.hasNonContentSearches() == false) {

            StringBuilder exp = new StringBuilder(50);

            if (formdata.projects.isEmpty()) {
                exp.append("::* ");
            } else {
                StringUtil.getNullSkippingJoiner(' ').appendTo(exp, formdata.projects.stream().map(p -> "::"+p).iterator()).append(' ');
            }
            exp.append("type search");

            // no further processing
            return exp.toString();
        }

        boolean searchPresent = !searchexp.isBlank();

        // contentRequired defaults to true, so criteria without text yield null unless the form
        // turns it off.
        if (formdata.contentRequired && !searchPresent) {
            // there's no search
            return null;
        }

        // Checks only the first non-blank character, so a leading "/" after spaces still counts;
        // the raw, untrimmed expression is cached and returned.
        if (searchPresent && searchexp.trim().charAt(0) == '/') {
            // bail out if an old-style search was used to fill
            // the form -- the form itself is now disabled
            this.search = searchexp;
            return search;
        }

        // pre-processing check to allow numeric projects without a leading colon
        if (searchPresent && isNumberWithNoLeadingZeroAndAllProjects(searchexp.trim(), context)) {
            // we'll continue without checking the RapidSelector navigation
        } else if (searchPresent) {
            RapidSelector rs = context.getRapidSelector();
            // Works on a copy so removing the find does not change the context URL.
            TractionUrl in = context.getUrl().copy();

            // remove any existing find to get back to "root"
            in.removeFind();

            // see if the search expression is a plain navigation
            TractionUrl out = rs.processNavigation(in, searchexp);

            // if no navigation was possible then use the expression as is
            if (out == null || out.getFind() == null) {
                // see check for this at the top of the method
                this.search = searchexp;
                return search;
            }
        }

		// make a mutable list
        ArrayList<String> inlineProjects = new ArrayList<String>();
		RapidSelector rs = context.getRapidSelector();
		
		// Phrase searches keep project references in the text, since they are matched literally
		// inside the quoted phrase.
		if (formdata.contentMatch != SearchFormData.PHRASE) {
			// Project references written in the search text are moved into inlineProjects and
			// removed from the expression.
			searchexp = rs.extractProjects(context.getUrl(), searchexp, inlineProjects);
		}

        List<String> subexpressions = new ArrayList<String>();
		try {
			
			// Input in RS Expression format here
			
			if (StringUtils.isNotBlank(searchexp)) {

                StringBuilder exp = new StringBuilder(50);
				if (formdata.contentCaseSensitive) {
                    exp.append("C");
				} else {
                    exp.append("c");
				}

				String result;
				switch (formdata.contentMatch) {
				case SearchFormData.PHRASE:
                    exp.append("(\"").append(cleanupPhrase(searchexp)).append("\")");
                    result = exp.toString();
					break;
				case SearchFormData.ALL:
					// wrap the searchexp in parens so all the sub expressions are kept intact
                    exp.append("(").append(searchexp).append(")");
                    result = context.getSdkFactory().createInfixExpression(exp.toString(), SearchFormData.ALL, (Project[]) null, context).getInfixExpression();
					break;
				case SearchFormData.ANY:				
				default:
					// wrap the searchexp in parens so all the sub expressions are kept intact
                    exp.append("(").append(searchexp).append(")");
                    result = context.getSdkFactory().createInfixExpression(exp.toString(), SearchFormData.ANY, (Project[]) null, context).getInfixExpression();
					break;
				}

                subexpressions.add(result);
			}
		} catch (InvalidSearchException ise) {
			errors |= ERROR_BAD_SEARCH_EXP;
		} catch (Exception e) {
			// error parsing the expression
			errors |= ERROR_BAD_SEARCH_EXP;
			Debug.log.println("Error while processing search [ " + searchexp + " ]");
			e.printStackTrace(Debug.log);
			
			// set the rsin tag so the previously input value gets rawpopulated
			reqdata.setValue("rsin", searchexp);
			
			rserror = "not recognized";
			return null;
		}
        
		// Title only: the content terms and n(0) are joined inside one item(...), e.g. "item((
		// c(x) and n(0) ))" style, replacing earlier subexpressions.
		if (formdata.contentTitleOnly) {
            subexpressions.add("n(0)");
            String intersection = "item" + getParenthesizedInfixExpression("and", subexpressions);
			// clear out to prevent duplicate intersection
            subexpressions.clear();
            // the sole subexpression now carries the intersection expression
            subexpressions.add(intersection);
        }

		if (CollectionsUtil.isNullOrEmpty(formdata.authors) == false) {
			// combine like the labels
            subexpressions.add("a" + getParenthesizedInfixExpression("or", formdata.authors.iterator()));
		}
		
		if (formdata.labels.isEmpty() == false) {
            // Modifies formdata.labels in place; later the same prefixed labels are appended to
            // the builder.
            prefixWithColons(formdata.labels);

            // apply either disjunction or conjunction depending on the search settings
            switch (formdata.labelsMatch) {
			case SearchFormData.ALL:
                subexpressions.add(getParenthesizedInfixExpression("and", formdata.labels.iterator()));
                break;
			case SearchFormData.ANY:
			default:
                subexpressions.add(getParenthesizedInfixExpression("or", formdata.labels.iterator()));
                break;
			}

			// label projects only apply when labels are specified
			if (formdata.projects.isEmpty() == false) {
                // Prefixes a copy so formdata.projects keeps its plain names for the later prepend
                // with "::".
                final ArrayList<String> projcopy = new ArrayList<String>(formdata.projects);
                prefix("::", projcopy);
                subexpressions.add(getParenthesizedInfixExpression("or", projcopy.iterator()));
			}
		}
		
        String almostThere = getParenthesizedInfixExpression("and", subexpressions);
        StringBuilder exp = new StringBuilder(50);
        if (StringUtils.isNotBlank(almostThere)) {
            // Same-paragraph matching joins the terms inside one item, otherwise inside one entry.
            if (formdata.optionsSameParagraph) {
                exp.append("item").append(almostThere);
            } else {
                exp.append("entry").append(almostThere);
            }
        }
				
        StringBuilder rsExpBuilder = new StringBuilder(50);
        rsExpBuilder.append(formdata.optionsVolume);
        rsExpBuilder.append(' ');
        

		// Blank project names are dropped and "::" is added only where missing; inline projects
		// are appended as returned.
		if (!formdata.projects.isEmpty() || !inlineProjects.isEmpty()) { 
            StringUtil.getNullSkippingJoiner(' ').appendTo(rsExpBuilder, 
                    formdata.projects.stream()
                    .map(StringUtils::trimToNull)
                    .filter(Objects::nonNull)
                    .map(p -> StringUtils.prependIfMissing(p, "::"))
                    .iterator()); 
			
			// if there are inline projects specified then use them as well
            for (String cur : inlineProjects) {
                rsExpBuilder.append(' ').append(cur);
			}

		} else {
			// no projects given: search all of them
            rsExpBuilder.append(' ').append("::*");
		}
				
		// With no date_type parameter, text searches cover all dates and criteria-only searches
		// add no date term.
		if (formdata.dateType == SearchFormData.DATE_UNSPECIFIED) {
			// determine based on other present params 
			formdata.dateType = searchPresent ? SearchFormData.DATE_ALL : SearchFormData.DATE_NONE;
		}
		
		switch (formdata.dateType) {
		case SearchFormData.DATE_NONE:
			// do nothing
			break;
			
		case SearchFormData.DATE_ALL:
			rsExpBuilder.append(" all ");
			break;
			
		case SearchFormData.DATE_AFTER:
			if (!checkDateIsOK(formdata.dateAfter)) {
				errors |= ERROR_NO_DATE_AFTER;
				break;
			}
			
			// the range is closed with today's date; Calendar months are zero based
			Calendar cal = DateFormats.getGregorianCalendar();
			// Calendar.MONTH is zero based, so one is added; e.g. March 5 2024 gives "3/5/2024".
			String today = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.YEAR);
			rsExpBuilder.append(' ').append(formdata.dateAfter.trim()).append('-').append(today).append(' ');
			break;
			
		case SearchFormData.DATE_BEFORE:
			if (!checkDateIsOK(formdata.dateBefore)) {
				errors |= ERROR_NO_DATE_BEFORE;
				break;
			}
			
			// the range starts at the date of the first entry
			cal = DateFormats.getGregorianCalendar();
			// Uses the journal's first entry date as the open start of a "before" range.
			cal.setTime(context.getJournal().getFirstEntryDate());
			String firstday = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.YEAR);
			rsExpBuilder.append(' ').append(firstday).append('-').append(formdata.dateBefore.trim()).append(' ');
			break;
            
		case SearchFormData.DATE_RANGE:
			// A single range expression takes precedence; start and end are used only when
			// date_range is absent.
			if (formdata.dateRange != null) {
				if (!checkDateIsOK(formdata.dateRange)) {
					errors |= ERROR_NO_DATE_RANGE;
					break;
				}
				
				rsExpBuilder.append(' ').append(formdata.dateRange.trim());
			} else {
				boolean startOK = checkDateIsOK(formdata.dateRangeStart);
				boolean endOK = checkDateIsOK(formdata.dateRangeEnd);
				if (startOK && endOK) {
                    rsExpBuilder.append(' ').append(formdata.dateRangeStart.trim()).append('-').append(formdata.dateRangeEnd.trim()).append(' ');
                } else {
					// Each missing end sets its own bit, so both can be reported together.
					if (!startOK) errors |= ERROR_NO_DATE_START;
					if (!endOK) errors |= ERROR_NO_DATE_END;
				}
			}
			break;
		
		case SearchFormData.DATE_OTHER:
            // dateOther may be null when the named parameter is missing; nothing is appended then.
            if (formdata.dateOther != null) {
                rsExpBuilder.append(' ').append(formdata.dateOther).append(' ');
            }
			break;
			
		default:
			// do nothing
			break;
		}
		
		// Allow labels or it wont' show up
		if (formdata.labels.isEmpty()) {
            // Appends " c " when no labels are given so results are not filtered out by label.
            rsExpBuilder.append(" c ");
		} else {
			for (String ln : formdata.labels) {
                rsExpBuilder.append(ln).append(' ');
			}
		}

		if (formdata.optionsSort != null) { 
            rsExpBuilder.append(formdata.optionsSort).append(' ');
		}
		
		if (formdata.optionsChunk != -1) {
            rsExpBuilder.append("chunk ").append(formdata.optionsChunk).append(' ');
		}
		
        rsExpBuilder.append(exp);
		
		// Any error leaves ret null, but the null is still cached below and the URL still updated.
		if (errors == 0) {
            ret = String.valueOf(rsExpBuilder);
        }

		// record the normalized date range on the url when it isn't set yet
		if (context.getUrl().getParameter("normaledate") == null) {
			TractionUrl url = context.getUrl().copy();
			url.setParameter("normalsdate", url.getSdate());
			url.setParameter("normaledate", url.getFqedate());							
			context.setUrl(url);
		}
		
		this.search = ret;
        return ret;
    }

	private final boolean isNumberWithNoLeadingZeroAndAllProjects(String searchexp, Context context) {
		// numbers with a leading zero are treated as searches
		if (searchexp.charAt(0) == '0') {
            return false;
        }

		// quick scan to see that they're all number chars
        for (char c : searchexp.toCharArray()) {
            if (c < '0' || c > '9') {
                return false;
            }
		}
		

		// _and_ all projects are in play with access to more than one project
		return context.getUrl().isProjStar() && context.getJournal().getProjects(context).getAccess().length > 1;
	}
}
