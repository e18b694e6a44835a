/*
 * Turns GWT-RPC view requests into ViewData results by running the server-side view pipeline
 * inside the current servlet request. generate, which get and batch call, installs a
 * GwtResponseFilter that captures redirects and prepares the data parser. It then calls
 * handleView, which builds a fresh context and may rewrite the request before handleView_ picks a
 * skin and view assembly. From there control goes down a redirect path, a rapid-selector path or
 * normal view generation. ResultBuilder carries the request, response, filter, context, captured
 * writer output and error state through all these steps, and the context must exist before
 * overridePrintWriter is called. A throwable caught in generate or handlePostInlineComment ends in
 * getRedirectOrErrorViewData, which prefers a captured redirect over an error view.
 */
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
import tsi.config.AbstractSkinFactory;
import tsi.config.ConfigurationManager;
import tsi.http.DataParser;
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

public class GwtConnector
{
	/**
	 * Skin configuration property that addStyleInfo reads to choose the stylesheet color.
	 */
	public static final String SKIN_PROP_NAME_COLOR = "color";
	/**
	 * Used by addStyleInfo when neither the project nor the skin gives a non-blank color.
	 */
	public static final String COLOR_HARD_CODED_DEFAULT = "blue";
	
	/**
	 * Template spec that getDisambiguator includes to render the choices for an ambiguous rapid
	 * selector expression.
	 */
	public static final String SDL_TEMPLATE_SPEC_DISAMBIGUATOR =	"com.bralatix.sdl.gwtrpc.shared#disambiguator";
	
	/**
	 * Installed on the response by generate and handlePostInlineComment;
	 * getRedirectOrErrorViewData and handleViewNormal check its redirect field to tell a redirect
	 * apart from a real failure.
	 */
	public static final class GwtResponseFilter implements ResponseFilter
	{
		// Captures a redirect so it can be returned to the client as ViewData instead of being sent.
		public ViewData redirect = null;
		
		public static final String LOCATION = "location";
		
		@Override
		public boolean sendRedirect(String location, boolean internal) throws IOException {
			redirect = new ViewData("redirect");
			redirect.putProperty(LOCATION, location);
			
			return false;
		}
	}
	
	/**
	 * Per-call state passed through the handler methods; a new instance is made for each generate
	 * or handlePostInlineComment call, and the public helpers build one around an existing context
	 * with no filter.
	 */
	private static final class ResultBuilder
	{
		private final TsiServletRequest req;
		private final TsiServletResponse res;
		private final GwtResponseFilter filter;
		
		/**
		 * Replaced on every internal rerun by createContextNoRedirect; overridePrintWriter throws
		 * IllegalStateException while it is still null.
		 */
		private Context_ ctx;
		
		/**
		 * When true, a rapid selector is resolved by rewriting the request and rerunning
		 * handleView instead of returning an "rs" ViewData to the client; it starts true only for
		 * EditFormParser requests and is forced true on each rerun.
		 */
		private boolean doInternalRedirect;
		private Skin skin;
		/**
		 * Together with pw, holds everything the view writes; getBaseResult flushes pw and uses
		 * this text as the output of a root ViewData.
		 */
		private StringWriter sw;
		private PrintWriter pw;
		
		/**
		 * Cached by getResult so the result is built and styled on the first call only.
		 */
		private ViewData resultViewData;
		/**
		 * Error message reported by the view; getBaseResult returns it only when no ViewData
		 * global exists and the written output is blank.
		 */
		private ViewData errorViewData;
		/**
		 * Set when no view matched the requested type; handleViewNormal adds its message to the
		 * fallback error view and then skips creating errorViewData.
		 */
		private Exception viewError;
		
		private ResultBuilder(TsiServletRequest req, TsiServletResponse res, GwtResponseFilter filter){
			this.req = req;
			this.res = res;
			this.filter = filter;
		}
		
		/**
		 * Must be called again whenever the request's data parser changes, so the context reflects
		 * the new parameters; publishing it on req.ctx lets code that reads the request see the
		 * same context.
		 */
		public final void createContextNoRedirect() throws AuthException
		{
			ctx = ContextFactory.createWithNoRedirect(req, res);
			req.ctx = ctx;
		}

