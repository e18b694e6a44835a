/*
 * Serves the project setup screens for one project, or a project chooser when no single
 * administrable project is known. handle opens a Context_ and asks getTargetProject for the
 * request's only project, kept only if the security manager's checkAdminQ accepts it. Without a
 * target, showProjectChooserPage writes a form listing the projects the user can administer. With
 * a target, an AdminHandler runs exec: createAction turns button labels into method codes,
 * processMethod handles the two redirect codes, and the current page's process handles the rest.
 * The inner page classes share the handler's targetProject, dataparser and isDirty state.
 */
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
import java.util.stream.Stream;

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
 * Administrate projects.
 */

@Deprecated
public final class AdminHandler extends SetupHandler {
    /**
     * turn the page name into a human readable string.
     */

    public static final UnaryOperator<String> PAGE_NAME_2_DISPLAY_NAME =
        new UnaryOperator<String>() {
            @Override
            public final String apply(final String page) {
                String pagename = page;
                // "catprops" is the one page whose title key differs from its name: it yields
                // "psetup_catspecial_section_title", while "labels" yields
                // "psetup_labels_section_title".
                if ("catprops".equals(page))
                    pagename = "catspecial";
                return i18n.core("psetup_" + pagename + "_section_title");
            }
        };

    /**
     * Page names used in URLs and config keys; createPage matches them ignoring case, and
     * "categories" and "catprops" are both served by LabelsPage.
     */
    public static final String LABELS_PAGE =       "labels";
    public static final String CATEGORIES_PAGE =   "categories";
    public static final String SETTINGS_PAGE =     "settings";
    public static final String MAILBOX_PAGE =      "mailbox";
    public static final String NEWSPAGE_PAGE =     "newspage";
    public static final String PERMISSIONS_PAGE=   "permissions";
    public static final String CATPROPS_PAGE=      "catprops";
    public static final String PLUGINS_PAGE=       "plugins";

    // The pages share one tab parameter name, which is forwarded once.
    private static final String[] TAB_PARAM_NAMES = Stream.of(
        SettingsPage.FORM_KEY_SETTINGS_TAB_NAME,
        MailboxPage.FORM_KEY_MAILBOX_TAB_NAME,
        NewspagePage.FORM_KEY_NEWSPAGE_TAB_NAME).distinct().toArray(String[]::new);

    /**
     * Action codes made by createAction: submit and reset are handled by each page's process, the
     * two admin redirects by processMethod, and APPLY_TEMPLATE is accepted only by NewspagePage.
     */
    private static final int SUBMIT_METHOD = 1001;

    private static final int RESET_METHOD = 1002;

    private static final int USERADMIN_METHOD = 1998;

    private static final int PROJADMIN_METHOD = 1999;

    private static final int APPLY_TEMPLATE = 2004;

    /**
     * Form field names read by processMethod to get the user or project that the redirect targets.
     */
    private static final String PROJADMIN = "projadmin";

    private static final String USERADMIN = "useradmin";

    /**
     * Returns the request's only project when checkAdminQ accepts it for the current user, else
     * null, which makes handle show the chooser.
     */
    private static final Project_ getTargetProject(Context_ ctx) {
        Project_ singleTarget = (Project_) ctx.getDefaultJournalRequest().getOnlyProject();
        if ( ctx.getSecurityManager().checkAdminQ(singleTarget) ) {
            return singleTarget;
        } else {
            return null;
        }
    }

    /**
     * Writes a standalone chooser form so the request can be resubmitted with a project picked.
     */
    private static final void showProjectChooserPage(Context_ ctx) throws IOException {
        //
        // no single project accessible for admin,
        // just punt to the project chooser.
        chooseproject cp =
            new chooseproject(TractionUrlGenerator.getReadWriteFormAction(ctx.getUrl().getUrlGenerator()));

        HtmlOutputStream out = new HtmlOutputStream(ctx.res.getWriter());
        cp.writeOpen(out);
        cp.writeStylesheet(out, ViewGenUtil_.getClassicStylesheetUrl());
        cp.writeAfterStylesheets(out);

        final DataParser dp = ctx.req.getDataParser();
        for (String n : dp.getPropertyNames()) {
            // Every incoming field except "proj" is carried through as a hidden field; "proj" is
            // left out because the chooser's options supply it.
            if (!"proj".equals(n)) {
                cp.writeFormHidden(out, n, dp.getProperty(n));
            }
        }
        // A referer already passed as h_referer is kept, so only the first pass records the
        // browser's referer header.
        if (!dp.hasProperty("h_referer"))
            cp.writeFormHidden(out, "h_referer", dp.getHeaderValue("referer"));

        cp.writeAfterHiddenData(out, i18n.core("psetup_handle_choose_project_message"));
        // Only projects from getAdminister are offered, each keyed by project key and labelled
        // with its display name through getClassicHtmlText.
        for (Project proj: ctx.getProjects().getAdminister()) {
            cp.writeProjOption(out, proj.getKey(), HtmlUtil.getClassicHtmlText(proj.getDisplayName()));
        }
        cp.writeAfterProjOptions(out);
        // Flushes so the form reaches the response writer before the context is closed.
        out.flush();
    }

