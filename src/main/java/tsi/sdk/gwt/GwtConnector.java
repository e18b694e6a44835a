package tsi.sdk.gwt;

import com.bralatix.gwt.rpc.tag.GwtRpcView;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.server.CustomizeServiceImpl;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.ProblemInfo;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.Text;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.sdk.view.ViewType;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.view.NoMatchingViewException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import tsi.WikiServlet;
import tsi.auth.AuthException;
import tsi.config.ConfigurationManager;
import tsi.http.ResponseFilter;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.module.two.RsHandler;
import tsi.rs.RsException;
import tsi.rs.RsResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.sdk.TractionUrl_;
import tsi.sdk.view.AbstractViewAssembly;
import tsi.view.URLspec;

public class GwtConnector {

	public static final String SKIN_PROP_NAME_COLOR = "color";
	public static final String COLOR_HARD_CODED_DEFAULT = "blue";
	public static final String SDL_TEMPLATE_SPEC_DISAMBIGUATOR = "com.bralatix.sdl.gwtrpc.shared#disambiguator";

	public final static ViewData get (TractionServiceServlet service, ViewRequest request,
			String methodName) throws GwtTractionException {

		return generate (service, request.getState(), methodName);
	}

	public final static ArrayList<ViewData> batch (TractionServiceServlet service, Collection<ViewRequest>
			requests, String methodName) throws GwtTractionException {

		// A null collection yields null, not an empty list. An empty collection yields an empty
		// list.
		if (requests == null) {
			return null;
		}

		ArrayList<ViewData> results = new ArrayList<ViewData> (requests.size());

		for (ViewRequest request : requests) {
			// Requests run in order through the same servlet request and response. Each generate
			// call installs a new filter.
			results.add (generate (service, request.getState(), methodName));
		}

		return results;
	}

	public final static ViewData getWrappedViewData (TractionServiceServlet service, ViewData view) {
		return getWrappedViewData (((TsiServletRequest) service.getRequest()).ctx, view);
	}

	public final static ViewData getWrappedViewData (Context ctx, ViewData view) {

		// With no context, or if building the root fails, the view is returned unwrapped, so
		// callers always get a ViewData back.
		if (ctx != null) {
			try {
				// add some useful ViewData for the client
				ViewData root = createRootViewData (ctx);
				root.addView ("views", view);
				return root;
			} catch (RuntimeException re) {
				Debug.logSevere (re, "Failed to create root ViewData for this response.");
			}
		}

		return view;
	}

	public static final ViewData generate (TractionServiceServlet service, ViewState state,
			String methodName) throws GwtTractionException {
		service.checkAuthenticatedX();
		GwtResponseFilter filter = new GwtResponseFilter();
		TsiServletRequest req = (TsiServletRequest) service.getRequest();
		TsiServletResponse res = (TsiServletResponse) service.getResponse();
		ResultBuilder builder = new ResultBuilder (req, res, filter);

		// The filter is installed first so that any sendRedirect during parsing or rendering is
		// recorded instead of sent. The catch below then returns that redirect rather than an
		// error.
		try {
			res.setResponseFilter (filter);
			GwtServiceUtil.checkServerStateX();
			GwtServiceUtil.initDataParser (req, state, methodName);
			builder.doInternalRedirect = shouldDoInternalRedirect (builder);
			return handleView (builder);
		} catch (Throwable e) {
			return getRedirectOrErrorViewData (builder, e);
		}
	}