		/**
		 * Each call starts a fresh buffer, so output written before an internal rerun does not
		 * appear in the final result.
		 */
		public final void overridePrintWriter(){
			if(ctx == null) throw new IllegalStateException();
			sw = new StringWriter();
			pw = SingleThreadPrintWriter.createInstance(sw);
			ctx.setWriter(pw);
		}
		
		/**
		 * Unlike handleViewRsRedirect, this does not check the lookup for ambiguities; it rewrites
		 * the request to the resolved URL and returns that URL, resolved with the skin cleared
		 * from the URL copy.
		 */
		public final String modifyRequestForRs(String rs){
			URLspec urlcopy = RsHandler.getUrlCopyForRS(ctx, rs);
			urlcopy.setSkin(null);
			RsResponse response = RsHandler.lookup(ctx, urlcopy, rs);
			String url = RsHandler.getRedirection(ctx, rs, response, urlcopy, false);
			req.modifyRequest(url);
			return url;
		}
		
		public final ViewData getResult() throws AuthenticationException, IOException, AuthException
		{
			if(resultViewData == null) initResult();
			return resultViewData;
		}
		
		private final void initResult() throws AuthenticationException, IOException, AuthException
		{
			resultViewData = getBaseResult();
			addStyleInfo(ctx, skin, resultViewData);
		}
		
		/**
		 * Example: with no ViewData global, blank output such as "   " and errorViewData set, the
		 * error view is returned; with output "<p>x</p>" a root view carrying that text is
		 * returned even if errorViewData exists.
		 */
		private final ViewData getBaseResult() throws AuthenticationException, IOException, AuthException
		{
			ViewData mainViewData = ctx.getCurrentScope().getCurrentGlobal(ViewData.class);
			if(mainViewData == null){
				pw.flush();
				String output = sw.toString();
				if(errorViewData != null && StringUtils.isBlank(output)) return errorViewData;
				ViewData ret = createRootViewData(ctx);
				ret.setOutput(output);
				return ret;
			}
			ViewContent redirect = mainViewData.getSingleContent("redirect");
			// A "redirect" child with a "url" property means the view asked for a server-side
			// rerun, and the rerun's result replaces this one.
			if(redirect instanceof ViewData r){
				String url = r.getProperty("url");
				if(url != null){
					// The view asked for an internal redirect: rerun the view handling for the new URL
					req.modifyRequest(url);
					doInternalRedirect = true;
					return handleView(this);
				}
				// A redirect child without a url is only logged, and the main ViewData is returned
				// unchanged.
				Debug.logWarning(Debug.gwt, new IllegalArgumentException("'url' property missing from 'redirect' ViewData"),
						"Ignoring invalid internal GWT redirect request");
			}
			return mainViewData;
		}
	}
	
	public static final ViewData get(TractionServiceServlet service, ViewRequest request, String methodName) throws GwtTractionException
	{
    	// Delegates to generate with the request's state.
    	return generate(service, request.getState(), methodName);
	}
	
	/**
	 * Returns null for a null collection, otherwise one result per request in iteration order; an
	 * authentication failure aborts the whole batch, while other failures become error entries
	 * because generate catches them.
	 */
	public static final ArrayList<ViewData> batch(TractionServiceServlet service, Collection<ViewRequest> requests, String methodName) throws GwtTractionException
	{
		if(requests == null) return null;
		ArrayList<ViewData> results = new ArrayList<ViewData>(requests.size());
		for(ViewRequest request: requests){
			results.add(generate(service, request.getState(), methodName));
		}
		return results;
	}
	
	public static final ViewData generate(TractionServiceServlet service, ViewState state, String methodName) throws GwtTractionException {
		// Runs outside the try, so its GwtTractionException reaches the caller instead of becoming
		// an error ViewData.
		service.checkAuthenticatedX();
			
    	GwtResponseFilter filter = new GwtResponseFilter();
    	TsiServletRequest req = (TsiServletRequest)service.getRequest();
    	TsiServletResponse res = (TsiServletResponse)service.getResponse();
    	
		ResultBuilder builder = new ResultBuilder(req, res, filter);
		try{
			// Installed before any handling so that redirects issued during view generation are
			// captured rather than sent.
			res.setResponseFilter(filter);
			
			GwtServiceUtil.checkServerStateX(res);
			GwtServiceUtil.initDataParser(req, state, methodName);
			// Edit form submissions resolve rapid selectors on the server instead of handing the
			// client an "rs" URL.
			builder.doInternalRedirect = shouldDoInternalRedirect(builder);
			return handleView(builder);
		}catch(Throwable e){
			return getRedirectOrErrorViewData(builder, e);
		}
	}
	
