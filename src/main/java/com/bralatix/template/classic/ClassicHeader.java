/*
 * Renders the classic-theme page header as one ordered stream of HTML written to the context's
 * writer, with the key object supplying markup between values printed directly. The constructor
 * caches the writer, URL generator, form parser, user and main journal request, and printHeader
 * then uses them in a fixed sequence: the disambiguation check, stylesheets and title, the date
 * and user links, focus-range links with back and forward navigation, the rapid selector and its
 * error, the logo and help, the view icons, search or perspective info, and finally the opening of
 * the footer form. Subclasses can override getHtmlTitle and getViewTitle to change the titles
 * without altering that sequence.
 */
package com.bralatix.template.classic;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.sdk.view.ViewGenUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.view.html.key;

@Deprecated
public class ClassicHeader extends AbstractPrinter {
	
	private static final String EXPIRED_BACKGROUND = "/images/expirebg.gif";
	private static final String READ_ONLY_BACKGROUND = "/images/readonlybg.gif";

	/**
	 * Picks the background attribute for the page: a failed license check takes priority over
	 * read-only mode, and with neither it returns an empty string, so no attribute is added.
	 */
	private final String getPageBackgroundHTML(Context context) {
		if (!ServerAdmin.getLicenseInfo().isOK()) {
			return "background=\"" + EXPIRED_BACKGROUND + "\"";
		} else if (ServerAdmin.isReadOnlyJournal()) {
			return "background=\"" + READ_ONLY_BACKGROUND + "\"";
		} else {
			return "";
		}
	}
	
	/**
	 * Each call returns a new anonymous parameter object for a transparent pixel scaled to 10 by
	 * 10 pixels; the icon is looked up every time getIcon is called, not when the object is
	 * created.
	 */
	public static final IncludeManager.ImageParameters getTransparentPixelParams(final Context context) {
		return new IncludeManager.ImageParameters() {
			@Override
			public final boolean isValid() {
				return true;
			}
			@Override
			public final Icon getIcon() {
				return context.getJournal().getIcon("/images/transparentpixel.gif", context.createCleanJournalRequest())
						.getScaled(Dimensions.getInstanceInPixels(10, 10));
			}
			@Override
			public final boolean omitDimensions() {
				return false;
			}
			@Override
			public final Map<String, String> getOtherAttributes() {
				return Map.of();
			}
			@Override
			public final IncludeManager.Mode getPreferredMode() {
				return IncludeManager.Mode.NORMAL;
			}
			@Override
			public final boolean includeImageDialogAttributes() {
				return false;
			}
			@Override
			public final String getDefaultImageDialogTitle() {
				return "";
			}
			@Override
			public final Icon getAlternativeIconForImageDialog() {
				return null;
			}
		};
	}

	protected ViewGenUtil util;
	protected PrintWriter out;
	protected FormParser formparser;	
	protected TractionUrlGenerator urlgen;
	protected User user;
	protected CJournalRequest jreq;
	/**
	 * Writes the fixed markup fragments; its calls must stay interleaved with the direct prints in
	 * printHeader's order, since each fragment surrounds the value printed next to it.
	 */
	protected key htmlKey = new key();

	public final static String TITLEIMG_PROPERTY = "titleimg";
	public final static String VIEWNAME_PROPERTY = "viewname";
	public final static String HELPLINK_PROPERTY = "helplink";

	/**
	 * Constructor gets the relevant objects and sets convenience variables.
	 */
	public ClassicHeader(ViewAssembly assembly) {
		super(assembly);
		out = context.getWriter();
		util = context.getViewGenUtil();
		urlgen = context.getUrl().getUrlGenerator();
		formparser = context.getFormParser();
		user = context.getUser();
		// The main journal request is read once here, so the title and project methods report the
		// project of this request.
		jreq = getMainJournalRequest();
	}

	/**
	 * Returns the title to be placed in the HTML title tag.
	 */
	public String getHtmlTitle() {
		// For example, project "Ops" with viewname "Daily" gives "Ops Daily"; without the property
		// the title is just the project name.
		String title = jreq.getProject().getName();
		String viewname = viewConfig().getProperty(VIEWNAME_PROPERTY);
		if (viewname != null)
			title += " " + viewname;
		return title;
	}

	/**
	 * Returns the large icon view title displayed in the header.
	 */
	public String getViewTitle() {
		// Returns the property as it is, and printHeader prints it without escaping; an unset
		// property yields null, which PrintWriter prints as "null".
		return viewConfig().getProperty(TITLEIMG_PROPERTY);
	}