	public static final ViewData handlePostInlineComment (TractionServiceServlet service,
			ViewState state, String forSkin) throws GwtTractionException {
		service.checkAuthenticatedX();
		ResultBuilder builder = new ResultBuilder ((TsiServletRequest) service.getRequest(),
				(TsiServletResponse) service.getResponse(), new GwtResponseFilter());

		try {
			// Set the response filter to intercept "sendRedirect" requests
			// in order to handle internal redirects.
			builder.res.setResponseFilter (builder.filter);

			// Check for associated state issues that generally need to prevent
			// any further execution such as an invalid repository.
			GwtServiceUtil.checkServerStateX();

			// initialize the request and the context
			builder.ctx = GwtServiceUtil.getNormallyInitializedContext (service, state, forSkin, null);

			// Override the PrintWriter associated with the context.
			builder.overridePrintWriter();

			// Add the RS comment command to the URL and the request.
			String rs = builder.req.getFormParser().getRapidSelectorExpr();

			// A blank RS expression counts as a failed comment post and shows the comment form
			// again.
			if (StringUtils.isNotBlank (rs)) {
				return handlePostInlineCommentSuccess (builder, rs, forSkin);
			}

			return handlePostInlineCommentFailure (builder, rs, forSkin);
		} catch (Throwable e) {
			return getRedirectOrErrorViewData (builder, e);
		}
	}

	/** If this is an "edit" view, we do an internal redirect (technically "forward" request)
	 * back to the RS view, as opposed to an actual HTTP redirection.
	 */
	private static final boolean shouldDoInternalRedirect (ResultBuilder builder) {
		if (builder.req.getFormParser() instanceof EditFormParser) {
			return true;
		}
		return false;
	}

	private static final ViewData getRedirectOrErrorViewData (ResultBuilder builder, Throwable e) {
		// A recorded redirect wins over the exception. The redirect is only wrapped, never logged
		// as a problem.
		if (builder.filter.redirect != null) {
			return getWrappedViewData (builder.ctx, builder.filter.redirect);
		}
		return logErrorAndCreateErrorViewData (builder, e);
	}

	/** creates the initial ViewData for the document that is sent to the client */
	private final static ViewData createRootViewData (Context ctx) {
		return GwtRpcView.createRootView (ctx, ctx.getDefaultJournalRequest());
	}

	private static final ViewData logErrorAndCreateErrorViewData (ResultBuilder builder, Throwable e) {
		ProblemInfo problem = getProblemInfo (builder, e);
		problem.log ();
		return getWrappedViewData (builder.ctx, GwtRpcView.createErrorViewData (problem));
	}

	private static final ProblemInfo getProblemInfo (ResultBuilder builder, Throwable e) {
		// The root cause is used so the problem info describes the innermost exception. Without a
		// cause, e itself is used.
		Throwable rootCause = ExceptionUtils.getRootCause (e);
		if (rootCause != null) {
			e = rootCause;
		}
		return ServerConfiguration.getInstance().getServer().createProblemInfo (builder.req, e);
	}

	public static final ViewData createErrorViewData (TractionServiceServlet service, ProblemInfo problem) {
		return getWrappedViewData (service, GwtRpcView.createErrorViewData (problem));
	}

	private static final ViewData handleView (ResultBuilder builder) throws AuthenticationException,
			IOException, AuthException {
		builder.createContextNoRedirect(); // can't do standard redirect processing

		FormParser formParser = builder.req.getFormParser();
		String type = formParser.getViewType();

		// If a single entry's attachment is targeted, switch to the entry's documents view.
		TractionId_ targetEntry = getDocsViewSingleEntryTargetCandidate (type, builder.ctx);

		if ((targetEntry != null) && targetEntry.isValid()) {
			String newViewType = getAlternativeDocumentsViewType (targetEntry);

			if (newViewType != null) {
				modifyRequestForSingleEntryDocumentsView (builder, newViewType, targetEntry);
				// The view type is reread because modifyRequestForSingleEntryDocumentsView rewrote
				// the request and rebuilt the context.
				type = builder.req.getFormParser().getViewType();
			}
		}

		// Map 'page/...' view types to wiki pages.
		if (type.startsWith ("page/")) {
			// Drops the "page/" prefix, for example "page/Home" becomes "Home". The returned
			// context replaces the builder's.
			builder.ctx = WikiServlet.handlePage (type.substring (5), builder.ctx, builder.req, builder.res);
		}

		return handleView_ (builder);
	}