	/**
	 * Uses the context stored on the servlet request, which is null until a context has been
	 * created for it.
	 */
	public static final ViewData getWrappedViewData(TractionServiceServlet service, ViewData view)
	{
		return getWrappedViewData(((TsiServletRequest)service.getRequest()).ctx, view);
	}
	/**
	 * Puts the view under "views" in a root ViewData built from the context; with a null context,
	 * or if building the root throws a RuntimeException (logged), the view is returned unwrapped.
	 */
	public static final ViewData getWrappedViewData(Context context, ViewData view)
	{
		if(context != null)
		{
			try {
				ViewData root = createRootViewData(context);
				root.addView("views", view);
				return root;
			}catch(RuntimeException e){
				Debug.logSevere(e, "Failed to create root ViewData for this response.");
			}
		}
		return view;
	}
	
	/**
	 * Unlike generate, this uses a normally initialized context for the given skin; a non-blank
	 * rapid selector renders the comment at the resolved location, otherwise the comment form
	 * template is rendered again.
	 */
	public static final ViewData handlePostInlineComment(TractionServiceServlet service, ViewState state, String forSkin) throws GwtTractionException
	{
		service.checkAuthenticatedX();
		ResultBuilder builder = new ResultBuilder((TsiServletRequest)service.getRequest(), 
				(TsiServletResponse)service.getResponse(), new GwtResponseFilter());
		try{
			builder.res.setResponseFilter(builder.filter);
			
			GwtServiceUtil.checkServerStateX(builder.res);
			
			builder.ctx = GwtServiceUtil.getNormallyInitializedContext(service, state, forSkin, null);
			builder.overridePrintWriter();
			
			String rs = builder.req.getFormParser().getRapidSelectorExpr(builder.ctx);
			if(StringUtils.isNotBlank(rs)){
				return handlePostInlineCommentSuccess(builder, rs, forSkin);
			}
			return handlePostInlineCommentFailure(builder, rs, forSkin);
		}catch(Throwable e){
			return getRedirectOrErrorViewData(builder, e);
		}
	}
	
	private static final boolean shouldDoInternalRedirect(ResultBuilder builder){
		if(builder.req.getFormParser() instanceof EditFormParser) return true;
		return false;
	}
	
	private static final ViewData getRedirectOrErrorViewData(ResultBuilder builder, Throwable e){
		// A captured redirect wins even when the exception is unrelated to it.
		if(builder.filter.redirect != null) return getWrappedViewData(builder.ctx, builder.filter.redirect);
		return logErrorAndCreateErrorViewData(builder, e);
	}
	
	private static final ViewData createRootViewData(Context context){
		return GwtRpcView.createRootView(context, context.getDefaultJournalRequest());
	}
	
	private static final ViewData logErrorAndCreateErrorViewData(ResultBuilder builder, Throwable e)
	{
		ProblemInfo problem = getProblemInfo(builder, e);
		problem.log();
		return getWrappedViewData(builder.ctx, GwtRpcView.createErrorViewData(problem));
	}
	
	private static final ProblemInfo getProblemInfo(ResultBuilder builder, Throwable e)
	{
		// Report the root cause of the exception, if there is one.
		Throwable rootCause = ExceptionUtils.getRootCause(e);
		// Example: a RuntimeException wrapping an IOException is reported as the IOException;
		// getRootCause gives null when there is no cause, so e is kept.
		if(rootCause != null) e = rootCause;
		return ServerConfiguration.getInstance().getServer().createProblemInfo(builder.req, e);
	}
	
	public static final ViewData createErrorViewData(TractionServiceServlet service, ProblemInfo problem)
	{
		return getWrappedViewData(service, GwtRpcView.createErrorViewData(problem));
	}
	
