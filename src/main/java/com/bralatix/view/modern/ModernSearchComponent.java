/*
 * Builds the advanced-search form and turns its submitted values into a rapid selector expression.
 * The constructor checks which form the request came from, creates the SearchCookie and parses
 * every form parameter into FormData. process combines those values into one search string of
 * project, date and label prefixes followed by an infix content expression. Each problem it finds
 * sets a bit in the shared errors field. display then redraws the form from FormData and the
 * SearchCookie section flags, reading those error bits to print messages, so it must run after
 * process for them to appear.
 */
package com.bralatix.view.modern;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.form.SearchFormParser;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.template.modern.ModernEntry;
import com.bralatix.view.ClassicTractionView;
import com.bralatix.view.modern.html.modernSearch;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/*
 * A search component made to be used within other forms (derived from simple search)
 */
@Deprecated
public class ModernSearchComponent {

	// constants
	public static final String CHECKED_VALUE = "1";

	/**
	 * Comma-separated parameter names that ModernSearch passes as stickyparams on the redirect.
	 */
	public static final String OUTGOING_STICKY_BY_DEFAULT = "normalsdate,normaledate,normalproj,form";

	// form identifiers
	public static final String HEADER_FORM = "headerform";
	public static final String SEARCH_FORM = "searchform";

	// param form elements
	public static final String FORM_CO_SEARCH_FOR = "searchfor";
	public static final String FORM_CO_TITLE_ONLY = "titleonly";
	public static final String FORM_CO_CASE_SENSITIVE = "casesensitive";
	public static final String FORM_CO_ANYALLPHRASE = "anyallphrase";
	
	public static final String FORM_LA_LABELNAMES = "labelnames";
	public static final String FORM_LA_ANYALL = "labelanyall";
	
	public static final String FORM_PR_SELECTED = "projselected";
	public static final String FORM_PR_ALLSEL = "projallsel";
	
	public static final String FORM_DT_BYDATE_RADIO = "bydateradio";
	public static final String FORM_DT_LAST_N_DAYS = "lastndays";
	public static final String FORM_DT_AFTER_DATE = "afterdate";
	public static final String FORM_DT_BEFORE_DATE = "beforedate";
	public static final String FORM_DT_FROM_DATE = "fromdate";
	public static final String FORM_DT_TO_DATE = "todate";

	public static final String FORM_AU_AUTHORS = "authors";

	public static final String FORM_OP_SAMEPARA = "samepara";

	// triggers
	public static final String TRIGGER_CANCEL = "Cancel";
	public static final String TRIGGER_SEARCH = "Search";

	// context we need
	private final Context context;

	private final ClassicTractionView view;

	private final CJournalRequest jreq;

	private final FormData formdata;

	// searchcookie needs to be visible
	private final SearchCookie sc;

	// true if came from seach form -- user hit SEARCH from this form
	private final boolean fromSearchForm;

	// true if came from something with a modernheader (modern entry or modern header)
	private final boolean fromModernHeader;

	private final boolean fromNewsHeader;

	// errors and noerrors
	private int errors = 0;
	/**
	 * Bit flags OR-ed into errors, so one failed search can report several problems at once, e.g.
	 * NO_FROM_DATE|NO_TO_DATE = 24.
	 */
	private static final int NO_SEARCH_EXP = 1;
	private static final int NO_AFTER_DATE = 2;
	private static final int NO_BEFORE_DATE = 4;
	private static final int NO_FROM_DATE = 8;
	private static final int NO_TO_DATE = 16;
	private static final int BAD_SEARCH_EXP = 32;

	/**
	 * Default constructor.
	 */
	public ModernSearchComponent(Context context, ClassicTractionView view) {
		this.context = context;
		this.view = view;

		CTractionUrl url = context.getUrl();

		// see from where we are coming
		fromSearchForm = url.getParameter(SEARCH_FORM) != null;
		// Each flag depends only on whether its parameter is present, not on its value.
		fromModernHeader = url.getParameter(HEADER_FORM) != null;
		fromNewsHeader = url.getParameter("newsform") != null;

		// determine the source of the searchcookie depending on how we came here
		int source;
		// The header form wins over the search form, and the search form wins over the news form.
		// The chosen code is passed to SearchCookie unchanged.
		if (fromModernHeader) {
			source = 3;
		}
		else if (fromSearchForm) {
			source = 1;
		}
		else if (fromNewsHeader) {
			source = 4;
		}
		else {
			source = 0;
		}


		sc = new SearchCookie(context, url, source);

		jreq = view.getMainJournalRequest();

		// Created last because FormData's constructor reads fromSearchForm and context, which must
		// already be assigned.
		formdata = new FormData(url);
	}