    /**
     * Always returns true; the try-with-resources closes the context after either branch,
     * including when a redirect ends the view with ViewCompleteException.
     */
    public static final boolean handle(TsiServletRequest req, TsiServletResponse res)
        throws IOException {
        try(Context_ ctx = ContextFactory.createNormal(req, res)) {
            Project_ targetProject = getTargetProject(ctx);
            if (targetProject == null) {
                showProjectChooserPage(ctx);
            } else {
                handleNormal(ctx, targetProject);
            }
        }
        return true;
    }

    private static final void handleNormal(Context_ ctx, Project_ targetProject)
        throws IOException {
        // The handler is closed once exec returns or throws.
        try(AdminHandler h = new AdminHandler(ctx, targetProject) ) {
            h.exec(Stats.projectsetup);
        }
    }

    @Override
    public final boolean setCacheControlNoCache() {
        return true; // should not be cached
    }

    private AdminHandler(Context_ ctx, Project_ targetProject) {
        super(ctx);
        this.targetProject = targetProject;

        // The handler name and the existing context are set before initHandler, which runs last in
        // the constructor.
        handler = "admin";
        setExistingContext(ctx);

        initHandler();
    }

    @Override
    public final void saveInstance(final GetPutProperty out) {
        super.saveInstance(out);
        // isDirty goes into the saved instance state so the unsaved-changes flag survives between
        // requests; loadInstance reads it back.
        SimpleProperties.saveBoolean(out, "isDirty", isDirty);
    }

    @Override
    public final boolean loadInstance(final GetProperty dp) {
        super.loadInstance(dp);
        this.isDirty = SimpleProperties.loadBoolean(dp, "isDirty");
        // Reports success whatever the superclass load returned.
        return true;
    }

    @Override
    protected final Page determineNextPage(final TsiServletRequest req,
                                                final Page curPage) {
        // this is called after each page is processed, and is supposed to say
        // what page to go to next; navigation is not handled here, so
        // returning curPage is correct
        return curPage;
    }

    @Override
    protected final Page createPage(final String name) {
        if (name.equalsIgnoreCase(LABELS_PAGE) ||
            name.equalsIgnoreCase(CATEGORIES_PAGE) ||
            name.equalsIgnoreCase(CATPROPS_PAGE)) {
            return new LabelsPage();
        }
        if (name.equalsIgnoreCase(SETTINGS_PAGE)) {
            return new SettingsPage();
        }
        if (name.equalsIgnoreCase(MAILBOX_PAGE)) {
            return new MailboxPage();
        }
        if (name.equalsIgnoreCase(NEWSPAGE_PAGE)) {
            return new NewspagePage();
        }
        if (name.equalsIgnoreCase(PERMISSIONS_PAGE)) {
            return new PermissionsPage();
        }
        if (name.equalsIgnoreCase(PLUGINS_PAGE)) {
            return new PluginsPage();
        }
        return null;
    }

    @Override
    protected final Page createFirstPage() {
        return new LabelsPage();
    }

    //returns true if method found
    @Override
    protected final boolean processMethod(final HandlerAction action)
        throws IOException {
        // Only the two redirect codes are handled here; every other code returns false.
        switch (action.method) {
        case USERADMIN_METHOD:
        {
            // go to user_admin handler
            String user = SimpleProperties.loadString(dataparser, USERADMIN);
            UrlBuilder userAdminUrlSpec = new UrlBuilder(urlgen.userAdmin(user));
            URLspec.printParam(userAdminUrlSpec, "h_referer", referer);
            res.sendRedirect(userAdminUrlSpec.toString());
            throw new ViewCompleteException();
        }

        case PROJADMIN_METHOD:
        {
            // go to project_admin handler, chose a tab based on the current page
            String proj = SimpleProperties.loadString(dataparser, PROJADMIN);
            UrlBuilder projAdminUrlSpec = new UrlBuilder(urlgen.projectAdmin(proj, urlspec.getPage()));
            URLspec.printParam(projAdminUrlSpec, "h_referer", referer);
            // pass the selected tab along
            for (String saveTabName : TAB_PARAM_NAMES) {
                final String saveTabVal = SimpleProperties.loadString(dataparser, saveTabName);
                // A tab field absent from the request is skipped rather than sent empty.
                if (saveTabVal != null) {
                    URLspec.printParam(projAdminUrlSpec, saveTabName, saveTabVal);
                }
            }
            res.sendRedirect(projAdminUrlSpec.toString());
            throw new ViewCompleteException();
        }

        default:
            return false;
        }
    }