	private static final ViewData handleView(ResultBuilder builder) throws AuthenticationException, IOException, AuthException {
		// Recreated on every call because reruns reach here after the request was rewritten.
		builder.createContextNoRedirect();
		
		String type = builder.req.getFormParser().getViewType();
		
		// If this is a directory listing of a single attachment whose entry class has its own
		// documents view type, switch the request to that view type.
		TractionId_ targetEntry = getDocsViewSingleEntryTargetCandidate(type, builder.ctx);
		if(targetEntry != null && targetEntry.isValid()){
			String newViewType = getAlternativeDocumentsViewType(targetEntry);
			if(newViewType != null){
				modifyRequestForSingleEntryDocumentsView(builder, newViewType, targetEntry);
				// Reread because the data parser now holds the new type.
				type = builder.req.getFormParser().getViewType();
			}
		}
		
		// Page requests go through the wiki servlet first
		if (type.startsWith("page/")){
			// Strips the five-character "page/" prefix, so "page/home" passes "home"; the wiki
			// servlet returns the context to use from here on.
			builder.ctx = WikiServlet.handlePage(type.substring(5), builder.ctx, builder.req, builder.res);
		}
		return handleView_(builder);
	}
	
	private static final ViewData handleView_(ResultBuilder builder)
		throws AuthenticationException, IOException, AuthException, LicenseException 
	{
		// Comes after any context replacement in handleView, since it binds the buffer to the
		// current context.
		builder.overridePrintWriter();
		
		// Determine the skin for the requested view type rather than using the requested skin as is.
		FormParser fm = builder.req.getFormParser();
		String type = fm.getViewType();
		builder.skin = AbstractSkinFactory.getSkin(type, builder.ctx);	// needed by addStyleInfo()
		String gwtrpcskin = builder.skin.getGwtRpcSkin();
		if(gwtrpcskin == null){
			// A skin with no GWT-RPC counterpart sends the client an "rs" ViewData pointing at the
			// current URL, so it loads the page outside GWT-RPC.
			return handleNonGwtRpcView(builder.ctx);
		}
		// The skin we pass to getViewAssembly() must be the gwtrpc version.
		Skin gwtRpcSkin = AbstractSkinFactory.getSkinByName(gwtrpcskin, builder.ctx); 
		AbstractViewAssembly<?> va;
		try {
			va = ConfigurationManager.getViewFactory().getViewAssembly(builder.ctx, gwtRpcSkin, type);
		}catch (NoMatchingViewException e) {
			Debug.logWarning(Debug.gwt, e, "Failed to find " + gwtRpcSkin + " " + type + " view");
			builder.viewError = e;
			// Fall back to the error view
			va = ConfigurationManager.getViewFactory().getViewAssembly(builder.ctx, gwtRpcSkin, "error");
		}
		
		// Set before the redirect and rapid selector branches so that URLs generated there use
		// this assembly.
		builder.ctx.setViewAssemblyForUrlGeneration(va);
		
		String redirectUrlFromFormParser = fm.getRedirectURL(builder.ctx);
		// A form redirect URL takes precedence over a rapid selector, and its ViewData is returned
		// without a root wrapper.
		if(redirectUrlFromFormParser != null) return handleViewRedirect(redirectUrlFromFormParser);
		String rs = fm.getRapidSelectorExpr(builder.ctx);
		if(StringUtils.isNotBlank(rs)){
			if(builder.doInternalRedirect) return handleViewRsInternalRedirect(builder, rs);
			return handleViewRs(builder, rs);
		}
		
		// Only the normal path initializes the context with the assembly before generating.
		builder.ctx.initWithViewAssembly(va);
		return handleViewNormal(builder);
	}
	
	/**
	 * Retrieve the alternative documents view type of the entry class for the specified TractionId.
	 * @param id A TractionId pointing to an entry.
	 * @return The documents view type for the entry, or null if it could not be retrieved.
	 */
	public static final String getAlternativeDocumentsViewType(TractionId id)
	{
		try {
			// Looks up the entry through the fqid of the id's original; only
			// EntryOutOfRangeException is handled here, and other exceptions propagate.
			return Engine.meta.getEntryInfo(id.getOriginal().getFqid(), true).getEntryClass().getEntryShareDocumentsViewType();
		} catch (EntryOutOfRangeException e) {
			Debug.logWarning(Debug.gwt, e, "Unable to retrieve alternative documents view type for " + id);
			return null;
		}
	}
	