	public SearchCookie getSearchCookie() {
		return sc;
	}

	/**
	 * Holds the parsed search form values
	 */
	class FormData {
		/**
		 * The DATE_* codes record the chosen date radio button. LAST_* values are day counts that
		 * process and display match exactly. ANY/ALL/PHRASE are the any/all/phrase radio choices.
		 */
		public static final int DATE_ANYTIME = 1;
		public static final int DATE_LAST_N = 2;
		public static final int DATE_AFTER = 3;
		public static final int DATE_BEFORE = 4;
		public static final int DATE_FROM_TO = 5;
		public static final int LAST_7_DAYS = 7;
		public static final int LAST_30_DAYS = 30;
		public static final int LAST_60_DAYS = 60;
		public static final int LAST_6_MONTHS = 183;
		public static final int LAST_YEAR = 365;
		public static final int ANY = 1;
		public static final int ALL = 2;
		public static final int PHRASE = 3;
		public String searchfor;

		public FormData(CTractionUrl url) {
			// get searchfor
			searchfor = url.getParameter(FORM_CO_SEARCH_FOR);
			// Blank input becomes an empty string, so later code can test it without a null check.
			if (StringUtils.isBlank(searchfor)) {
				searchfor = "";
			}

			// only get titleonly and casesensitive if from a searchform
			if (fromSearchForm) {
				// Field initializers run before this body, so when the request did not come from
				// the search form, both options stay false.
				inTitleOnly = parseBoolean(url.getParameter(FORM_CO_TITLE_ONLY));
				caseSensitive = parseBoolean(url.getParameter(FORM_CO_CASE_SENSITIVE));
			}

			// anyallphrase, anything not specified is defaulted to "all", aka radio button numbers
			contentAnyAllPhrase = parseAnyAllPhrase(url.getParameter(FORM_CO_ANYALLPHRASE));

			// parse labelstr into labelnames
			labelstr = StringUtils.defaultString(url.getParameter(FORM_LA_LABELNAMES));
			// Each label gets a leading ':' if it lacks one, and duplicates are then dropped
			// keeping first-seen order, e.g. "foo, :bar foo" gives [":foo", ":bar"].
			labels = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(labelstr).stream()
				.map(lnStr -> Strings.CS.prependIfMissing(lnStr, ":"))
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));

			// labelanyall, anything not specified is defaulted to "all", aka radio button numbers
			labelAnyAll = parseAnyAllPhrase(url.getParameter(FORM_LA_ANYALL));

			// projects selected in the search form, else the requested projects, else none (all projects)
			String prSelected = url.getParameter(FORM_PR_SELECTED);
			// When the search form supplied a selection, that selection is used. Otherwise the
			// request's own projects are used unless it is the all-projects request. An empty list
			// means no project restriction.
			if (fromSearchForm && prSelected != null) {
				projects = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(prSelected);
			}
			else if (!url.isProjStar()) {
				projects = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(context.getFormParser().getProject());
			}
			else {
				projects = new ArrayList<>();
			}

			// date radio choice, defaults to anytime
			String byDateRadioVal = url.getParameter(FORM_DT_BYDATE_RADIO);
			if (byDateRadioVal == null) {
				byDateRadio = DATE_ANYTIME;
			}
			else {
				// Unknown radio values fall back to DATE_ANYTIME, just as a missing one does.
				if ("lastn".equals(byDateRadioVal)) {
					byDateRadio = DATE_LAST_N;
				}
				else if ("after".equals(byDateRadioVal)) {
					byDateRadio = DATE_AFTER;
				}
				else if ("before".equals(byDateRadioVal)) {
					byDateRadio = DATE_BEFORE;
				}
				else if ("fromto".equals(byDateRadioVal)) {
					byDateRadio = DATE_FROM_TO;
				}
				else {
					byDateRadio = DATE_ANYTIME;
				}
			}

			// LAST_30_DAYS is the default passed to the conversion. A value outside the LAST_* set
			// is kept here, but process adds no date part for it.
			lastNdays = NativeTypeConversion.stringToInt(url.getParameter(FORM_DT_LAST_N_DAYS), LAST_30_DAYS);

