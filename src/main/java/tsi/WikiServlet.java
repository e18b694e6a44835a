/*
 * Resolves a wiki-style "project/page" path to a journal entry and routes the request there.
 * process takes the page from the "page" parameter or the path info, strips a leading slash and
 * calls gotoPage. gotoPage redirects internally to the entry, its draft view or a page-not-found
 * view. handlePage does the same lookup but rewrites the request's data parser and builds a new
 * context instead of redirecting. When a page name is assigned but yields no valid entry, both
 * retry the lookup with draft preview mode flipped.
 */
package tsi;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.function.Consumer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthException;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

public final class WikiServlet extends AbstractTractionHttpServlet {

	private static final long serialVersionUID = -3005655421539169956L;


	public static final String SERVLET_PATH_WIKI = "/traction/wiki/";
	public static final String SERVLET_PATH_PAGE = "/traction/page/";




	public static final Context_ handlePage(String page, Context_ ctx, TsiServletRequest req, TsiServletResponse res) throws AuthException, AuthenticationException {
		final String proj;
		// Only the first slash splits, so "docs/a/b" gives project "docs" and page "a/b". With no
		// slash the project is null and ps becomes "*".
		int slash = page.indexOf('/');
		if (slash != -1) {
			proj = page.substring(0, slash);
			page = page.substring(slash + 1);
		}
		else {
			proj = null;
		}

		final SdkFactory sdk = ctx.getSdkFactory();
		Project project = null;
		String ps;
		if (proj != null) {
			project = sdk.createProjectX(proj);
			ps = proj;
		}
		else {
			ps = "*";
		}

		final JournalRequest_ jreq = ctx.jreq();


		PageName pagename = ctx.getJournal().getPageName(project, page, jreq);


		TractionId target = pagename.getTractionId();
		Consumer<DataParser> dataParserModifier = null;
		if (target != null && target.isValid()) {
			// target is a single entry
			dataParserModifier = getModifier(target);
		}
		else {
			// page not found, or configuration error

			if (pagename.isAssigned()) {
				// configuration error
				// try draft mode, if the journal supports it
				boolean isDraftPreviewMode = jreq.isDraftPreviewMode(project, null);

				// The retry uses a copy so the original jreq keeps its mode. It runs only if the
				// copy's mode really changed, since setting it may not take effect for this
				// project.
				JournalRequest_ jreqcopy = (JournalRequest_) jreq.copy();
				jreqcopy.setDraftPreviewMode(!isDraftPreviewMode);


				// The context's mode is flipped even when the retry is skipped or finds nothing.
				ctx.setDraftPreviewMode(!isDraftPreviewMode);

				if (jreqcopy.isDraftPreviewMode(project, null) != isDraftPreviewMode) {
					pagename = ctx.getJournal().getPageName(project, page, jreqcopy);
					target = pagename.getTractionId();
					if (target != null && target.isValid()) {
						dataParserModifier = getModifierForDraftMode(target);
					}
				}

			}

		}

		// Reached when the name is unknown, unassigned, or the draft retry failed.
		if (dataParserModifier == null) {
			dataParserModifier = getModifierForPageNotFound(page, ps);
		}


		// The parser is modified first, then a fresh context is built from the changed request and
		// stored on req.ctx. This replaces the ctx passed in, so later handling sees the rewritten
		// parameters.
		req.modifyDataParser(dataParserModifier);

		ctx = ContextFactory.createWithNoRedirect(req, res);
		req.ctx = ctx;
		return ctx;
	}