	private static final ViewData handleView_ (ResultBuilder builder) throws AuthenticationException, IOException,
	AuthException, LicenseException {
		builder.overridePrintWriter();

		FormParser formParser = builder.req.getFormParser();
		String type = formParser.getViewType();
		builder.skin = builder.ctx.getSkinChooser().getSkin (builder.ctx, type);
		Skin gwtRpcSkin = builder.ctx.getSkinChooser().getGwtRpcSkin (builder.skin);

		if (gwtRpcSkin == null) {
			return handleNonGwtRpcView (builder.ctx);
		}

		AbstractViewAssembly<?> viewAssembly = null;

		try {
			viewAssembly = ConfigurationManager.getViewFactory().getViewAssembly (builder.ctx, gwtRpcSkin, type);
		} catch (NoMatchingViewException e) {
			Debug.logWarning (Debug.gwt, e, "Failed to find " + gwtRpcSkin + " " + type + " view");
			// We're going to continue and use the error view, but the next processing needs to be
			// adjusted based on the problem that generated the error message, so capture the
			// exception. We can't throw the exception since we're already going to render an
			// error view, so we can't return another error view.
			builder.viewError = e;
			viewAssembly = ConfigurationManager.getViewFactory().getViewAssembly (builder.ctx, gwtRpcSkin, "error");
		}

		// URL generation needs the assembly set before any branch below, including the redirect
		// and RS paths. initWithViewAssembly runs only on the normal path.
		builder.ctx.setViewAssemblyForUrlGeneration (viewAssembly);
		String redirectUrlFromFormParser = formParser.getRedirectURL();

		// A redirect URL from the form parser returns the bare rs ViewData, without root wrapping
		// or style info.
		if (redirectUrlFromFormParser != null) { // post commit redirect
			return handleViewRedirect (redirectUrlFromFormParser);
		}

		String rs = formParser.getRapidSelectorExpr(); // this is only for the view, not for post inline comment

		if (StringUtils.isNotBlank (rs)) {
			// Edit views resolve the RS expression server-side and re-render. Other views send the
			// resolved URL back to the client.
			if (builder.doInternalRedirect) {
				return handleViewRsInternalRedirect (builder, rs);
			}
			return handleViewRs (builder, rs);
		}

		builder.ctx.initWithViewAssembly (viewAssembly);

		return handleViewNormal (builder);
	}

	/** Returns the type or name of the view type to which documents should forward when not in a drill-down.
	 * Null is returned if the Entry does not have such a view.
	 * @param id TractionId of the Entry to look for the class's overriding alternative document view
	 * @return String for the view's traction type/name
	 */
	public static final String getAlternativeDocumentsViewType (TractionId id){
		try {
			return Engine.meta.getEntryInfo (id.getOriginal().getFqid(), true).getEntryClass().getEntryShareDocumentsViewType();
		} catch (EntryOutOfRangeException eoore) {
			Debug.logWarning (Debug.gwt, eoore, "Unable to retrieve alternative documents view type for "+ id);
		}
		return null;
	}

	private static final ViewData handleNonGwtRpcView (Context_ ctx) {
		// Tell the client to load the non-GWT-RPC URL.
		String redirectToNonGwtRpcUrl = ctx.getUrl().toString();
		// The client is told to load the plain URL because the chosen skin has no GWT-RPC
		// counterpart.
		ViewData rsView = new ViewData ("rs");
		rsView.putProperty ("url", redirectToNonGwtRpcUrl);
		return getWrappedViewData (ctx, rsView);
	}