			// date fields as entered
			afterDate = url.getParameter(FORM_DT_AFTER_DATE);
			beforeDate = url.getParameter(FORM_DT_BEFORE_DATE);
			fromDate = url.getParameter(FORM_DT_FROM_DATE);
			toDate = url.getParameter(FORM_DT_TO_DATE);

			// same paragraph checkbox
			sameParagraph = parseBoolean(url.getParameter(FORM_OP_SAMEPARA));

			// authors
			authorstr = StringUtils.defaultString(url.getParameter(FORM_AU_AUTHORS));
			// Authors go into a set, so repeated names collapse into one.
			authors = StringSplitUtil.parseCommaSpaceSemicolonSeperatedSetSkippingQuoted(authorstr);
		}

		private boolean parseBoolean(String val) {
			// A checkbox counts as set only when its value is exactly "1".
			return CHECKED_VALUE.equals(val);
		}

		private int parseAnyAllPhrase(String val) {
			// A null or unrecognized value maps to ALL.
			return "any".equals(val) ? ANY : "all".equals(val) ? ALL : "phrase".equals(val) ? PHRASE : ALL;
		}

		public boolean inTitleOnly = false;
		public boolean caseSensitive = false;
		public int contentAnyAllPhrase;
		public String labelstr;
		public ArrayList<String> labels;
		public int labelAnyAll;

		public List<?> projects;
		public int byDateRadio;
		public int lastNdays;
		public String afterDate, beforeDate, fromDate, toDate;

		public String authorstr;
		public Set<String> authors;

		public boolean sameParagraph;
	}

	/**
	 * Returns the full rapid selector string only for the Search trigger with no recorded errors,
	 * and null otherwise. Errors accumulate in the errors field rather than being thrown.
	 */
	public String process(String trigger) throws IOException {
		String ret = null;

		if (TRIGGER_CANCEL.equals(trigger)) {
			// cancel is easy
			view.cancel();
		}
		else if (TRIGGER_SEARCH.equals(trigger)) {
			// collect the subexpressions
			Vector<String> subexpressions = new Vector<>();

			// make content expression
			String exp = null;
			String searchexp = formdata.searchfor;
			try {
				// start with content expression
				if (StringUtils.isNotBlank(searchexp)) {
					// add case sensitivity (do the lower cased part so the joins work)
					exp = "";
					// The leading letter 'C' or 'c' reflects the case-sensitive checkbox and comes
					// before the parenthesized terms.
					if (formdata.caseSensitive) {
						exp += "C";
					}
					else {
						exp += "c";
					}

					// make the infix expression
					switch (formdata.contentAnyAllPhrase) {
						// ALL parses "c(words)" with default joining. PHRASE quotes the cleaned
						// phrase and skips parsing. Any other value parses with IMPLIED_OR so the
						// words become alternatives.
						case FormData.ALL:
							exp += '(' + searchexp + ')';
							exp = context.getSdkFactory().createInfixExpression(exp).getInfixExpression();
							break;

						case FormData.PHRASE:
							exp += "(\"" + SearchFormParser.cleanupPhrase(searchexp) + "\")";
							break;

						default:
							// "any": adjacent words are joined by OR instead of the default AND
							exp += '(' + searchexp + ')';
							exp = context.getSdkFactory().createInfixExpression(exp, SearchExpression.IMPLIED_OR, (Project) null).getInfixExpression();
							break;
					}
				}

				// now put it in the vector
				if (exp != null) {
					subexpressions.addElement(exp);
				}
			}
			catch (InvalidSearchException ise) {
				// A parse failure leaves the content term out and flags the error, so process
				// returns null.
				errors |= BAD_SEARCH_EXP;
			}

			// maybe restrict to titles
			if (formdata.inTitleOnly) {
				// The content term and this extra term are combined with AND under FUNCTION_ITEM.
				// That single result then replaces everything collected so far.
				subexpressions.addElement("n(0)");
				String content = SearchExpressionBuilder.FUNCTION_ITEM.getInfix(
					subexpressions, SearchExpressionBuilder.StandardBinaryOperator.AND);
				subexpressions.removeAllElements();
				subexpressions.addElement(content);
			}

			// get the author parenthesized expression
			if (!CollectionsUtil.isNullOrEmpty(formdata.authors)) {
				subexpressions.addElement(SearchExpressionBuilder.getAnyAuthorExpressionByNameOrEmail(formdata.authors));
			}

			// get the label parenthesized expression -- any or all
			if (!formdata.labels.isEmpty()) {
				// ALL joins the labels with AND; ANY, and any other value, joins them with OR.
				switch (formdata.labelAnyAll) {
					case FormData.ALL:
						subexpressions.addElement(SearchExpressionBuilder.getParenthesizedExpression(
							formdata.labels,
							SearchExpressionBuilder.StandardBinaryOperator.AND));
						break;

					default:
						subexpressions.addElement(SearchExpressionBuilder.getParenthesizedExpression(
							formdata.labels,
							SearchExpressionBuilder.StandardBinaryOperator.OR));
						break;
				}
			}

			// now make the complete expression
			SearchExpressionBuilder.FunctionOperator<String> scopeOperator = formdata.sameParagraph ?
				SearchExpressionBuilder.FUNCTION_ITEM
				:
				SearchExpressionBuilder.FUNCTION_ENTRY;
			// With sameParagraph the terms are scoped by FUNCTION_ITEM, otherwise by
			// FUNCTION_ENTRY, and they are always joined with AND.
			exp = scopeOperator.getInfix(subexpressions, SearchExpressionBuilder.StandardBinaryOperator.AND);
			StringBuilder rsExp = new StringBuilder();

			// selected projects, otherwise all projects, aka projstar
			if (sc.projectAllSel != 0 && !formdata.projects.isEmpty()) {
				// The joiner adds no leading space, e.g. projects [a, b] give "::a ::b", while the
				// all-projects branch below starts with a space. The date parts supply the
				// separating space.
				StringUtil.getNullSkippingJoiner(' ').appendTo(rsExp, formdata.projects.stream().map(project -> "::" + project).iterator());
			}
			else {
				rsExp.append(' ').append("::*");
			}

			// handle the dates the  radio way
			switch (formdata.byDateRadio) {
				case FormData.DATE_ANYTIME:
					rsExp.append(' ').append("all").append(' ');
					break;

				case FormData.DATE_LAST_N:
					// The day offset is one less than the chosen count (7 to 6, 30 to 29, 60 to
					// 59). The two month choices map to 5 and 11.
					switch (formdata.lastNdays) {
						case FormData.LAST_7_DAYS:
							rsExp.append(" t day --6 ");
							break;
						case FormData.LAST_30_DAYS:
							rsExp.append(" t day --29 ");
							break;
						case FormData.LAST_60_DAYS:
							rsExp.append(" t day --59 ");
							break;
						case FormData.LAST_6_MONTHS:
							rsExp.append(" t month --5 ");
							break;
						case FormData.LAST_YEAR:
							rsExp.append(" t month --11 ");
							break;
						default:
							// bad number
							break;
					}
					break;

				case FormData.DATE_AFTER:
					boolean afterOK = checkDateIsOK(formdata.afterDate);
					// On error the date part is skipped entirely, and the set flag makes the
					// method return null anyway.
					if (!afterOK) {
						errors |= NO_AFTER_DATE;
						break;
					}

					// The range runs from the entered date to the date parts of the calendar from
					// DateFormats.getGregorianCalendar().
					rsExp.append(' ').append(formdata.afterDate.trim()).append('-');
					SearchFormParser.appendDatePartsRs(rsExp, DateFormats.getGregorianCalendar());
					rsExp.append(' ');
					break;

				case FormData.DATE_BEFORE:
					boolean beforeOK = checkDateIsOK(formdata.beforeDate);
					if (!beforeOK) {
						errors |= NO_BEFORE_DATE;
						break;
					}

					// range runs from the first entry date up to the before date
					rsExp.append(' ');
					Calendar cal = DateFormats.getGregorianCalendar();
					// The range starts at the date of the journal's first entry.
					cal.setTime(context.getJournal().getFirstEntryDate());
					SearchFormParser.appendDatePartsRs(rsExp, cal);
					rsExp.append('-').append(formdata.beforeDate.trim()).append(' ');
					break;

				case FormData.DATE_FROM_TO:
					boolean fromOK = checkDateIsOK(formdata.fromDate);
					boolean toOK = checkDateIsOK(formdata.toDate);
					// Both dates are needed, and each missing one sets its own flag so display can
					// report both.
					if (fromOK && toOK) {
						rsExp.append(' ').append(formdata.fromDate.trim()).append('-').append(formdata.toDate.trim()).append(' ');
					}
					else {
						if (!fromOK) {
							errors |= NO_FROM_DATE;
						}
						if (!toOK) {
							errors |= NO_TO_DATE;
						}
					}
					break;

				default:
					// nothing is there
					rsExp.append(' ').append("all").append(' ');
					break;
			}

			// labelnames
			if (formdata.labels.isEmpty()) {
				// we have no labels ... use all
				rsExp.append(" c ");
			}
			else {
				// Each label is followed by a space, which also separates the last one from the
				// infix expression appended next.
				for (int i = 0; i < formdata.labels.size(); i++) {
					rsExp.append(formdata.labels.get(i)).append(' ');
				}
			}

			// tack on all the infix expressions
			rsExp.append(exp);

			// Any flag set by this or an earlier call suppresses the result.
			if (errors == 0) {
				// return it for processing
				ret = rsExp.toString();
			}
		}

		return ret;
	}

	/**
	 * Only presence is tested here; the date format is not checked.
	 */
	private static final boolean checkDateIsOK(String date) {
		// only checks that a date was entered
		return StringUtils.isNotBlank(date);
	}

	/**
	 * Escapes the five HTML-special characters, e.g. a<"b" becomes a&lt;&quot;b&quot;.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * formInnerWidth is passed to the template before formOuterWidth. Every section is written in
	 * a fixed order, and the SearchCookie show flags decide which section bodies appear.
	 */
	public void display(PrintWriter out,
						int formOuterWidth,
						int formInnerWidth)
		throws IOException {
		UserAgent ua = context.getUserAgent();
		modernSearch ms = new modernSearch(String.valueOf(formInnerWidth), String.valueOf(formOuterWidth),
			ua.getProperty("modern_insertlabel_window_features"),
			ua.getProperty("modern_insertlabel_window_height"),
			ua.getProperty("modern_insertlabel_window_width"));


		ms.writeBeginSearchComponent(out);

		// create form submit url and add hidden parameter fields and keywords
		TractionUrl url = context.getUrl().copy();
		// These copies of the current dates and project travel with the form as hidden fields, so
		// a later submit can restore them.
		url.setParameter("normalsdate", url.getSdate());
		url.setParameter("normaledate", url.getEdate());
		url.setParameter("normalproj", url.isProjStar() ? "*" : url.getProj());

		// hidden elements
		out.println(url.toForm());
		view.writeHiddenFormElements(out);

		ms.writeAfterFormHiddens(out);

		// get any processing error from rapid selector or other errors
		String error = context.getFormParser().getRapidSelectorError();
		if (error != null) {
			// String.valueOf turns a missing previous expression into the text "null" before
			// escaping.
			ms.writeProcessingError(out, "Search Processing Failed<br>" + escapeHtml(String.valueOf(context.getFormParser().getPreviousRapidSelectorExpr())));
		}

		if ((errors & NO_SEARCH_EXP) != 0) {
			ms.writeProcessingError(out, "No Search Specified.");
		}

		if ((errors & BAD_SEARCH_EXP) != 0) {
			ms.writeProcessingError(out, "Bad Search Expression.");
		}

		ms.writeAfterProcessingError(out);

		ms.writeSearchByContentChk(out,
			HtmlUtil.chk(sc.showByContent));
		if (sc.showByContent) {
			ms.writeSearchByContent(out,
				formdata.searchfor,
				HtmlUtil.chk(formdata.inTitleOnly),
				HtmlUtil.chk(formdata.contentAnyAllPhrase == FormData.ANY),
				HtmlUtil.chk(formdata.caseSensitive),
				HtmlUtil.chk(formdata.contentAnyAllPhrase == FormData.ALL),
				HtmlUtil.chk(formdata.contentAnyAllPhrase == FormData.PHRASE));
		}
		ms.writeSearchByDateChk(out, HtmlUtil.chk(sc.showByDate));
		if (sc.showByDate) {
			ms.writeSearchByDate(
				out,
				HtmlUtil.chk(
					formdata.byDateRadio == FormData.DATE_ANYTIME
				),
				HtmlUtil.chk(
					formdata.byDateRadio == FormData.DATE_LAST_N
				),
				HtmlUtil.sel(formdata.lastNdays == FormData.LAST_7_DAYS),
				HtmlUtil.sel(formdata.lastNdays == FormData.LAST_30_DAYS),
				HtmlUtil.sel(formdata.lastNdays == FormData.LAST_60_DAYS),
				HtmlUtil.sel(formdata.lastNdays == FormData.LAST_6_MONTHS),
				HtmlUtil.sel(formdata.lastNdays == FormData.LAST_YEAR),
				HtmlUtil.chk(
					formdata.byDateRadio == FormData.DATE_AFTER
				),
				StringUtils.defaultString(formdata.afterDate),
				HtmlUtil.chk(
					formdata.byDateRadio == FormData.DATE_BEFORE
				),
				StringUtils.defaultString(formdata.beforeDate),
				HtmlUtil.chk(
					formdata.byDateRadio == FormData.DATE_FROM_TO
				),
				StringUtils.defaultString(formdata.fromDate),
				StringUtils.defaultString(formdata.toDate));

			// processing errors for this section
			if (errors != 0) {
				// After and before errors are exclusive, but the from and to errors can both be
				// shown.
				if ((errors & NO_AFTER_DATE) != 0) {
					ms.writeByDateError(out, "No After Date specified.");
				}
				else if ((errors & NO_BEFORE_DATE) != 0) {
					ms.writeByDateError(out, "No Before Date specified.");
				}
				else {
					if ((errors & NO_FROM_DATE) != 0) {
						ms.writeByDateError(out, "No From Date specified.");
					}
					if ((errors & NO_TO_DATE) != 0) {
						ms.writeByDateError(out, "No To Date specified.");
					}
				}
			}
			ms.writeAfterByDateError(out);
		}
		
		ms.writeSearchByLabelsChk(out, HtmlUtil.chk(sc.showByLabels));
		if (sc.showByLabels) {
			ms.writeSearchByLabels(out,
				formdata.labelstr,
				HtmlUtil.chk(formdata.labelAnyAll == FormData.ANY),
				HtmlUtil.chk(formdata.labelAnyAll == FormData.ALL));
		}
		ms.writeSearchByAuthorsChk(out, HtmlUtil.chk(sc.showByAuthors));
		if (sc.showByAuthors) {
			ms.writeSearchByAuthors(out, StringUtils.defaultString(formdata.authorstr));
		}
		ms.writeSearchByProjectsChk(out, HtmlUtil.chk(sc.showByProjects));
		if (sc.showByProjects) {
			ms.writeSearchByProjects(out,
				HtmlUtil.chk(sc.projectAllSel == 0),
				HtmlUtil.chk(sc.projectAllSel == 1));

			// list of current projects
			Project curproj = jreq.getProject();
			ProjectIterator iter = context.getProjects().getActiveVisibleIterator();
			while (iter.hasNext()) {
				Project cur = iter.next();

				// The request's current project is preselected in the list of active visible
				// projects.
				HtmlUtil.printOption(out, cur.getName(), cur.equals(curproj));
			}

			ms.writeAfterProjects(out);

			// list of selected projects
			List<?> sel = formdata.projects;
			for (int i = 0, size = sel.size(); i < size; i++) {
				// The cast needs each project entry to be a String, as the list parser produces.
				HtmlUtil.printOption(out, (String) sel.get(i), false);
			}
			ms.writeAfterSelectedProjects(out);
		}
		ms.writeDisplayOptionsChk(out, HtmlUtil.chk(sc.showDisplayOptions));
		if (sc.showDisplayOptions) {
			ms.writeDisplayOptions(out);
			int[] CHUNK_SIZES = ModernEntry.CHUNK_SIZES;
			// if user has a number not nicely above, we just add it
			final boolean[] printedChunk = new boolean[]{false};
			// The size matching sc.chunkSize is marked selected. If none matches, e.g. a stored
			// 37, that value is appended as an extra selected option below.
			for (final int chunkSize : CHUNK_SIZES) {
				if (chunkSize == sc.chunkSize) {
					ms.writeChunkSize(out,
						String.valueOf(chunkSize),
						HtmlUtil.sel(true));
					printedChunk[0] = true;
				}
				else {
					ms.writeChunkSize(out,
						String.valueOf(chunkSize),
						HtmlUtil.sel(false));
				}
			}
			if (!printedChunk[0]) {
				ms.writeChunkSize(
					out,
					String.valueOf(sc.chunkSize),
					HtmlUtil.sel(true)
				);
			}
			ms.writeAfterChunkSizes(out, HtmlUtil.chk(formdata.sameParagraph));
		}

		// end table, form, etc
		ms.writeAfterDisplayOptions(out);
	}

	/**
	 * Always returns 0.
	 */
	public int getVolumeIndex() {
		return 0;
	}
}
