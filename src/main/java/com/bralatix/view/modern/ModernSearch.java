/*
 * Renders the advanced-search page and turns a submitted search into a redirect. generateImpl
 * first hands the form trigger to the embedded ModernSearchComponent, and when that yields a rapid
 * selector expression it builds the redirect target from a copy of the current URL. Otherwise
 * control falls through to display. display writes the page through the modernSearch template in a
 * fixed order: open, stylesheets, logo header, section locator, search form, footer. Each write
 * continues the markup the previous one left open. process must run before display so the errors
 * it records show up in the form.
 */
package com.bralatix.view.modern;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.template.modern.FooterLinks;
import com.bralatix.template.modern.SectionLocator;
import com.bralatix.view.ClassicTractionView;
import com.bralatix.view.modern.html.modernSearch;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * browser-based search (modern style)
 */
@Deprecated
public class ModernSearch extends ClassicTractionView {
	
	// search form component shown inside this page
	private final ModernSearchComponent msc = new ModernSearchComponent(context, this);

	/**
	 * Default (and only) constructor.
	 */
	public ModernSearch(ViewAssembly assembly) {
		// Instance field initializers run only after this super call returns, so the msc
		// initializer reads the inherited context after the superclass constructor has finished.
		super(assembly);
	}

	public void display(PrintWriter out) throws IOException {
		UserAgent ua = context.getUserAgent();
		
		// The page-level template gets fixed sizes of 100; the embedded component creates its own
		// template instance with the widths passed to it.
		modernSearch ms = new modernSearch("100", "100",
			ua.getProperty("modern_insertlabel_window_features"),
			ua.getProperty("modern_insertlabel_window_height"),
			ua.getProperty("modern_insertlabel_window_width")
		);
		
		ms.writeOpen(out, "Advanced Search");
		
		ViewGenUtil util = context.getViewGenUtil();
		util.writeDialogStylesheets(out);
		out.print(ua.getProperty("modern_dialog_styles"));
		util.writeOldStylesheetLinks(out);
		out.println();

		TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();
		Logo logo = context.getLogo();
		Icon logoImg = logo.getImage();
		ms.writeAfterStylesheets(out,
			logo.getLink(),
			logo.getText(),
			logoImg.getImageURL(urlgen),
			logoImg.getWidthHTML(), logoImg.getHeightHTML()
		);
		
		SectionLocator.print(out, "Front Page", jreq.includesAllProjects(), jreq.getProjects(), "Advanced Search", urlgen);
		ms.writeAfterSectionLocator(out);

		// The component takes the outer width first, so the form is 500 outer and 450 inner.
		msc.display(out, 500, 450);
		ms.writeAfterSearchComponent(out);
		
		FooterLinks fl = new FooterLinks(context, context.getUrl());
		ms.writeSearchFooter(out,
			fl.privacy(),
			fl.feedback(),
			fl.contact(),
			fl.help()
		);
	}

	@Override
	protected void generateImpl() throws IOException {
		// A null trigger means the form was not submitted, and the page is simply rendered.
		String trigger = context.getFormParser().findTrigger();
		String RSexp;
		// process returns null on Cancel, on an unknown trigger or when any form error was
		// recorded, and all of these fall through to display.
		if (trigger != null && (RSexp = msc.process(trigger)) != null) {
			TractionUrl url = context.getUrl().copy();
			url.setParameter("style", "search");
			url.setParameter("normalsdate", url.getSdate());
			url.setParameter("normaledate", url.getEdate());
			url.setParameter("normalproj", url.isProjStar() ? "*" : url.getProj());

			// transfer chunksize to new url
			url.setParameter("chunksize", String.valueOf(msc.getSearchCookie().chunkSize));

			// reset all transferred flags to point to a new "form"
			url.setParameter("form", "searchheader");

			// parameters kept across the redirect
			String stickyparams = ModernSearchComponent.OUTGOING_STICKY_BY_DEFAULT;
			// These parameters are carried across the redirect.
			url.setParameter("stickyparams", stickyparams);

			// perform the redirect
			context.sendRedirectAndCompleteView(url.getUrlGenerator().rapidSelector(RSexp));
		}
		// The component's display reads the error flags left by process, so a failed search is
		// shown again with its messages.
		display(context.getWriter());
	}

	public int getVolumeIndex() {
		return 0;
	}
}