	/** Returns non-null TractionId for DisplayResult representing a single entry whose attachment was selected
	 * in a documents listing or label grouping
	 */
	public static final TractionId_ getDocsViewSingleEntryTargetCandidate (String type, Context_ ctx) {
		// Only directory-listing view types can target a single entry's attachment. All others get
		// null.
		if (!ViewType.isDirectoryListingViewType (type)) {
			return null;
		}
		String path = ctx.getUrl().getParameter ("path");
		// Only attachment paths qualify. "/db/attachments/" is 16 characters, so
		// "/db/attachments/x" passes "x" on.
		if ((path != null) && path.startsWith ("/db/attachments/")) {
			return AbstractFileInternal.getTractionId (path.substring ("/db/attachments/".length()),
					new StringBuilder());
		}
		return null;
	}

	private static final ViewData handleViewRs (ResultBuilder builder, String rs) {
		// Send the RS result to the client rather than forwarding internally.
		return handleViewRsRedirect (builder, rs);
	}

	private static final ViewData handleViewRsRedirect (ResultBuilder builder, String rs) {
		ViewData rsview = new ViewData ("rs");

		try {
			URLspec urlcopy = RsHandler.getUrlCopyForRS (builder.ctx, rs);
			RsResponse response = RsHandler.lookup (builder.ctx, urlcopy, rs);

			if (response.areAmbiguities()) {
				AmbiguousExpression exp = RsHandler.getAmbiguousExpression (builder.ctx, response);
				Debug.gwt.println (rs, " => ambiguous expression ", exp);
				builder.ctx.setAmbiguousRapidSelectorExpression (exp);
				rsview.putProperty ("error", getDisambiguator (builder));
			} else {
				String url = RsHandler.getRedirection (builder.ctx, rs, response, urlcopy, false);
				Debug.gwt.println (rs, " => ", url);
				rsview.putProperty ("url", url);
			}
		} catch (RsException rse) {
			rsview.putProperty ("error", HtmlUtil.getLiteralText (rse.getMessage()));
		}
		return getWrappedViewData (builder.ctx, rsview);
	}

	private static final ViewData createErrorMessageViewData (String errorMessage) {
		ViewData ret = new ViewData ("error");
		ret.putProperty ("message", errorMessage);
		ret.putProperty ("messageTextOnly", Transformer.htmlToTextOnly().transform (errorMessage));

		return ret;
	}

	private static final ViewData handleViewRsInternalRedirect (ResultBuilder builder, String rs) throws AuthenticationException,
	IOException, AuthException {
		// The request is rewritten to the RS target URL and handleView runs again.
		// doInternalRedirect stays true, so an RS expression in the new request is also resolved
		// internally.
		builder.modifyRequestForRs (rs);
		builder.doInternalRedirect = true;
		return handleView (builder);
	}

	public final static void modifyRequestForSingleEntryDocumentsView (TsiServletRequest req, TsiServletResponse res,
			String newType, TractionId_ targetEntry) throws AuthException {

		// No filter is given here, so this builder must not reach code that reads filter.
		ResultBuilder builder = new ResultBuilder (req, res, null);
		builder.ctx = req.ctx;
		modifyRequestForSingleEntryDocumentsView (builder, newType, targetEntry);
	}

	/** Evaluates the given SDL template block, writing to the given PrintWriter.
	 */
	public final static void evaluateSdlForGwtRpcView (Context_ ctx, StringWriter sw, PrintWriter pw,
			String templateSpec, String functionName) {

		// No filter is given, and the caller's writers are used instead of overridePrintWriter.
		ResultBuilder builder = new ResultBuilder (ctx.req, ctx.res, null);
		builder.ctx = ctx;
		builder.sw = sw;
		builder.pw = pw;
		evaluateSdlForGwtRpcView (builder, templateSpec, functionName);
	}