	private static final ViewData handleNonGwtRpcView(Context_ ctx)
	{
		// Built from the context URL, so any request rewriting already applied is included.
		String redirectToNonGwtRpcUrl = ctx.getUrl().toString();
		ViewData rsView = new ViewData("rs");
		rsView.putProperty("url", redirectToNonGwtRpcUrl);
		return getWrappedViewData(ctx, rsView);
	}
	
	public static final TractionId_ getDocsViewSingleEntryTargetCandidate(String type, Context_ ctx)
	{
		// Only for directory listing types whose "path" parameter starts with "/db/attachments/";
		// for "/db/attachments/abc", "abc" is handed to getTractionId, and handleView still checks
		// the result for null and validity.
		if(!ViewType.isDirectoryListingViewType(type)) return null;
		String path = ctx.getUrl().getParameter("path");
		if(path != null && path.startsWith("/db/attachments/")){
			return AbstractFileInternal.getTractionId(path.substring("/db/attachments/".length()), new StringBuilder());
		}
		return null;
	}
	
	private static final ViewData handleViewRs(ResultBuilder builder, String rs)
	{
		return handleViewRsRedirect(builder, rs);
	}
	
	private static final ViewData handleViewRsRedirect(ResultBuilder builder, String rs)
	{
		// Every outcome sets exactly one of "error" or "url" on this ViewData.
		ViewData rsview = new ViewData("rs");
		
		try {
			URLspec urlcopy = RsHandler.getUrlCopyForRS(builder.ctx, rs);
	
			RsResponse response = RsHandler.lookup(builder.ctx, urlcopy, rs);
	
			// An ambiguous lookup stores the expression in the context for later disambiguation
			// and sends the rendered disambiguator as the error; a null disambiguator leaves the
			// error property null.
			if(response.areAmbiguities()){
				AmbiguousExpression exp = RsHandler.getAmbiguousExpression(builder.ctx, response);
				Debug.gwt.println(rs, " => ambiguous expression ", exp);
				builder.ctx.setAmbiguousRapidSelectorExpression(exp);	// save for subsequent disambiguation
				rsview.putProperty("error", getDisambiguator(builder));
			}else{
				String url = RsHandler.getRedirection(builder.ctx, rs, response, urlcopy, false);
				Debug.gwt.println(rs, " => ", url);
				rsview.putProperty("url", url);
			}
		} catch (RsException rse) {
			// The exception message is converted with HtmlUtil.getLiteralText before being put in
			// the error property.
			rsview.putProperty("error", HtmlUtil.getLiteralText(rse.getMessage()));
		}
		
		return getWrappedViewData(builder.ctx, rsview);
	}
	
	private static final ViewData createErrorMessageViewData(String errorMessage)
	{
		// Carries the message both as given and converted to text only, for clients that can't
		// render HTML.
		ViewData ret = new ViewData("error");
		ret.putProperty("message", errorMessage);
		ret.putProperty("messageTextOnly", Transformer.htmlToTextOnly().transform(errorMessage));
		return ret;
	}
	
	private static final ViewData handleViewRsInternalRedirect(ResultBuilder builder, String rs) throws AuthenticationException, IOException, AuthException
	{
		builder.modifyRequestForRs(rs);
		// Kept true so a rapid selector met during the rerun is also resolved on the server.
		builder.doInternalRedirect = true;
		return handleView(builder);
	}
	
	public static final void modifyRequestForSingleEntryDocumentsView(TsiServletRequest req, TsiServletResponse res, String newType, TractionId_ targetEntry) throws AuthException
	{
		// A null filter is enough here because the private overload only uses the request and
		// context creation; it also replaces req.ctx.
		ResultBuilder builder = new GwtConnector.ResultBuilder(req, res, null);
		builder.ctx = req.ctx;
		modifyRequestForSingleEntryDocumentsView(builder, newType, targetEntry);
	}
	
	public static final void evaluateSdlForGwtRpcView(Context_ ctx, StringWriter sw, PrintWriter pw,
			String templateSpec, String functionName)
	{
		// Output goes to the caller's writers rather than to a buffer from overridePrintWriter.
		ResultBuilder builder = new ResultBuilder(ctx.req, ctx.res, null);
		builder.ctx = ctx;
		builder.sw = sw;
		builder.pw = pw;
		evaluateSdlForGwtRpcView(builder, templateSpec, functionName);
	}
	
