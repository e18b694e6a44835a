package tsi.ui.admin;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.UrlBuilder;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.ViewGenUtil_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import tsi.auth.AuthProvider;
import tsi.config.ConfigurationUtils;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.http.html.chooseproject;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.sdk.props.PropertyEditor;
import tsi.ui.HandlerAction;
import tsi.ui.HtmlOutputStream;
import tsi.ui.Page;
import tsi.ui.SetupHandler;
import tsi.view.URLspec;

/**
 * AdminHandler handles project setup.
 * Any project admin setup dialog is implemented with code here. If you need to
 * modify something in a project setup you will edit this code.
 * 
 * 
 */
@Deprecated
public final class AdminHandler extends tsi.ui.SetupHandler {

	/**
	 * i18n_hack: do not localize these lines. They specify page names that are
	 * used internally. The are not user facing.
	 **/
	public static final String LABELS_PAGE = "labels";
	public static final String CATEGORIES_PAGE = "categories";
	public static final String SETTINGS_PAGE = "settings";
	public static final String MAILBOX_PAGE = "mailbox";
	public static final String NEWSPAGE_PAGE = "newspage";
	public static final String PERMISSIONS_PAGE = "permissions";
	public static final String CATPROPS_PAGE = "catprops";
	public static final String PLUGINS_PAGE = "plugins";

	/**
	 * This converts a page name (such as are in links) into full title. Some
	 * pages are difficult to go from naked name to title, so this method
	 * provides a way to do that.
	 * 
	 * @return the localized section title for the page name
	 */
	public static final java.util.function.UnaryOperator<String> PAGE_NAME_2_DISPLAY_NAME = new UnaryOperator<String>() {
		@Override
		public final String apply(String page) {
			// The catprops page takes its title from the "catspecial" key, e.g.
			// "psetup_catspecial_section_title", not "psetup_catprops_section_title".
			if (CATPROPS_PAGE.equals(page)) {
				page = "catspecial";
			}
			return i18n.core("psetup_" + page + "_section_title");
		}
	};

	/**
	 * Tab parameter names preserved when redirecting to another project setup
	 * page.
	 */

	private static final String TAB_PARAM_NAMES[] = { "project_tab" };

	/**
	 * HandlerActions types used within this handler.
	 */
	private static final int SUBMIT_METHOD = 1001;
	private static final int RESET_METHOD = 1002;
	private static final int USERADMIN_METHOD = 1998;
	private static final int PROJADMIN_METHOD = 1999;
	private static final int APPLY_TEMPLATE = 2004;

	private static final String PROJADMIN = "projadmin";
	private static final String USERADMIN = "useradmin";

	/**
	 * Returns null when the request names no single project or the user can't administer it;
	 * handle then shows the project chooser instead of the setup pages.
	 */
	private static final Project_ getTargetProject(Context_ ctx) {
		final Project_ singleTarget = (Project_) ctx.getDefaultJournalRequest()
				.getOnlyProject();
		return ctx.getSecurityManager().checkAdminQ(singleTarget) ? singleTarget : null;
	}

	private static final void showProjectChooserPage(Context_ ctx) throws IOException {
		final chooseproject cp = new chooseproject(
				TractionUrlGenerator.getReadWriteFormAction(ctx.getUrl().getUrlGenerator()));
		final HtmlOutputStream out = new HtmlOutputStream(ctx.res.getWriter());
	    cp.writeOpen(out);
	    cp.writeStylesheet(out, ViewGenUtil_.getClassicStylesheetUrl());
	    cp.writeAfterStylesheets(out);
	    //write hidden elements
	    final DataParser dp = ctx.req.getDataParser();
	    // All request parameters are carried over as hidden fields except "proj", which the
	    // chooser supplies itself.
	    for (String n : dp.getPropertyNames()) {
	      if ("proj".equals(n)) {
	        continue;
	      }
	      cp.writeFormHidden(out, n, dp.getProperty(n));
	    }
	    // Keeps an existing h_referer so the original return address is not replaced by the
	    // referer of the chooser page.
	    if (!dp.hasProperty("h_referer")) { // if h_referer isn't already there:
	      cp.writeFormHidden(out, "h_referer", dp.getHeaderValue("referer"));
	    }
	    //write the part before options
	    cp.writeAfterHiddenData(out, i18n.core("psetup_handle_choose_project_message")); 
	
	    //now write the projects
	    for (Project proj : ctx.getProjects().getAdminister()) {
	      cp.writeProjOption(out, proj.getKey(), 
	          HtmlUtil.getClassicHtmlText(proj.getDisplayName()));
	    }
	    cp.writeAfterProjOptions(out);
	    out.flush();
	}