    @Override
    protected final HandlerAction createAction(String trigger) {
        // Triggers are the exact button labels; "case null" is needed because a switch on a null
        // string would otherwise throw NullPointerException, and null or unknown labels give a
        // default HandlerAction.
        Debug.setup.println("AdminHandler trigger=", trigger);
        return switch (trigger) {
        case "Submit to Journal", "Apply Changes" -> new HandlerAction(SUBMIT_METHOD);
        case "Cancel without Saving", "Reset Form" -> new HandlerAction(RESET_METHOD);
        case "Goto Project Setup" -> new HandlerAction(PROJADMIN_METHOD);
        case "Goto User Setup" -> new HandlerAction(USERADMIN_METHOD);
        case "Apply Template", "applytemplate" -> new HandlerAction(APPLY_TEMPLATE);
        case null, default -> new HandlerAction();
        };
    }

    // -----------------------------------------------------------------

    /** Abstract nested type to share common code among project setup pages. */
    abstract class ProjectSetupPage extends SetupPage {
        @Override
        protected final String getHeading() {
            // Builds a link to the project's "np" view showing the display name, followed by name
            // and id, e.g. "(docs/12)".
            return("<a href=\"" + urlgen.view("np", targetProject) + "\" class=\"projectname\">"
                   + HtmlUtil.getClassicHtmlText(targetProject.getDisplayName()) + "</a>"
                   + "<span class=\"SetupSubTextExample\">"
                   + "(" + HtmlUtil.getClassicHtmlText(targetProject.getName()) + "/" + targetProject.getId() + ")</span>");
        }
        @Override
        protected final String getSubHeading() {
            return i18n.core("project_setup");
        }
        @Override
        protected final String getTitle() {
            // The page's configured "title" wins; otherwise the i18n
            // "psetup_<pageKey>_section_title" text is used, and the result reads "<display name>
            // <Project_Setup text> | <title>".
            String title = SimpleProperties.loadString(getConfiguration(getPageKey()), "title",
                                                       i18n.core("psetup_" + getPageKey() + "_section_title"));

            return targetProject.getDisplayName() + " " + i18n.core("Project_Setup") + " | "
                + title;
        }

        @Override
        protected String getSetupSearchSources() {
            // Comma-separated list of setup search sources offered on every project setup page.
            return "projects_setup,users_setup,settings_project,settings_server,settings_journal_all";
        }

    }

    final class LabelsPage extends ProjectSetupPage {

        public LabelsPage() {
            // Registers this page's view assembly under its page key.
            initViewAssembly(LABELS_PAGE);
        }

        @Override
        protected final void modifyScopeForSetup(final Scope scope) {
        }

        @Override
        public final boolean process(final HandlerAction action) {
            // Submit and reset are accepted with no further work here; true tells the caller the
            // action was handled.
            switch (action.method) {
            case SUBMIT_METHOD:
            case RESET_METHOD:
                return true;
            default:
                return false;
            }
        }

        @Override
        protected final String getMainTemplateName() {
            return "com.bralatix.sdl.admin.projectsetup#"+LABELS_PAGE;
        }
        @Override
        protected final String getPageKey() {
            return LABELS_PAGE;
        }
    }

    // -----------------------------------------------------------------

    final class SettingsPage extends ProjectSetupPage {
        /**
         * Same value as the mailbox and newspage keys, which is why TAB_PARAM_NAMES ends up with a
         * single entry.
         */
        private static final String FORM_KEY_SETTINGS_TAB_NAME = "project_tab";

        public SettingsPage() {
            initViewAssembly(SETTINGS_PAGE);
        }

        @Override
        protected final void modifyScopeForSetup(final Scope scope) {
        }

        @Override
        protected final String getMainTemplateName() {
            return "com.bralatix.sdl.admin.projectsetup#"+SETTINGS_PAGE;
        }

        @Override
        public final boolean process(final HandlerAction action) {
            switch (action.method) {
            case SUBMIT_METHOD:
            case RESET_METHOD:
                return true;
            default:
                return false;
            }
        }

        @Override
        protected final String getPageKey() {
            return SETTINGS_PAGE;
        }


    }

    // -----------------------------------------------------------------

    final class MailboxPage extends ProjectSetupPage {
        private static final String FORM_KEY_MAILBOX_TAB_NAME = "project_tab";

        public MailboxPage() {
        }

        @Override
        protected final void modifyScopeForSetup(final Scope scope) {
        }