	private static final void modifyRequestForSingleEntryDocumentsView(ResultBuilder builder, String newType, TractionId_ targetEntry) throws AuthException
	{
		DataParser dp = builder.req.getDataParser();
		// Example: an entry whose project key is P and entry number is 42 sets proj to P and rec
		// to "42", alongside the new type.
		dp.setValue("type", newType);
		dp.setValue("proj", targetEntry.getProject().getKey());
		dp.setValue("rec", String.valueOf(targetEntry.getEntry()));
		// The request must reread the parser before the context is rebuilt, or the new context
		// would still see the old parameters.
		builder.req.onDataParserUpdated();
		builder.createContextNoRedirect();
	}
	
	private static final ViewData handleViewNormal(ResultBuilder builder) throws AuthenticationException, IOException, AuthException
	{
		try{	
			TractionView view = builder.ctx.getTractionView();
			// The message from a failed view lookup is shown on the fallback error view.
			if(builder.viewError != null) view.addErrorMessage(builder.viewError.getMessage());
			
			ThreadLocalData.setEnforceRequestTimeout(view.enforceRequestTimeout(), view.getRequestTimeoutDuration());
			
			// Generate the view without search and with the normal date range
			TractionUrl urlNoSearch = builder.ctx.getUrl().copy();
			urlNoSearch.removeFind();
			urlNoSearch.resumeNormalDateRange();
			builder.ctx.setUrl(urlNoSearch);

			try {
				view.generate();
			}catch(ViewCompleteException e){
				// Handled by the outer catch
				throw e;
			}catch(RuntimeException e){
				// Other runtime failures during generation become an error view immediately,
				// without building the normal result.
				return logErrorAndCreateErrorViewData(builder, e);
			}
			
			// Skipped when a lookup error exists, because that message was already added to the
			// view.
			if(builder.viewError == null){
				String error = view.getErrorMessage();
				if(error != null) builder.errorViewData = createErrorMessageViewData(error);
			}
		}catch(ViewCompleteException e){
			// A ViewCompleteException with a captured redirect propagates to the outer catch,
			// which returns the redirect; otherwise it counts as normal completion and the result
			// is built.
			if(builder.filter.redirect != null) throw e;
			// fall through
		}
		
		return builder.getResult();
	}
	
	private static final void addStyleInfo(Context_ context, Skin skin, ViewData view)
	{
		// Without a skin and a view there is nothing to style.
		if(view == null || skin == null) return;
		
		Configuration config = skin.getConfiguration();
			
		String color = config.getProperty(SKIN_PROP_NAME_COLOR);
		// Example of the precedence below: skin color "green" with project color "red" gives
		// "red"; project color blank gives "green"; both blank gives "blue".
		Project_ project = (Project_)context.getDefaultJournalRequest().getOnlyProject();
		// A project color is checked only when the request names a single project.
		if(project != null)
		{
			// A project-level color for this skin overrides the skin's color.
			String projectColor = project.getProjectDataInterpreter().getSkinStore(context, skin.getName()).getProperty(SKIN_PROP_NAME_COLOR);
			if(StringUtils.isNotBlank(projectColor) && !projectColor.equals(color)) color = projectColor; 
		}
		if(StringUtils.isBlank(color)) color = COLOR_HARD_CODED_DEFAULT;
		
		// If the stylesheet URL can't be produced, the failure is logged and neither css property
		// is set.
		try {
			String href = CustomizeServiceImpl.createManager().getCssUrl(context, color);
			view.putProperty("cssName", color);
			view.putProperty("cssHref", href);
		} catch (Exception e) {
			Debug.logWarning(Debug.gwt, e, "Unable to retrieve stylesheet " + color);
		}
	}
	
	private static final ViewData handleViewRedirect(String redirectURL)
	{
		// Returned without a root wrapper, unlike the other "rs" responses.
		ViewData rsview = new ViewData("rs");
		rsview.putProperty("url", redirectURL);
		return rsview;
	}
	