	public static final boolean handle(TsiServletRequest req, TsiServletResponse res)
			throws IOException {
		// The context is closed when the request ends, whichever branch ran; true is returned even
		// after the chooser page is shown.
		try (Context_ ctx = ContextFactory.createNormal(req, res)) {
			Project_ targetProject = getTargetProject(ctx);
			if (targetProject == null) {
				showProjectChooserPage(ctx);
			}
			else {
				handleNormal(ctx, targetProject);
			}
		}
		return true;
	}

	private static final void handleNormal(Context_ ctx, Project_ targetProject) throws IOException {
		try (AdminHandler h = new AdminHandler(ctx, targetProject)) {
			h.exec(Stats.projectsetup);
		}
	}

	@Override
	public final boolean setCacheControlNoCache() {
		// Admin pages are never cached by the browser.
		return true; // prevent caching of admin pages
	}

	/**
	 * The project being administered.
	 */
	private final Project_ targetProject;

	/**
	 * Stores whether this page is dirty.
	 */
	private boolean isDirty; // inited false

	/**
	 * Creates an AdminHandler instance
	 * 
	 * @param ctx
	 *            The context_ for this transaction
	 */
	private AdminHandler(Context_ ctx, Project_ targetProject) {
		super(ctx);
		this.targetProject = targetProject;
		handler = "admin";
		// Must run before initHandler so that initialisation uses this request's context.
		setExistingContext(ctx);
		initHandler();
	}

	@Override
	public final void saveInstance(GetPutProperty sp) {
		super.saveInstance(sp);
		// The dirty flag is persisted with the handler state, so a pending unsaved edit survives
		// between requests.
		SimpleProperties.saveBoolean(sp, "isDirty", isDirty);
	}

	@Override
	public final boolean loadInstance(GetProperty dp) {
		super.loadInstance(dp);
		isDirty = SimpleProperties.loadBoolean(dp, "isDirty");

		return true;
	}

	@Override
	protected final Page determineNextPage(TsiServletRequest req, Page curPage) {
		return curPage; // by default we always stay on the same page
	}

	@Override
	protected final Page createPage(String name) {
		// Names are matched ignoring case. Labels, categories and catprops all open the same
		// LabelsPage.
		if (name.equalsIgnoreCase(LABELS_PAGE)
				|| name.equalsIgnoreCase(CATEGORIES_PAGE)
				|| name.equalsIgnoreCase(CATPROPS_PAGE)) {
			return new LabelsPage();
		}
		else if (name.equalsIgnoreCase(SETTINGS_PAGE)) {
			return new SettingsPage();
		}
		else if (name.equalsIgnoreCase(MAILBOX_PAGE)) {
			return new MailboxPage();
		}
		else if (name.equalsIgnoreCase(NEWSPAGE_PAGE)) {
			return new NewspagePage();
		}
		else if (name.equalsIgnoreCase(PERMISSIONS_PAGE)) {
			return new PermissionsPage();
		}
		else if (name.equalsIgnoreCase(PLUGINS_PAGE)) {
			return new PluginsPage();
		}
		// Null marks an unknown page name.
		return null; // bad request - unknown page.
	}

	@Override
	protected final Page createFirstPage() {
		return new LabelsPage();
	}

	@Override
	protected final boolean processMethod(HandlerAction a) throws IOException {
		switch (a.method) {
		case USERADMIN_METHOD: {
			final String user = SimpleProperties.loadString(dataparser, USERADMIN);
			final UrlBuilder userAdminUrlSpec = new UrlBuilder(urlgen.userAdmin(user));
			// send them to the requested user admin page with the given return address
			URLspec.printParam(userAdminUrlSpec, "h_referer", referer);
			res.sendRedirect(userAdminUrlSpec.toString());
			// The redirect has been sent, so the exception stops any further rendering of this
			// view.
			throw new ViewCompleteException();
		}
		case PROJADMIN_METHOD: {
			final String proj = SimpleProperties.loadString(dataparser, PROJADMIN);
			// The current page name is passed on, so the other project opens on the same setup
			// tab.
			final UrlBuilder projAdminUrlSpec = new UrlBuilder(urlgen.projectAdmin(proj, urlspec.getPage()));
			// send them to the requested project admin page with the given return address
			URLspec.printParam(projAdminUrlSpec, "h_referer", referer);
			// preserve the "project_tab" info on admin pages which have sub-tabs
			// embedded
			for (String saveTabName : TAB_PARAM_NAMES) {
				String saveTabVal = SimpleProperties.loadString(dataparser, saveTabName);
				// Only tab values present in the request are forwarded.
				if (saveTabVal != null) {
					URLspec.printParam(projAdminUrlSpec, saveTabName, saveTabVal);
				}
			}
			res.sendRedirect(projAdminUrlSpec.toString());
			throw new ViewCompleteException();
		}
		default:
			return false; // by default, no action that can be processed.
		}
	}