	private final static void modifyRequestForSingleEntryDocumentsView (ResultBuilder builder,
			String newType, final TractionId_ targetEntry) throws AuthException {
		// Type, project and entry are written to the data parser, and then the context is rebuilt.
		// Without that rebuild the old context would still describe the original view.
		builder.req.modifyDataParser (dp -> {
			dp.setValue ("type", newType);
			dp.setValue ("proj", targetEntry.getProject().getKey());
			dp.setValue ("rec", String.valueOf (targetEntry.getEntry()));
		});
		builder.createContextNoRedirect();
	}

	private static final ViewData handleViewNormal (ResultBuilder builder) throws AuthenticationException, IOException,
	AuthException {
		try {
			TractionView view = builder.ctx.getTractionView();

			// viewError is set only when the requested view was missing and the "error" view was
			// substituted.
			if (builder.viewError != null) {
				// add error message about the problem with the request that generated this view
				view.addErrorMessage (builder.viewError.getMessage());
			}

			ThreadLocalData.setEnforceRequestTimeout (view.enforceRequestTimeout(), view.getRequestTimeoutDuration());
			// Resume the normal history range. Views which intend to perform searches within date ranges
			// provide an explicit range for those searches.
			TractionUrl urlNoSearch = builder.ctx.getUrl().copy();
			// The copied URL drops the find and any date-range restriction before generation. This
			// gives views the normal history range unless they pass their own.
			urlNoSearch.removeFind();
			urlNoSearch.resumeNormalDateRange();
			builder.ctx.setUrl (urlNoSearch);

			try {
				view.generate();
			} catch (ViewCompleteException vce) {
				// still propagate so we get any forwarding of redirects from SDL execution.
				throw vce;
			} catch (RuntimeException re) {
				// Other runtime failures become an error ViewData for the client instead of
				// propagating to generate.
				return logErrorAndCreateErrorViewData (builder, re);
			}

			// Send the view's error message to the client wrapped in its own ViewData.
			if (builder.viewError == null) {
				String error = view.getErrorMessage();
				if (error != null) {
					builder.errorViewData = createErrorMessageViewData (error);
				}
			}
		} catch (ViewCompleteException vce) {
			if (builder.filter.redirect != null) {
				// a redirect was requested, so propagate the view complete exception.
				throw vce;
			}
		}

		return builder.getResult();
	}

	private static final void addStyleInfo (Context_ context, Skin skin, ViewData view) {
		// Nothing is added when either the view or the skin is missing. The skin stays null on
		// paths that never call handleView_.
		if ((view == null) || (skin == null)) {
			return;
		}

		Configuration config = skin.getConfiguration();
		String color = config.getProperty (SKIN_PROP_NAME_COLOR);
		Project_ project = (Project_) context.getDefaultJournalRequest().getOnlyProject();

		// A project-specific color overrides the skin's color. A blank result falls back to
		// COLOR_HARD_CODED_DEFAULT.
		if (project != null) {
			String projectColor = project.getProjectDataInterpreter().getSkinStore (context, skin.getName())
					.getProperty (SKIN_PROP_NAME_COLOR);

			if (StringUtils.isNotBlank (projectColor) && (!projectColor.equals (color))) {
				// use the Project-specific color instead of the skin level color
				color = projectColor;
			}
		}

		if (StringUtils.isBlank (color)) {
			color = COLOR_HARD_CODED_DEFAULT;
		}

		// A stylesheet lookup failure is only logged. The view is returned without cssName or
		// cssHref.
		try {
			String href = CustomizeServiceImpl.createManager().getCssUrl (context, color);
			view.putProperty ("cssName", color);
			view.putProperty ("cssHref", href);
		} catch (Exception e) {
			Debug.logWarning (Debug.gwt, e, "Unable to retrieve stylesheet " + color);
		}
		return;
	}

	private static final ViewData handleViewRedirect (String redirectURL) {
		ViewData rsview = new ViewData ("rs");
		rsview.putProperty ("url", redirectURL);
		return rsview;
	}