	private static final String getDisambiguator(ResultBuilder builder)
	{
		Scope scope = builder.ctx.getCurrentScope();
		
		Template template = builder.ctx.getSdlFactory().createInclude(null, 1, SDL_TEMPLATE_SPEC_DISAMBIGUATOR, null);
		
		// Plain text needs no scope; a Tag is evaluated in a child of the current scope, which the
		// try-with-resources restores afterwards, and an IOException yields null.
		if(template instanceof Text text){
			// Plain text needs no evaluation
			return text.getText();
		}else{
			Tag tag = (Tag)template;
			
			// Create a subscope and eval its children
			Scope s = scope.create(tag);
			try(Resource r = Tag.changeCurrentScope(s)){
				return tag.getEvalChildrenResult(s);
			}catch(IOException e){
				Debug.logWarning(Debug.sdl, e, "Failed to finish evaluating the SDL for the disambiguator");
				return null;
			}
		}
	}
	
	private static final void evaluateSdlForGwtRpcView(ResultBuilder builder, String templateSpec, String functionName)
	{
		// When functionName is null, the template root is evaluated;
		// handlePostInlineCommentSuccess and handlePostInlineCommentFailure pass null.
		Tag function = builder.ctx.getSdlFactory().getTemplateBlockOrRoot(templateSpec, functionName);
			
		// Eval the template
		Scope scope = builder.ctx.getCurrentScope().create(function);
		try(Resource r = Tag.changeCurrentScope(scope)){
			// Writes into the builder's print writer, so getBaseResult later picks up the output;
			// after an IOException, the partial output stays in the buffer.
			function.eval(scope, builder.pw);
		}catch(IOException e){
			Debug.logWarning(Debug.sdl, e, "Failed to finish evaluating the SDL for the GWT-RPC view");
		}
	}
		
	private static final ViewData handlePostInlineCommentSuccess(ResultBuilder builder, String rs, String forSkin) throws AuthenticationException, IOException, AuthException
	{
		// The template comes from the "sdl" request value when present, otherwise from the default
		// comment template.
		String sdl = SimpleProperties.loadString(builder.req.getDataParser(), "sdl", "com.bralatix.sdl.gwtrpc.comment_");
		builder.ctx.setUrl(getModifiedUrlForCommentRendering(builder, rs, forSkin));	// Comment rendering depends on the correct URL to get accurate data
		evaluateSdlForGwtRpcView(builder, sdl, null);
		return builder.getResult();
	}
	
	private static final TractionUrl getModifiedUrlForCommentRendering(ResultBuilder builder, String rs, String forSkin)
	{
		// Point the request at the location the rapid selector resolves to and build a URL
		// for it that uses the gwtrpc version of the requested skin.
		String newUrl = builder.modifyRequestForRs(rs);
		// Built from the rewritten request URL returned by modifyRequestForRs, which resolved it
		// with the skin cleared.
		TractionUrl tractionUrl = builder.ctx.getSdkFactory().createUrl(newUrl, builder.ctx);
		
		// A missing skin name falls back to "gwtrpc".
		if(forSkin == null) forSkin = "gwtrpc";
		
		Skin skin = ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(forSkin);
		String gwtRpcSkinName = skin.getGwtRpcSkin();
		// If the chosen skin has no GWT-RPC counterpart, the URL keeps whatever skin createUrl
		// gave it.
		if (gwtRpcSkinName != null){
			Skin gwtRpcSkin = ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(gwtRpcSkinName);
			((TractionUrl_) tractionUrl).getUrlspec().setSkin(gwtRpcSkin);
		}
		return tractionUrl;
	}
	
	private static final ViewData handlePostInlineCommentFailure(ResultBuilder builder, String rs, String forSkin) throws AuthenticationException, IOException, AuthException
	{
		// The template comes from the "failsdl" request value when present, otherwise from the
		// default comment form template.
		String sdl = SimpleProperties.loadString(builder.req.getDataParser(), "failsdl", "com.bralatix.sdl.gwtrpc.commentform_");
		// The type is set on both the request parameter and the context URL so that the form
		// template sees "commentform_" either way.
		builder.req.setParameter("type", "commentform_");
		TractionUrl url = builder.ctx.getUrl().copy();
		url.setType("commentform_");
		builder.ctx.setUrl(url);

		// Evaluate the error template
		evaluateSdlForGwtRpcView(builder, sdl, null);
		return builder.getResult();
	}
}
