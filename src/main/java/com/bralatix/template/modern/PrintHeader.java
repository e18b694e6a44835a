/*
 * Prints the header of the printable view. If the request carries an ambiguous rapid selector
 * expression, it writes a disambiguation page instead and stops the whole view by throwing
 * ViewCompleteException. Otherwise it times the header output and formats the focus range as two
 * long dates. It puts that range and the page title into shared data under the SHARED_ keys for
 * later printers, then writes the opening HTML, stylesheets and logo.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.template.classic.RsDisambiguator;
import com.bralatix.template.modern.html.modernPrintHeader;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class PrintHeader extends AbstractPrinter {
	// request properties
	public static final String VIEWNAME_PROPERTY = "viewname";

	// shared data properties
	public static final String SHARED_PAGE_TITLE = "pagetitle";
	public static final String SHARED_DATE_RANGE = "daterange";

	protected ViewGenUtil util;
	/**
	 * Field initializers run after super(asm), so this reads context as the superclass constructor
	 * left it.
	 */
	protected PrintWriter out = context.getWriter();
	protected FormParser formparser;
	protected CJournalRequest jreq;

	/**
	 * Creates a header printer.
	 * 
	 * @param asm
	 *          the view assembly
	 */
	public PrintHeader(ViewAssembly asm) {
		super(asm);
		util = context.getViewGenUtil();
		formparser = context.getFormParser();
		jreq = context.getTractionView().getMainJournalRequest();
	}

	@Override
	public void printHeader() throws IOException {
		AmbiguousExpression exp = context.getAmbiguousRapidSelectorExpression();
		if (exp != null) {
			RsDisambiguator disambiguator = new RsDisambiguator(context, exp, out);
			disambiguator.printDisambiguator();
			// The exception ends the view after the disambiguator, so no header or entries follow
			// it.
			throw new ViewCompleteException();
		}

		long start = Debug.view.timedStart("Printing header...");
		try {
			printHeaderImpl();
		}
		finally {
			// Placed in finally so the timing is closed even when printing the header throws.
			Debug.view.timedEnd(start);
		}
	}

	private final void printHeaderImpl() throws IOException {
		DateRange focusRange = formparser.getFocusRange();
		DateFormat long_date = DateFormats.getDateInstance(DateFormat.LONG);
		// The focus range's begin and end dates in the long date style, joined by " - ".
		String daterange = long_date.format(focusRange.getBeginDate())
										+ " - "
										+ long_date.format(focusRange.getEndDate());

		TitleProvider titles = context.getViewAssembly().getTitles();
		String pagetitle = titles.getPageTitle();
		String htmltitle = titles.getHtmlTitle();

		context.getSharedData().put(SHARED_DATE_RANGE, daterange);
		context.getSharedData().put(SHARED_PAGE_TITLE, pagetitle);

		// defaultString turns a missing expiration message into an empty string, so the header
		// always receives a string.
		String licenseExpirationHtml = StringUtils.defaultString(
      context.getServer().getLicenseSummary(context).getUpcomingExpirationMessageHtml()
    );

		modernPrintHeader mph = new modernPrintHeader(daterange, licenseExpirationHtml, pagetitle);
		mph.writeOpen(out, htmltitle);

		Logo logo = context.getLogo();
		Icon logoImg = logo.getImage();
		mph.writeAfterStylesheets(out, logo.getLink(), 
																	 logo.getText(),
																	 logoImg.getImageURL(context.getUrl().getUrlGenerator()),
																	 logoImg.getWidthHTML(),
																	 logoImg.getHeightHTML());
	}

}