	private static final String getDisambiguator (ResultBuilder builder) {
		Scope scope = builder.ctx.getCurrentScope();
		Template template = builder.ctx.getSdlFactory().getTemplate (SDL_TEMPLATE_SPEC_DISAMBIGUATOR);

		// if the object itself is Text, just return it.
		if (template instanceof Text) {
			return ((Text) template).getText();
		}

		Tag tag = (Tag) template;
		Scope s = scope.create (tag);

		// The scope change is closed by try-with-resources, so the previous scope is restored even
		// if evaluation throws.
		try (Resource scopeChange = Tag.changeCurrentScope (s)) {
			return tag.getEvalChildrenResult (s);
		} catch (IOException e) {
			Debug.logWarning (Debug.sdl, e, "Failed to finish evaluating the SDL for the disambiguator");
		}

		// Null is returned when SDL evaluation fails, so the "error" property is set to null.
		return null;
	}

	private static final void evaluateSdlForGwtRpcView (ResultBuilder builder,
			String templateSpec, String functionName) {
		Tag function = builder.ctx.getSdlFactory().getTemplateBlockOrRoot (templateSpec, functionName);
		Scope scope = builder.ctx.getCurrentScope().create (function);

		try (Resource scopeChange = Tag.changeCurrentScope (scope)) {
			function.eval (scope, builder.pw);
		} catch (IOException e) {
			Debug.logWarning (Debug.sdl, e, "Failed to finish evaluating the SDL for the GWT-RPC view");
		}
	}

	private static final ViewData handlePostInlineCommentSuccess (ResultBuilder builder,
			String rs, final String forSkin) throws AuthenticationException, IOException, AuthException {
		String sdl = SimpleProperties.loadString (builder.req.getDataParser(), "sdl", "com.bralatix.sdl.gwtrpc.comment_");
		builder.ctx.setUrl (getModifiedUrlForCommentRendering (builder, rs, forSkin));
		evaluateSdlForGwtRpcView (builder, sdl, null);
		return builder.getResult();
	}

	private final static TractionUrl getModifiedUrlForCommentRendering (ResultBuilder builder,
			String rs, String forSkin) {
		String newUrl = builder.modifyRequestForRs (rs);
		TractionUrl tractionUrl = builder.ctx.getSdkFactory().createUrl (newUrl);

		if (forSkin == null) {
			// A null skin name falls back to "gwtrpc". If no GWT-RPC skin is found, the URL keeps
			// the skin set by the RS lookup, which clears it.
			forSkin = "gwtrpc"; // Use default skin.
		}

		Skin skin = builder.ctx.getSkinChooser().getSkin (builder.ctx, forSkin);
		Skin gwtRpcSkin = builder.ctx.getSkinChooser().getGwtRpcSkin (skin);

		if (gwtRpcSkin != null) {
			((TractionUrl_) tractionUrl).getUrlspec().setSkin (gwtRpcSkin);
		}

		return tractionUrl;
	}

	private static final ViewData handlePostInlineCommentFailure (ResultBuilder builder,
			String rs, String forSkin) throws AuthenticationException, IOException, AuthException {

		String sdl = SimpleProperties.loadString (builder.req.getDataParser(), "failsdl", "com.bralatix.sdl.gwtrpc.commentform_"); // comment failed so show the form again
		// The type is set on both the request parameter and the context URL so the form SDL sees
		// "commentform_" either way.
		builder.req.setParameter ("type", "commentform_");
		TractionUrl url = builder.ctx.getUrl().copy();
		url.setType ("commentform_");
		builder.ctx.setUrl (url);
		evaluateSdlForGwtRpcView (builder, sdl, null);
		return builder.getResult();
	}

	public static final class GwtResponseFilter implements ResponseFilter {

		public static final String LOCATION = "location";
		public ViewData redirect = null;

		@Override
		public boolean sendRedirect (String location, boolean internal) throws IOException {
			// for gwt only. do not do the redirect on the server. instead, report the
			// redirection to the client.

			redirect = new ViewData ("redirect");
			redirect.putProperty (LOCATION, location);
			// Returning false leaves the redirect to the client, which receives the "redirect"
			// ViewData.
			return false;
		}
	}