	/**
	 * Here you will find the full list of the possible triggers that could be
	 * activated by any page in this handler. You will map them from text into
	 * Objects. The easiest way is to look at the buttons in the HTML of this
	 * handles pages.
	 */
	@Override
	protected final HandlerAction createAction(String trigger) {
		Debug.setup.println("AdminHandler trigger=", trigger);
		return switch (trigger) {
		case "Submit to Journal", "Apply Changes" -> new HandlerAction(SUBMIT_METHOD);
		case "Cancel without Saving", "Reset Form" -> new HandlerAction(RESET_METHOD);
		case "Goto Project Setup" -> new HandlerAction(PROJADMIN_METHOD);
		case "Goto User Setup" -> new HandlerAction(USERADMIN_METHOD);
		case "Apply Template", "applytemplate" -> new HandlerAction(APPLY_TEMPLATE);
		// Unknown or null triggers map to a default action that no page's process method handles.
		case null, default -> new HandlerAction();
		};
	}

	/*
	 * ========================================================================
	 * ========== Start of AdminHandler inner classes, one per setup tab
	 * ==========
	 * ========================================================================
	 * ==========
	 */
	abstract class ProjectSetupPage extends SetupPage {
		ProjectSetupPage() {
		}

		@Override
		protected final String getHeading() {
			// Project names are escaped before they are put into the HTML here.
			return "<a href=\""
					+ urlgen.view("np", targetProject)
					+ "\" class=\"projectname\">"
					+ HtmlUtil.getClassicHtmlText(targetProject.getDisplayName())
					+ "</a><span class=\"SetupSubTextExample\">("
					+ HtmlUtil.getClassicHtmlText(targetProject.getName()) + "/" + targetProject.getId()
					+ ")</span>";
		}

		@Override
		protected final String getSubHeading() {
			return i18n.core("project_setup");
		}

		@Override
		protected final String getTitle() {
			return targetProject.getDisplayName()
					+ " "
					+ i18n.core("Project_Setup")
					+ " | "
					+ SimpleProperties.loadString(getConfiguration(getPageKey()), "title",
							i18n.core("psetup_" + getPageKey()
									+ "_section_title"));
		}

		@Override
		protected String getSetupSearchSources() {
			return "projects_setup,users_setup,settings_project,settings_server,settings_journal_all"; // i18n_hack;
		}
	}

	/**
	 * Handles display of the label admin page
	 */
	final class LabelsPage extends ProjectSetupPage {

		// object constructor
		public LabelsPage() {
			initViewAssembly(LABELS_PAGE);
		}

		@Override
		public final boolean process(HandlerAction a) {
			switch (a.method) {
			case SUBMIT_METHOD:
			case RESET_METHOD:
				// These pages accept submit and reset but do nothing extra here; returning true
				// marks the action as handled.
				return true;
			default:
				return false;
			}
		}


		@Override
		protected final void modifyScopeForSetup(Scope scope) {

		}

		@Override
		protected final String getMainTemplateName() {
			return "com.bralatix.sdl.admin.projectsetup#labels";
		}

		@Override
		protected final String getPageKey() {
			return LABELS_PAGE;
		}

	}

	/**
	 * Handles display of the project settings page
	 */
	final class SettingsPage extends ProjectSetupPage {
		private static final String FORM_KEY_SETTINGS_TAB_NAME = "project_tab";

		// object constructor
		public SettingsPage() {
			initViewAssembly(SETTINGS_PAGE);
		}

		@Override
		public final boolean process(HandlerAction a) {
			switch (a.method) {
			case SUBMIT_METHOD:
			case RESET_METHOD:
				return true;
			default:
				return false;
			}
		}

		@Override
		protected final void modifyScopeForSetup(Scope scope) {

		}

		@Override
		protected final String getMainTemplateName() {
			return "com.bralatix.sdl.admin.projectsetup#settings";
		}

		@Override
		protected final String getPageKey() {
			return SETTINGS_PAGE;
		}

	}

	/**
	 * Handles display and processing of the mailbox admin project setup page
	 */
	final class MailboxPage extends ProjectSetupPage {
		/**
		 * MailboxPage and NewspagePage do not call initViewAssembly, unlike LabelsPage and
		 * SettingsPage.
		 */
		private static final String FORM_KEY_MAILBOX_TAB_NAME = "project_tab";

		// object constructor
		public MailboxPage() {
		}