	public static void gotoPage(final TsiServletRequest req, final TsiServletResponse res, String page, final boolean body) throws IOException {
		final Context_ ctx = ContextFactory.createNormal(req, res);

		final String proj;
		int slash = page.indexOf('/');
		if (slash != -1) {
			proj = page.substring(0, slash);
			page = page.substring(slash + 1);
		}
		else {
			proj = null;
		}

		final SdkFactory sdk = ctx.getSdkFactory();
		Project project = null;
		String ps;
		if (proj != null) {
			project = sdk.createProject(proj);
			ps = proj;

			try {
				// Only AuthenticationException is turned into a login prompt here; anything else
				// propagates to process.
				ctx.security().checkAccessX(project);
			}
			catch (AuthenticationException ae) {
				// On an authentication failure a login prompt is sent and request handling ends there.
				TractionSecurityException.sendLoginPrompt(ae, ctx);
				return;
			}
		}
		else {
			ps = "*";
		}

		final JournalRequest_ jreq = ctx.jreq();



		PageName pagename = ctx.getJournal().getPageName(project, page, jreq);


		TractionId target = pagename.getTractionId();
		if (target != null && target.isValid()) {
			TractionUrlGenerator urlgen = ctx.getUrl().getUrlGenerator();
			// Throwing after the redirect skips the rest of gotoPage; process catches it with
			// every other throwable and hands it to handleError.
			res.sendInternalRedirect(urlgen.singleEntry(target));
			throw new ViewCompleteException();
		}

		if (pagename.isAssigned()) {

			// configuration error
			// try draft mode, if the journal supports it
			final boolean isDraftPreviewMode = jreq.isDraftPreviewMode(project, null);

			JournalRequest_ jreqcopy = (JournalRequest_) jreq.copy();
			jreqcopy.setDraftPreviewMode(!isDraftPreviewMode);


			ctx.setDraftPreviewMode(!isDraftPreviewMode);

			if (jreqcopy.isDraftPreviewMode(project, null) != isDraftPreviewMode) {
				pagename = ctx.getJournal().getPageName(project, page, jreqcopy);
				target = pagename.getTractionId();
				if (target != null && target.isValid()) {
					TractionUrlGenerator urlgen = ctx.getUrl().getUrlGenerator();
					res.sendInternalRedirect(urlgen.draft(target));
					throw new ViewCompleteException();
				}
			}

		}

		// The not-found view gets type "pagenotfound", the project (or "*") and the page name;
		// unlike the found cases, the method simply returns afterwards.
		final TractionUrl url = sdk.createUrl(false);
		url.setType("pagenotfound");
		url.setProj(ps);
		url.setParameter("name", page);
		res.sendInternalRedirect(url.toString());

	}


	/**
	 * Selects the single-entry view, using the target's project name and its entry number as a
	 * string.
	 */
	private static final Consumer<DataParser> getModifier(final TractionId target) {
		return dp -> {
			dp.setValue("type", "single");
			dp.setValue("proj", target.getProject().getName());
			dp.setValue("rec", String.valueOf(target.getEntry()));
		};
	}

	private static final Consumer<DataParser> getModifierForDraftMode(final TractionId target) {
		// Applies the same values as getModifier, then adds drafts "t".
		return getModifier(target).andThen(dp -> dp.setValue("drafts", "t"));
	}

	private static final Consumer<DataParser> getModifierForPageNotFound(final String page, final String proj) {
		return dp -> {
			dp.setValue("type", "pagenotfound");
			dp.setValue("proj", proj);
			dp.setValue("name", page);
		};
	}








	// -----------------------------------------------------------------
	// Overridden Servlet methods
	// -----------------------------------------------------------------


	protected void doHead(final HttpServletRequest req, final HttpServletResponse res) {
		// HEAD passes body false while GET and POST pass true.
		this.process(req, res, false);
	}

	protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		this.process(req, res, true);
	}

	protected void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		this.process(req, res, true);
	}

	// -----------------------------------------------------------------
	// Helper methods
	// -----------------------------------------------------------------


	private final void process(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final boolean body) {

		// The casts sit outside the try, so a request that is not a TsiServletRequest fails with
		// ClassCastException instead of going to handleError.
		TsiServletRequest req = (TsiServletRequest) httpRequest;
		TsiServletResponse res = (TsiServletResponse) httpResponse;

		try {

			// initialization is the responsibility of this servlet
			req.init();


			// parse argument
			// this servlet shall interpret 'path-info' as 'page' parameter
			final DataParser dp = req.getDataParser();

			// An explicit "page" parameter takes precedence over the path info.
			String page = dp.getValue("page");
			if (page == null) {
				page = req.getPathInfo();
			}
			if (page == null) {
				throw new MessageException("Sorry, but no page was specified");
			}

			// Only one leading slash is removed: "/docs/Home" becomes "docs/Home", while "//x"
			// becomes "/x", which then splits into an empty project name.
			page = StringUtils.removeStart(page, '/');

			gotoPage(req, res, page, body);
		}
		catch (final Throwable e) {
			handleError(req, res, e);
		}
	}



	// -----------------------------------------------------------------
	// Required methods
	// -----------------------------------------------------------------

	@Override
	public String getServletInfo() {
		return "Traction TeamPage 'Wiki' Servlet (c) Sample Vendor Corp.";
	}

}