	// holds state as the code proceeds
	private static final class ResultBuilder {

		private final TsiServletRequest req;
		private final TsiServletResponse res;
		private final GwtResponseFilter filter;
		private Context_ ctx;
		private boolean doInternalRedirect;
		private Skin skin;
		private StringWriter sw;
		private PrintWriter pw;
		private ViewData resultViewData;
		private ViewData errorViewData;
		private Exception viewError;

		private ResultBuilder (TsiServletRequest req, TsiServletResponse res, GwtResponseFilter filter) {
			this.req = req;
			this.res = res;
			this.filter = filter;
		}

		public final void createContextNoRedirect () throws AuthException {
			ctx = ContextFactory.createWithNoRedirect (this.req, this.res);
			// The request's context is replaced so code reading req.ctx sees the same context as
			// this builder.
			req.ctx = ctx; // Replace existing context associated with the request
		}

		public final void overridePrintWriter () {
			// A context must exist first, because the new writer is installed on it.
			if (ctx == null) {
				throw new IllegalStateException();
			}

			this.sw = new StringWriter();
			// The context's output now goes to sw, which getBaseResult reads for legacy views.
			this.pw = SingleThreadPrintWriter.createInstance (sw);
			ctx.setWriter (pw);
		}

		public final String modifyRequestForRs (String rs) {
			URLspec urlcopy = RsHandler.getUrlCopyForRS (ctx, rs);
			// The skin is cleared on the copy so the RS target URL does not carry the current
			// skin.
			urlcopy.setSkin (null);
			RsResponse response = RsHandler.lookup (ctx, urlcopy, rs);
			String url = RsHandler.getRedirection (ctx, rs, response, urlcopy, false);
			req.modifyRequest (url);
			return url;
		}

		public final ViewData getResult () throws AuthenticationException, IOException, AuthException {
			// The result is built once and cached. Later calls return the same ViewData even if
			// ctx or the writer have changed since.
			if (resultViewData == null) {
				initResult();
			}
			return resultViewData;
		}

		private final void initResult () throws AuthenticationException, IOException, AuthException {
			this.resultViewData = getBaseResult();
			GwtConnector.addStyleInfo (ctx, skin, resultViewData);
		}

		private final ViewData getBaseResult () throws AuthenticationException, IOException, AuthException {
			ViewData mainViewData = ctx.getCurrentScope().getCurrentGlobal (ViewData.class);

			if (mainViewData == null) {
				// must be legacy view
				this.pw.flush();
				String output = this.sw.toString();

				// The separate error ViewData is returned only when the view wrote nothing. Any
				// output takes precedence and the error message is dropped from the result.
				if ((errorViewData != null) && StringUtils.isBlank (output)) {
					return errorViewData;
				}

				ViewData ret = createRootViewData (ctx);
				ret.setOutput (output);
				return ret;
			}

			// else it is a GWT aware view. We "generated" it--so it should be fully prepared.
			ViewContent redirect = mainViewData.getSingleContent ("redirect");

			if (redirect instanceof ViewData) {
				ViewData r = (ViewData) redirect;
				String url = r.getProperty ("url");

				// This recurses into handleView with the modified request, and the new view's
				// result replaces this one. Each nested redirect adds another full view pass.
				if (url != null) { // internal redirect: handle the view for the new URL
					req.modifyRequest (url);
					doInternalRedirect = true;
					// handleView creates a fresh context for this builder, so ctx refers to the
					// redirected view from here on.
					return handleView (this);
				} else {
					Debug.logWarning (Debug.gwt, new IllegalArgumentException ("'url' property missing from 'redirect' ViewData"), "Ignoring invalid internal GWT redirect request");
				}
			}

			return mainViewData;
		}
	}
}