        @Override
        protected final String getMainTemplateName() {
            return "com.bralatix.sdl.admin.projectsetup#"+MAILBOX_PAGE;
        }

        @Override
        public final boolean process(final HandlerAction action) {
            switch (action.method) {
            case SUBMIT_METHOD:
            case RESET_METHOD:
                return true;
            default:
                return false;
            }
        }

        @Override
        protected final String getPageKey() {
            return MAILBOX_PAGE;
        }


    }

    final class NewspagePage extends ProjectSetupPage {
        private static final String FORM_KEY_NEWSPAGE_TAB_NAME = "project_tab";

        public NewspagePage() {
        }

        @Override
        protected final void modifyScopeForSetup(final Scope scope) {
        }

        @Override
        protected final String getMainTemplateName() {
            return "com.bralatix.sdl.admin.projectsetup#"+NEWSPAGE_PAGE;
        }

        @Override
        public final boolean process(final HandlerAction action) {
            switch (action.method) {
            case SUBMIT_METHOD:
            case RESET_METHOD:
            // The only page that also accepts the apply-template action.
            case APPLY_TEMPLATE:
                return true;
            default:
                return false;
            }
        }

        @Override
        protected final String getPageKey() {
            return NEWSPAGE_PAGE;
        }


    }

    final class PermissionsPage extends ProjectSetupPage {

        /**
         * Rebuilt by initData at construction and after each successful submit, so the editor
         * always wraps the current stored properties.
         */
        private PropertyEditor pe;
        private PropStore propStore;
        boolean error = false;
        String errorMsg = null;

        public PermissionsPage() {
            initData();
        }

        public final void resetData(){
            initData();
        }

        /**
         * Looks the project up by curProj, opens its property store read-write for the current
         * user, wraps the ACL editing interface in a PropertyEditor, then applies the posted form
         * data to it.
         */
        public final void initData() {
            // Read all of the properties in the current project
            Project_ pr = Engine.atoms.getProjectFromIdOrName(curProj);
            ProjectDataInterpreter projData = pr.getProjectDataInterpreter();
            propStore = projData.getPropStoreForReadWrite(ctx().getUserContext());
            pe = new PropertyEditor(projData.getAclEditingInterface(), propStore);
            pe.process(dataparser);
        }

        @Override
        protected final void modifyScopeForSetup(final Scope scope) {
            // Passed as the string "true" or "false" for the template.
            scope.setVariable("isDirty", String.valueOf(isDirty));
            scope.setVariable("propertyeditor.display", pe);
        }

        @Override
        protected final String getPageKey() {
            return PERMISSIONS_PAGE;
        }

        @Override
        protected final String getMainTemplateName() {
            return "com.bralatix.sdl.admin.projectsetup#"+PERMISSIONS_PAGE;
        }

        @Override
        protected final String getDoctype() {
            // This page declares its own HTML 4.01 Transitional doctype.
            return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3c.org/TR/1999/REC-html401-19991224/loose.dtd\">";
        }

        @Override
        public final boolean process(final HandlerAction handleraction) {
            switch (handleraction.method) {
            case SUBMIT_METHOD:
                // verify that it is okay to show ACLs and must pass browserId
                // verification
                context().checkBrowserIdX();
                boolean showACLs = AuthProvider.showACLs(req);
                // When ACLs may not be shown or no editor exists, nothing is saved, yet the action
                // still counts as handled.
                if (showACLs && pe != null) {
                    pe.submit(context().getSdkFactory().createAdminRecord());
                    // Reloading after submit makes the page show what was stored, and clearing
                    // isDirty marks the form as saved.
                    resetData();
                    isDirty = false;
                }
                return true;
            case RESET_METHOD:
                // Reset only clears the flag; the editor keeps the data it was built with.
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
        public final boolean process(HandlerAction action) {
            // Takes no actions, so submit and reset fall through unhandled on this page.
            return false;
        }
        @Override
        protected final void modifyScopeForSetup(final Scope scope) {
            // Only plugins that are enabled and have a project configuration in this context are
            // listed; the template also gets the "t" marker and the project's name and id.
            final List<Plugin> plugins = ConfigurationUtils.getPlugins();
            final List<Plugin> show = new ArrayList<>();
            for ( Plugin plugin : plugins ) {
                if ( plugin.isEnabled() && plugin.hasProjectConfiguration(context()) ) {
                    show.add(plugin);
                }
            }
            scope.setVariable("plugins", show);
            scope.setVariable("projectsetup", "t");
            scope.setVariable("projname", targetProject.getName());
            scope.setVariable("projid", targetProject.getId());
        }
        @Override
        protected final String getMainTemplateName() {
            return "com.bralatix.sdl.admin.plugins";
        }
        @Override
        protected final String getPageKey() {
            return PLUGINS_PAGE;
        }
    }
}