	public String getViewProject() {
		return jreq.getProject().getName();
	}

	@Override
	public void printHeader() throws IOException {
		// if rapid selection selects more than one entry, print a page with
		// a list for the user to select from
		AmbiguousExpression exp = context.getAmbiguousRapidSelectorExpression();
		// A non-null expression means rapid selection matched more than one entry; the
		// disambiguator page replaces the header, and the exception stops the rest of the view
		// from rendering.
		if (exp != null) {
			RsDisambiguator disambiguator = new RsDisambiguator(context, exp, out);
			disambiguator.printDisambiguator();
			throw new ViewCompleteException(); // abort view
		}
	
		// start everything
		htmlKey.writeOpen(out);
	
	
		util.writeStylesheets(out);
	
		htmlKey.writeAfterStylesheets(out);
	
		// a title identifying the project and the perspective
		out.print(getHtmlTitle());
		
		// Computed once and reused for both the date link and the today link further down.
		String todayURL = urlgen.centerOnDate(context.getTodaysDate());
	
		// write the javascript along with the page background
		htmlKey.writeJavaScript(out, getPageBackgroundHTML(context));
	
		// write the rapid selection post form
		htmlKey.writeRapidSelectorForm(out, TractionUrlGenerator.getReadOnlyFormAction());
	
		// the todays-date link
		htmlKey.writeDateLink(out, todayURL);
	
		// long-format todays-date
		DateFormat long_date = DateFormats.getDateInstance(DateFormat.LONG);
		String today = long_date.format(context.getTodaysDate());
		out.print(today);
	
		// preferences link
		htmlKey.writeUserId(out, urlgen.userSettings(user));
		out.print(user.getName());
		
		// before day
		htmlKey.writeBeforeDay(out);

		// get the URL's for focus links
		String dayURL = urlgen.slice(10);
		// Each value passed to slice here is the same value compared with the focus range unit
		// below, so the link for the current unit is shown as active instead of as a link.
		String weekURL = urlgen.slice(11);
		String monthURL = urlgen.slice(12);
		String quarterURL = urlgen.slice(13);
		String yearURL = urlgen.slice(14);
		String allURL = urlgen.slice(15);
	
		// get the current focus slice
		DateRange focusRange = jreq.getFocusRange();
		// At most one of the six links below is active; a unit that matches none of these values
		// leaves all six as inactive links.
		int curSliceUnit = focusRange.getRangeUnit();
	
		// create the focus links
		if (curSliceUnit==10)
			htmlKey.writeActiveDay(out);
		else
			htmlKey.writeInactiveDay(out, dayURL);
		if (curSliceUnit==11)
			htmlKey.writeActiveWeek(out);
		else
			htmlKey.writeInactiveWeek(out, weekURL);
		if (curSliceUnit==12)
			htmlKey.writeActiveMonth(out);
		else
			htmlKey.writeInactiveMonth(out, monthURL);
		if (curSliceUnit==13)
			htmlKey.writeActiveQuarter(out);
		else
			htmlKey.writeInactiveQuarter(out, quarterURL);
		if (curSliceUnit==14)
			htmlKey.writeActiveYear(out);
		else
			htmlKey.writeInactiveYear(out, yearURL);
		if (curSliceUnit==15)
			htmlKey.writeActiveAll(out);
		else
			htmlKey.writeInactiveAll(out, allURL);
		htmlKey.writeToday(out, todayURL);
	
		// before the slice part
		htmlKey.writeBeforeSlice(out);
	
		// the back slice
		htmlKey.writeBackButton(out, urlgen.backSlice());
	
		// a label for the slice
		DateFormat dateformat = util.getDateFormat();
		// Label has the form "begin - end", with both dates in the view's date format.
		String daterange = dateformat.format(focusRange.getBeginDate()) + " - " + dateformat.format(focusRange.getEndDate());
		out.print(daterange);
	
		// the forward button
		htmlKey.writeFwdButton(out, urlgen.forwardSlice());
		
		out.print(context.getUrl().toForm());
		TractionUrl moderntheme = context.getUrl().copy();
		moderntheme.setParameter("theme", "modern");
		// Links to the current page with theme set to modern, opening in a new window; the
		// transparent pixel is its only content.
		HtmlUtil.printBeginLink(out, moderntheme.toString(), ImmutableMap.of("target","_blank"));
		context.getIncludeManager().includeImage(out, getTransparentPixelParams(context), urlgen);
		HtmlUtil.printEndTag(out, "a");
		
		String selectedRsExp = formparser.getPreviousRapidSelectorExpr();
		// With no previous expression the input starts empty instead of showing "null".
		if (selectedRsExp == null)
			selectedRsExp = "";
	
		// start rapid selection
		out.print("<input name=rs size=15 maxlength=100 value=\"" +
				HtmlUtil.getClassicHtmlText(selectedRsExp) + "\" onfocus=\"gotfocus();\">");
		// Emitted right after the input so that getfocus() runs when the input already exists in
		// the page.
		out.print ("<script TYPE=\"text/javascript\" language=\"JavaScript\">getfocus();</script>");
		htmlKey.writeAfterRapidSelector(out);
	
		String rserror = formparser.getRapidSelectorError();
		if (rserror != null) {
			htmlKey.writeStartError(out);
			// For example, error "No match" with expression "abc" prints "No match: [[abc]]".
			out.print(rserror + ": [[" + HtmlUtil.getClassicHtmlText(selectedRsExp) + "]]");
			htmlKey.writeEndError(out);
		}
	
		// the project name
		htmlKey.writeToProject(out);
		out.print(getViewProject());
	
		Logo logo = context.getLogo();
		Icon logoImg = logo.getImage();
		htmlKey.writeLogo(out, logo.getLink(), logoImg.getImageURL(urlgen), logo.getText(), logoImg.getWidthHTML(), logoImg.getHeightHTML());
	
		// help link and image
		String helplink = viewConfig().getProperty(HELPLINK_PROPERTY);
		// Without a help property in the view config, the localized core reader help string is
		// used.
		if (helplink == null)
			helplink = i18n.core("help_reader");
	
		htmlKey.writeHelp(out, helplink);
	
		htmlKey.writeAfterHelp(out);
	
		out.print(getViewTitle());
		htmlKey.writeStartIcons(out);
	
		// Volume 'y' shows the brief toggle pointing at 'n'; any other value shows the full toggle
		// pointing at 'y'.
		switch (jreq.getVolume()) {
		case 'y':
			htmlKey.writeIsBrief(out, urlgen.volume('n'));
			break;
	
		default:
			htmlKey.writeIsFull(out, urlgen.volume('y'));
			break;
		}
	
		htmlKey.writeNewEntry(out, urlgen.newentry());
	
		htmlKey.writeNewspage(out, urlgen.view("np"));
	
		htmlKey.writeContents(out, urlgen.view("contents"));
	
		htmlKey.writeChron(out, urlgen.view("rchron"));
	
		htmlKey.writeAttach(out, urlgen.view("attach"));
	
		htmlKey.writeProjDir(out, "");
	
		htmlKey.writeSearch(out, urlgen.search());
	
		htmlKey.writeHome(out, urlgen.home());
	
		htmlKey.writeLogout(out, urlgen.logout());

		if (jreq.getSearchActive()) {
			// The search info is marked "inactive" when this view cannot execute the search.
			htmlKey.writeSearchInfo(out, view().canExecuteSearch() ? "" : "inactive", jreq.getSearch()
					.getInfixExpression(), urlgen.quitSearch());
		} else {
			htmlKey.writePerspectiveBreak(out);
		}
		
		// defaultString turns a null message into an empty string before it is passed on.
		String licenseExpirationHtml = StringUtils.defaultString(context.getServer().getLicenseSummary(context).getUpcomingExpirationMessageHtml());
		if (licenseExpirationHtml != null) {
			htmlKey.writeExpirationInfo(out, licenseExpirationHtml);
		}
	
		htmlKey.writePerspective(out);
		out.print("All Perspectives");
	
		htmlKey.writeEndOfHeader(out);
		// The footer form is opened here but not closed; the current URL is written inside it
		// next.
		htmlKey.writeFooterFormBegin(out, TractionUrlGenerator.getReadWriteFormAction());
		out.print(context.getUrl().toForm());
		
		// Pushes everything written so far out before the rest of the view continues.
		out.flush();
	}

	protected DateFormat longDate_ = null;
	
	/**
	 * Creates the long-format formatter on the first call and returns the same instance on later
	 * calls.
	 */
	protected final DateFormat long_date() {
		if (longDate_ == null) {
			longDate_ = DateFormats.getDateInstance(DateFormat.LONG);
		}
		return longDate_;
	}
}