		@Override
		public final boolean process(HandlerAction a) {
			switch (a.method) {
			case SUBMIT_METHOD:
			case RESET_METHOD:
				return true;
			default:
				return false;
			}
		}

		@Override
		protected final void modifyScopeForSetup(Scope scope) {

		}

		@Override
		protected final String getMainTemplateName() {
			return "com.bralatix.sdl.admin.projectsetup#mailbox";
		}

		@Override
		protected final String getPageKey() {
			return MAILBOX_PAGE;
		}

	}

	/**
	 * Handles display and processing of the newspage admin project setup page
	 */
	final class NewspagePage extends ProjectSetupPage {
		private static final String FORM_KEY_NEWSPAGE_TAB_NAME = "project_tab";

		// object constructor
		public NewspagePage() {
		}

		@Override
		public final boolean process(HandlerAction a) {
			switch (a.method) {
			case SUBMIT_METHOD:
			case RESET_METHOD:
			// Only the newspage tab accepts Apply Template; on every other page it is unhandled.
			case APPLY_TEMPLATE:
				return true;
			default:
				return false;
			}
		}

		@Override
		protected final void modifyScopeForSetup(Scope scope) {

		}

		@Override
		protected final String getMainTemplateName() {
			return "com.bralatix.sdl.admin.projectsetup#newspage";
		}

		@Override
		protected final String getPageKey() {
			return NEWSPAGE_PAGE;
		}

	}

	/**
	 * Handles display and processing of the permissions page
	 */
	final class PermissionsPage extends ProjectSetupPage {
		private PropertyEditor pe;
		private PropStore ps;
		boolean error = false;
		String errorMsg = null;

		// object constructor
		public PermissionsPage() {
			initData();
		}

		public final void resetData() {
			initData();
		}

		public final void initData() {
			// Rebuilds the editor from the stored project ACLs, then applies the posted form data
			// on top of them.
			final Project_ pr = Engine.atoms.getProjectFromIdOrName(curProj);
			final ProjectDataInterpreter projData = pr.getProjectDataInterpreter();
			this.ps = projData.getPropStoreForReadWrite(ctx().getUserContext());
			pe = new PropertyEditor(projData.getAclEditingInterface(), ps);
			pe.process(dataparser);
		}

		@Override
		protected final void modifyScopeForSetup(Scope scope) {
			scope.setVariable("isDirty", String.valueOf(isDirty));
			scope.setVariable("propertyeditor.display", pe);
		}

		@Override
		protected final String getPageKey() {
			return PERMISSIONS_PAGE;
		}

		@Override
		protected final String getMainTemplateName() {
			return "com.bralatix.sdl.admin.projectsetup#permissions";
		}

		@Override
		protected final String getDoctype() {
			return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3c.org/TR/1999/REC-html401-19991224/loose.dtd\">";
		}

		@Override
		public final boolean process(HandlerAction a) {
			switch (a.method) {
			case SUBMIT_METHOD:
				// The browser id is checked before any submit path runs.
				context().verifyBrowserIdX();
				boolean showACLs = AuthProvider.showACLs(req);
				// Without permission to show ACLs, submit does nothing: isDirty stays set and the
				// action still reports as handled.
				if (showACLs && pe != null) {
					pe.submit(context().getSdkFactory().createAdminRecord());
					// Reloads after the submit, so the editor shows the saved state and not the
					// posted form.
					resetData();
					isDirty = false;
				}
				return true;

			case RESET_METHOD:
				// Reset only clears the flag; the editor keeps whatever values it already holds.
				isDirty = false;
				return true;
			default:
				return false;
			}
		}
	}

	final class PluginsPage extends ProjectSetupPage {

		PluginsPage() {
		}



		@Override
		protected final String getMainTemplateName() {
			return "com.bralatix.sdl.admin.plugins";
		}

		@Override
		protected final String getPageKey() {
			return PLUGINS_PAGE;
		}

		@Override
		public final boolean process(HandlerAction a) {
			// This page handles no actions; every action is left to the handler.
			return false;
		}

		@Override
		protected final void modifyScopeForSetup(Scope scope) {
			final List<Plugin> plugins = ConfigurationUtils.getPlugins();
			final List<Plugin> show = new ArrayList<>();
			for (Plugin plugin : plugins) {
				// Only enabled plugins that offer configuration for this project are listed.
				if (plugin.isEnabled() && plugin.hasProjectConfiguration(context())) {
					show.add(plugin);
				}
			}
			scope.setVariable("plugins", show);
			scope.setVariable("projectsetup", "t");
			scope.setVariable("projname", targetProject.getName());
			scope.setVariable("projid", targetProject.getId());
		}
	}

}
